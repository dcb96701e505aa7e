package com.pelvera.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvera.android.framework.activities.LoadAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * Starts the program: the launcher mainEntry installs the app bundled in the assets, loads it and
 * opens its entry point. Writes the screen to target/start/screen.png and its views to
 * target/start/views.txt. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = launch(60000);
        idleUntilStable(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        File dir = new File("target/start");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"), "UTF-8")) {
            out.println(screen.getClass().getName());
            dump(root, "", out);
        }
        System.out.println("Entry point " + screen.getClass().getSimpleName() + ": " + new File(dir, "screen.png").getAbsolutePath());
    }

    /**
     * Starts the launcher and plays the part of Android until the entry point's screen is
     * created: see nextScreen.
     */
    public static Activity launch(long millis) throws Exception {
        mainEntry entry = startLauncher(new Intent(Intent.ACTION_MAIN));
        Intent next = nextScreen(entry, millis);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Creates the launcher with the intent it is started with. */
    public static mainEntry startLauncher(Intent intent) {
        // A device always has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // A new process has no script engine yet; Robolectric keeps the one an earlier test made for its app.
        com.pelvera.android.javascript.XOneJavascript.rhinoEngine = null;
        return Robolectric.buildActivity(mainEntry.class, intent).setup().get();
    }

    /**
     * Plays the part of Android for the launcher: each loading screen it starts is created and its
     * result handed back. Returns the intent of the next other screen it starts, or fails after
     * the given milliseconds.
     */
    public static Intent nextScreen(mainEntry entry, long millis) throws Exception {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = system.getNextStartedActivity();
            if (next == null || next.getComponent() == null) continue;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (!LoadAppActivity.class.isAssignableFrom(type)) return next;
            Activity loading = Robolectric.buildActivity(type, next).setup().get();
            while (!loading.isFinishing() && System.currentTimeMillis() < end) idle();
            shadowOf(entry).receiveResult(next, shadowOf(loading).getResultCode(), shadowOf(loading).getResultIntent());
        }
        throw new AssertionError("no screen opened after the load");
    }

    /** Runs the main looper while the program's background tasks work. */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    /** Idles until the texts on the screen stop changing for a second (20 s at most). */
    static void idleUntilStable(View root) throws InterruptedException {
        String last = null;
        long stableSince = System.currentTimeMillis(), end = stableSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1000) {
            idle();
            String now = texts(root);
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            }
        }
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static void dump(View view, String indent, PrintWriter out) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " @" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        out.println(indent + view.getClass().getSimpleName() + id
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]"
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible")
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
    }
}
