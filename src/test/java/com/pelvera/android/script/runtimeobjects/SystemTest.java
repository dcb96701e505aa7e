package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.accessibility.AccessibilityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import android.content.pm.PackageInfo;

import com.pelvera.android.javascript.ScriptBundleWrapper;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import invocation.CallContext;

import app.data.ParamSet;
import app.task2.DemoApp;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;

/** clipboard, deviceInfo, AndroidIntent, Bundle, appBroadcastManager, packageManager, AccountManager, IrManager, sensorManager, AccessibilityManager, SoundManager, VibrationManager, SystemDebug. */
public class SystemTest extends RuntimeObjectTestBase {

    @Test
    public void clipboardKeepsTheTextAScriptSets() {
        XOneClipboard clipboard = (XOneClipboard) app.findObject("clipboard");
        clipboard.setText("copiado");
        assertTrue(clipboard.hasSomething());
        assertEquals("copiado", clipboard.getText().toString());
    }

    @Test
    public void deviceInfoReadsTheBatteryBroadcast() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 37);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        app.sendStickyBroadcast(battery);
        DeviceInfo info = (DeviceInfo) app.findObject("deviceInfo");
        assertEquals(74, info.getBatteryLevelPercentage());
    }

    @Test
    public void androidIntentSendsABroadcastWithExtras() {
        AndroidIntent intent = create("AndroidIntent");
        intent.setAction("com.example.PING");
        intent.putStringExtra("who", "script");
        intent.sendBroadcast();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.PING", last.getAction());
        assertEquals("script", last.getStringExtra("who"));
    }

    @Test
    public void vibrationManagerPlaysThePattern() {
        shadowOf((Vibrator) app.getSystemService(Vibrator.class)).setHasVibrator(true);
        VibrationManager vibration = create("VibrationManager");
        vibration.vibrate();
        assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void systemDebugWritesTheLineToTheLog() {
        SystemDebug debug = create("SystemDebug");
        debug.writeStringToLog("hola log");
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XOneAndroidFramework")) {
            found |= item.type == Log.ERROR && item.msg.equals("hola log");
        }
        assertTrue(found);
    }

    @Test
    public void bundleStoresScriptValuesUnderCaseInsensitiveNames() {
        ScriptBundleWrapper bundle = create("Bundle");
        bundle.put("Nombre", bundle, "Ana");
        bundle.Invoke("nombre", CallContext.SetProperty, new Object[] { "Eva" });
        assertEquals("Eva", bundle.getBundle().getString("Nombre"));
        assertEquals("Eva", bundle.Invoke("NOMBRE", CallContext.GetProperty, new Object[0]));
    }

    @Test
    public void appBroadcastManagerRegistersAndSendsSystemBroadcasts() throws Exception {
        AppBroadcastManager broadcasts = (AppBroadcastManager) app.findObject("appBroadcastManager");
        Object onReceive = cx.compileFunction(scope, "function (intent) {}", "test", 1, null);
        broadcasts.register(obj("action", "com.example.SYNC", "onReceive", onReceive, "local", false));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.example.SYNC")));

        broadcasts.send(obj("action", "com.example.SYNC", "data", obj("count", "3"), "local", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.SYNC", last.getAction());
        assertEquals("3", String.valueOf(last.getExtras().get("count")));
    }

    @Test
    public void packageManagerTellsWhichPackagesAreInstalled() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        XOnePackageManager packages = (XOnePackageManager) app.findObject("packageManager");
        assertTrue(packages.isInstalled("com.example.other"));
        assertTrue(!packages.isInstalled("com.example.missing"));
    }

    @Test
    public void accountManagerListsTheAccountsOfAType() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana@example.com", "com.example.cuenta"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("otra", "com.other"));
        ScriptAccountManager accounts = create("AccountManager");
        NativeArray found = accounts.getAccountsByType("com.example.cuenta");
        assertEquals(1, found.size());
        assertEquals("ana@example.com", ((ScriptAccount) found.get(0)).getAccountName());
    }

    @Test
    public void irManagerDoesNotTransmitWithoutAnEmitter() {
        IrManager ir = create("IrManager");
        assertTrue(!ir.isIrHardwareAvailable());
        assertTrue(!ir.transmit(38000, cx.newArray(scope, new Object[] { 100, 200 })));
        assertEquals(0, ir.getCarrierFrequencies().size());
    }

    @Test
    public void sensorManagerFindsTheDeviceSensors() {
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ScriptSensorManager sensors = (ScriptSensorManager) app.findObject("sensorManager");
        assertEquals(1, sensors.getSensorList("accelerometer").size());
        assertEquals(0, sensors.getSensorList("gyroscope").size());
        try {
            sensors.getSensor("gyroscope");
            throw new AssertionError("a missing sensor is reported");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void accessibilityManagerAnnouncesTextOnlyWhenEnabled() {
        AccessibilityManager system = (AccessibilityManager) app.getSystemService(AccessibilityManager.class);
        XOneAccessibilityManager accessibility = create("AccessibilityManager");
        shadowOf(system).setEnabled(false);
        assertTrue(!accessibility.sendText("hola"));
        shadowOf(system).setEnabled(true);
        assertTrue(accessibility.sendText("hola"));
        assertEquals("hola", shadowOf(system).getSentAccessibilityEvents().get(0).getText().get(0).toString());
    }

    @Test
    public void soundManagerPlaysAFileOfTheAppToTheEnd() throws Exception {
        File sound = new File(dir("sounds"), "aviso.mp3");
        Files.write(sound.toPath(), new byte[] { 1, 2, 3 });
        Uri uri = Utils.getFileUri(app, sound);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        BlockingQueue<Object> completed = new LinkedBlockingQueue<>();
        BlockingQueue<Object> errors = new LinkedBlockingQueue<>();
        SoundManager sounds = create("SoundManager");
        sounds.play(obj("file", sound.getAbsolutePath(), "onCompleted", collect(completed), "onError", collect(errors)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, errors.poll());
        assertTrue(completed.poll() != null);
    }

    @Test
    public void sensorManagerGivesZeroForAnUnrotatedDisplay() {
        XoneApplication demo = (XoneApplication) DemoApp.load();
        demo.GetCollection("Items").LoadAll();
        // the app runs its scripts in a context of its own, not in the test's
        Context.exit();
        Object orientation = demo.runScript("js", "javascript", "sensorManager.getDisplayOrientation();",
                new ParamSet((XoneDataObject) demo.GetCollection("Items").get(0)));
        Context.enter();
        assertEquals(0, ((Number) orientation).intValue());
    }
}
