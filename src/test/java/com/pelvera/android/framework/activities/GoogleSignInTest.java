package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelvera.android.framework.xoneApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import xone.runtime.callbacks.GoogleSignInTask;
import xone.runtime.core.XoneApplication;

/**
 * Login with Google sign-in from a script on the edit form, on a device without Play services.
 * Needs the Play services version meta-data in the app's manifest (the library checks it).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private xoneApp app;
    private ActivityController<EditViewHyper> controller;
    private EditViewHyper form;
    private Context cx;
    private ScriptableObject scope;

    @Before
    public void openForm() throws Exception {
        controller = SignInTest.openItemForm();
        form = controller.get();
        app = xoneApp.getInstance();
        cx = Context.enter();
        scope = cx.initStandardObjects();
    }

    @After
    public void close() {
        Context.exit();
        controller.pause().stop().destroy();
    }

    /** Login with Google sign-in on a device without Play services: the script gets no account, and why. */
    @Test
    public void googleSignInWithoutPlayServicesGivesNoAccount() throws Exception {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        final NativeObject options = obj(scope, "isGoogleSignOn", true, "entryPoint", "Menu", "onLoginCallResults", SignInTest.collect(results));
        // Scripts run off the main thread; login waits there for the sign-in result
        final Thread script = new Thread(() -> {
            try {
                ((XoneApplication) xoneApp.getAppData()).login(options);
            } catch (Exception e) {
                results.add(e);
            }
        });
        script.start();
        final ShadowActivity.IntentForResult[] signIn = new ShadowActivity.IntentForResult[1];
        UiTestApp.waitFor("the sign-in screen", () -> {
            final ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
            if (started != null && started.requestCode == 5001)
                signIn[0] = started;
            return signIn[0] != null || !results.isEmpty();
        });
        assertNotNull(String.valueOf(results.peek()), signIn[0]);

        // The library's sign-in screen finds no Play services to hand the sign-in to
        shadowOf(app).checkActivities(true);
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(signIn[0].intent.getComponent().getClassName());
        final Activity hub = Robolectric.buildActivity(screen, signIn[0].intent).setup().get();
        shadowOf(app).checkActivities(false);
        shadowOf(form).receiveResult(signIn[0].intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

        final Object answer = SignInTest.await(results);
        assertTrue(String.valueOf(answer), answer instanceof GoogleSignInTask);
        final GoogleSignInTask task = (GoogleSignInTask) answer;
        assertEquals("", task.getEmail());
        // Play services answer SIGN_IN_FAILED (12500), which scripts see as error 6
        assertEquals(task.getError(), 6, task.getErrorCode());
        script.join(10000);
    }

    private NativeObject obj(ScriptableObject scope, Object... keysAndValues) {
        final NativeObject o = (NativeObject) cx.newObject(scope);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], o, keysAndValues[i + 1]);
        }
        return o;
    }
}
