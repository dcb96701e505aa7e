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

import app.task2.DemoApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Replicator and app pushes handled by FrameworkPushService the way XOneFirebaseMessagingService.onMessageReceived
 * hands it over (the service itself needs play-services-cloud-messaging, not on the test class path).
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    Application context;
    File appDir;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        appDir = DemoApp.install();
        Files.write(new File(appDir, "license.ini").toPath(), "\ndatabase=DB07\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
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

    // Job: an app's own push (source push_server) shows its notification and runs the current company's
    // onpushreceived node with the push data.
    @Test
    public void appPushNotifiesAndRunsOnPushReceivedNode() throws Exception {
        assertNotNull(DemoApp.loadWithCompanyNodes(appDir,
                "      <onpushreceived>\n"
                + "        <action name=\"runscript\">\n"
                + "          <script language=\"javascript\">appData.executeSql(\"UPDATE gen_items SET NAME = '\" + Param1.item + \"' WHERE NAME = 'Bread'\");</script>\n"
                + "        </action>\n"
                + "      </onpushreceived>\n").LogonUser("admin", "", "", false));
        Bundle data = new Bundle();
        data.putString("source", "push_server");
        data.putString("app_name", "demo");
        data.putString("notification_title", "Aviso");
        data.putString("item", "Pan de molde");

        new FrameworkPushService(context).handlePushIntent(new RemoteMessage(data).toIntent());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(888));
        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Pan de molde'") == 1);
    }

    // Rule: a push for a database no installed app uses is dropped.

    @Test
    public void pushForUnknownDatabaseIsIgnored() {
        new FrameworkPushService(context).handlePushIntent(replicatorPush("OTHER").toIntent());

        assertNull(shadowOf(context).getNextStartedService());
    }
}
