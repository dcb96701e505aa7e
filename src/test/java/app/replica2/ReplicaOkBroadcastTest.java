package app.replica2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.ParcelableItem;
import app.config.ReplicaType;
import app.replica.AppDescriptor;
import app.replica.ReplicaFilesTask;
import app.standin.FileServer;
import app.task2.DemoApp;

/**
 * The replicator's "replicaok" broadcast reaches XoneBroadcastReceiver, which hands it to ReplicaOkTask: with the
 * app loaded and a user logged on, the current company's replica-ok node runs; "replicafilesok" likewise reaches
 * ReplicaOkFilesTask and the replica-ok-files node.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicaOkBroadcastTest {

    // The nodes of the demo app's Empresas collection, in this test's copy of the mappings.
    static final String COMPANY_NODES =
            "      <replica-ok>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"VBScript\">\n"
            + "            appData.ExecuteSQL \"UPDATE gen_items SET QTY = 77 WHERE NAME = 'Bread'\"\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </replica-ok>\n"
            + "      <replica-ok-files>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"javascript\">\n"
            + "            var f = Param1[0], name = f.fileName.substring(f.fileName.lastIndexOf('/') + 1);\n"
            + "            appData.executeSql(\"UPDATE gen_items SET NAME = '\" + name + \"', QTY = \" + f.statusCode + \" WHERE NAME = 'Bread'\");\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </replica-ok-files>\n";

    Context context;
    IXoneApp app;

    @Before
    public void loadTheAppWithCompaniesAndUsers() throws Exception {
        app = DemoApp.loadWithCompanyNodes(DemoApp.install(), COMPANY_NODES);
        context = xoneApp.getInstance();
    }

    // As ReplicaService.runSync sends it when tables changed.
    Intent replicaOk(String sourcePackageName) {
        return new Intent("com.pelvera.replicator.replicaok").setPackage(context.getPackageName())
                .putExtra("sourcePackageName", sourcePackageName)
                .putStringArrayListExtra("tables", new ArrayList<>(Arrays.asList("gen_items")))
                .putExtra("appname", "demo");
    }

    // Job: the replicaok broadcast the replicator sends after a cycle runs the replica-ok node.
    @Test
    public void replicaOkBroadcastRunsTheCompanysReplicaOkNode() throws Exception {
        assertNotNull(app.LogonUser("admin", "", "", false));
        assertNotNull(app.getCurrentCompany());
        context.sendBroadcast(replicaOk(context.getPackageName()));
        DemoApp.idleUntil(() -> DemoApp.rows("SELECT QTY FROM gen_items WHERE NAME = 'Bread'") == 77);
        assertEquals(12, DemoApp.rows("SELECT QTY FROM gen_items WHERE NAME = 'Apples'"));
    }

    // Job: the files a replica cycle received (ReplicaFilesTask, from the file stand-in) are announced by the
    // "replicafilesok" broadcast, which runs the company's replica-ok-files node with each file's name and status.
    @Test
    public void receivedFilesBroadcastRunsTheCompanysReplicaOkFilesNode() throws Exception {
        assertNotNull(app.LogonUser("admin", "", "", false));
        File appDir = new File(context.getApplicationInfo().dataDir, "app_demo");
        new File(appDir, "files").mkdirs();
        try (FileServer files = new FileServer()) {
            files.files.put("in.txt", "from server".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(appDir, "license.ini").toPath(), ("License=STANDINLICENSE0000000004\nConnString=bd/gestion.db\nHostName=127.0.0.1\nFileDownloadUrl="
                    + files.url() + "/files\n").getBytes(StandardCharsets.UTF_8));
            AppDescriptor descriptor = AppDescriptor.register(context, appDir);
            DatabaseFilesHelper.addFileToQueue(context, "in.txt", ReplicaType.In, descriptor);
            assertNull(new ReplicaFilesTask(descriptor).call());
        }
        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'in.txt' AND QTY = 201") == 1);
    }

    // Rule: with the app not running, ReplicaOkFilesTask brings it up, logs on the last saved user, runs the node and
    // closes the app again.
    @Test
    public void withTheAppClosedTheFilesNodeRunsInAScopeOfItsOwn() {
        Utils.saveLastExecuted(context, "admin", xoneApp.getInstance().getVersionName() + "##user");
        xoneApp.getInstance().closeApp("test", false);
        ArrayList<ParcelableItem> received = new ArrayList<>(Arrays.asList(new ParcelableItem("/data/app_demo/files/in.txt", 201)));

        context.sendBroadcast(new Intent("com.pelvera.replicator.replicafilesok").setPackage(context.getPackageName())
                .putParcelableArrayListExtra("resultData", received).putExtra("appname", "demo"));

        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'in.txt' AND QTY = 201") == 1
                && xoneApp.getAppData() == null);
    }

    // Rules: a broadcast from another package is ignored; with nobody logged on, the last saved user logs on first.
    @Test
    public void otherPackagesAreIgnoredAndTheSavedUserLogsOn() {
        context.sendBroadcast(replicaOk("com.example.other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, DemoApp.rows("SELECT QTY FROM gen_items WHERE NAME = 'Bread'"));
        assertNull(app.getUser());

        Utils.saveLastExecuted(context, "admin", xoneApp.getInstance().getVersionName() + "##user");
        context.sendBroadcast(replicaOk(context.getPackageName()));
        DemoApp.idleUntil(() -> DemoApp.rows("SELECT QTY FROM gen_items WHERE NAME = 'Bread'") == 77);
        assertEquals("admin", app.getUser().get("LOGIN"));
    }
}
