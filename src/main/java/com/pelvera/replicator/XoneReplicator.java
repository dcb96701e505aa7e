/*
 * A launcher activity that starts the replicator, shows a long toast, and closes itself at once.
 */
package com.pelvera.replicator;

import app.replica.StringIds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvera.android.utils.Utils;

public final class XoneReplicator extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.startReplicator(getApplicationContext(), "Launcher", null, null);
        Toast.makeText(getApplicationContext(), StringIds.launcherMessage, Toast.LENGTH_LONG).show();

        finish();
    }
}
