package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.internal.telephony.ISms;
import com.pelvera.android.sms.SmsService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mozilla.javascript.NativeObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;

/** systemSettings, smsService and Animation. */
public class SettingsAndMessagingTest extends RuntimeObjectTestBase {

    @Test
    public void systemSettingsSplitsTheManifestPermissionsByGrant() {
        // the device knows both permissions (one it does not know counts as granted)
        for (String name : new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SystemSettings settings = (SystemSettings) app.findObject("systemSettings");
        List<Object> granted = Arrays.asList(settings.getGrantedPermissions().toArray());
        List<Object> notGranted = Arrays.asList(settings.getNotGrantedPermissions().toArray());
        assertTrue(granted.contains(Manifest.permission.CAMERA));
        assertTrue(notGranted.contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(!granted.contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void systemSettingsSplitsTheUptimeIntoDaysHoursAndMinutes() {
        ShadowSystemClock.advanceBy(Duration.ofDays(1).plusHours(2).plusMinutes(5));
        SystemSettings settings = (SystemSettings) app.findObject("systemSettings");
        NativeObject uptime = settings.getDeviceUptime();
        assertEquals(1L, ((Number) uptime.get("days")).longValue());
        assertEquals(2L, ((Number) uptime.get("hours")).longValue());
        assertEquals(5L, ((Number) uptime.get("minutes")).longValue());
    }

    /**
     * The platform's SMS service, which SmsManager asks for the subscription to split a text with:
     * Robolectric's SDK 35 registers none ("Sms is not supported"). It answers the default one.
     */
    private static void installSmsService() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    @Test
    public void smsServiceSendsALongTextInParts() {
        installSmsService();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("mensaje ").append(i).append(' ');
        }
        SmsService sms = (SmsService) app.findObject("smsService");
        assertEquals(2, sms.send("600111222", text.toString()));

        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("600111222", sent.getDestinationAddress());
        assertEquals(text.toString(), String.join("", sent.getParts()));
    }

    @Test
    public void smsServiceLeavesTheTextToTheMessagingAppWhenAskedToShowIt() {
        installSmsService();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        app.setCurrentActivity(screen);
        SmsService sms = (SmsService) app.findObject("smsService");
        sms.send("600111222", "hola", "true");

        assertEquals("hola", shadowOf(screen).getNextStartedActivity().getStringExtra("sms_body"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void smsServiceSendsADataMessageToThePort() {
        // bytes as other script objects hand them over (a Java byte array)
        Object data = new byte[] { 1, 2, 3 };
        SmsService sms = (SmsService) app.findObject("smsService");
        assertEquals(0, sms.sendData(obj("phoneNumber", "600111222", "port", 8901, "data", data)));

        ShadowSmsManager.DataMessageParams sent = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("600111222", sent.getDestinationAddress());
        assertEquals(8901, sent.getDestinationPort());
        assertArrayEquals(new byte[] { 1, 2, 3 }, sent.getData());
    }

    @Test
    public void systemSettingsGivesTheLiveServicesAnswerOnWhetherThePasswordIsSecure() throws Exception {
        // the Live services own the device and take its messages
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setDeviceOwner(new ComponentName("com.pelvera.live.services", "com.pelvera.mdm.Admin"));
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(
                new ComponentName("com.pelvera.live.services", "com.pelvera.mdm.receivers.MessagesReceiver"));
        SystemSettings settings = (SystemSettings) app.findObject("systemSettings");
        ExecutorService script = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> secured = script.submit(settings::isPasswordSecured);
            for (long end = System.currentTimeMillis() + 5000; shadowOf(app).getBroadcastIntents().isEmpty()
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
            }
            // the Live services answer
            app.sendBroadcast(new Intent("target_message_result_action").putExtra("result", true));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(secured.get(5, TimeUnit.SECONDS));
        } finally {
            script.shutdownNow();
        }
    }

    @Test
    public void animationFadesTheTargetView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);

        Animation animation = create("Animation");
        animation.setTarget(view).setDuration(200).setAlpha(0.25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.25f, view.getAlpha(), 0.001f);
    }
}
