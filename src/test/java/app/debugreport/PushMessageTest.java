package app.debugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;


import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.push.XOneFirebaseMessagingService;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Replicator, app and remote debug pushes handled by FrameworkPushService, handed over by the messaging service
 * XOneFirebaseMessagingService (deliver) or the way its onMessageReceived does it.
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

    // Job: an app's own push (source push_server), delivered to the messaging service, shows its notification and runs
    // the current company's onpushreceived node with the push data.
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

        deliver(data);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(888));
        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Pan de molde'") == 1);
    }

    /**
     * Delivers a push as Google Play services hands a high-priority message to the app: its broadcast reaches the
     * receiver the manifest declares for it, whose handling starts the app's messaging service, which Android creates.
     */
    void deliver(Bundle data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtras(data);
        ActivityInfo receiver = context.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo;
        assertEquals("com.google.android.c2dm.permission.SEND", receiver.permission);
        context.sendBroadcast(push.setClassName(context, receiver.name));
        DemoApp.idleUntil(() -> shadowOf(context).getAllStartedServices().stream().anyMatch(i -> "com.google.firebase.MESSAGING_EVENT".equals(i.getAction())));
        Intent started = shadowOf(context).getNextStartedService();
        while (!"com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) started = shadowOf(context).getNextStartedService();
        XOneFirebaseMessagingService service = Robolectric.buildService(XOneFirebaseMessagingService.class, started).create().startCommand(0, 1).get();
        DemoApp.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    // Job: a remote debug push (source cloud) carries its flags as the strings push data are: "true" turns the replica
    // debug database on and deletes the scheme id file.
    @Test
    public void cloudPushAppliesItsFlags() throws IOException {
        File schemeId = new File(context.getFilesDir(), "app_scheme_id.txt");
        Files.write(schemeId.toPath(), "id".getBytes(StandardCharsets.UTF_8));
        Bundle data = new Bundle();
        data.putString("source", "cloud");
        data.putString("app_name", "demo");
        data.putString("enable_replica_debug_database", "true");
        data.putString("delete_app_scheme_id_file", "true");

        deliver(data);

        assertFalse(schemeId.exists());
        assertTrue(context.getSharedPreferences("com.pelvera.audit", Context.MODE_PRIVATE).getBoolean("replica_debug", false));
    }

    // Rule: a push for a database no installed app uses is dropped.

    @Test
    public void pushForUnknownDatabaseIsIgnored() {
        new FrameworkPushService(context).handlePushIntent(replicatorPush("OTHER").toIntent());

        assertNull(shadowOf(context).getNextStartedService());
    }
}
