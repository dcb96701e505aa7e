package com.pelvera.replicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvera.android.framework.activities.ReplicaConsoleActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The replication console opened as the main menu opens it, over what the replicator left behind. */
@RunWith(RobolectricTestRunner.class)
public class ReplicaConsoleTest {

    @Test
    public void consoleShowsLicenceHostsLogAndCounters() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "demo.ini"))) {
            writer.write("License=STANDINLICENSE0000000003\nHostName=127.0.0.1\nHostName2=ws://127.0.0.1:1\n");
        }
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "log_replicator.log"))) {
            writer.write("  ##XONEREPLICATORTAG##Sync completed null \nsecond line\n");
        }
        context.getSharedPreferences("com.pelvera.replicator.shared.demo", 0).edit()
                .putInt("tx", 40).putInt("txsession", 3).putInt("rx", 7).putInt("rxsession", 2).commit();
        Intent intent = new Intent(context, ReplicaConsoleActivity.class)
                .setAction(Intent.ACTION_MAIN).putExtra("appname", "demo");

        ReplicaConsoleActivity console = Robolectric.buildActivity(ReplicaConsoleActivity.class, intent).setup().get();
        for (long end = System.currentTimeMillis() + 10000;
             console.txView.getText().length() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("STANDINLICENSE0000000003", console.licenseView.getText().toString());
        assertEquals("127.0.0.1, ws://127.0.0.1:1", console.serverView.getText().toString());
        assertEquals("3 Total: 40", console.txView.getText().toString());
        assertEquals("2 Total: 7", console.rxView.getText().toString());
        assertEquals(2, console.adapter.getItemCount());
        assertEquals("Sync completed", console.adapter.differ.get(0).getMessage());
    }
}
