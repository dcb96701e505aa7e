package app.debugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.replicator.ReplicatorIntentService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A replicator push handled by FrameworkPushService the way XOneFirebaseMessagingService.onMessageReceived
 * hands it over (the service itself needs play-services-cloud-messaging, not on the test class path).
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    Application context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        File appDir = new File(context.getApplicationInfo().dataDir, "app_demo");
        appDir.mkdirs();
        write(new File(appDir, "app.ini"), "title=Demo\n");
        write(new File(appDir, "license.ini"), "License=\ndatabase=DB07\n");
    }

    static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    static RemoteMessage replicatorPush(String databaseId) {
        Bundle data = new Bundle();
        data.putString("source", "replicator_server");
        data.putString("database_id", databaseId);
        data.putString("message", "Datos nuevos");
        return new RemoteMessage(data);
    }

    @Test
    public void replicatorPushNotifiesAndStartsReplicator() {
        new FrameworkPushService(context).handlePushIntent(replicatorPush("DB07").toIntent());

        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(ReplicatorIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("Push", started.getStringExtra("com.pelvera.android.replicator.source"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(888));
    }

    // Rule: a push for a database no installed app uses is dropped.

    @Test
    public void pushForUnknownDatabaseIsIgnored() {
        new FrameworkPushService(context).handlePushIntent(replicatorPush("OTHER").toIntent());

        assertNull(shadowOf(context).getNextStartedService());
    }
}
