package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import app.util.ValueConverter;

/** Script nodes of an app's form: VBScript results, promise chains, the wait dialog, animations, compiled JavaScript. */
@RunWith(RobolectricTestRunner.class)
public class ScriptResultsTest {

    static final String NODES = node("calc", "VBScript",
            "r = (2 + 3 * 4) & \",\" & (2 * 3 ^ 2) & \",\" & (-2 ^ 2) & \",\" & (-2 + 3) & \",\" & (10 - 2 - 3) & \",\" & (7 \\ 2 * 2)\n"
            + "r = r & \",\" & (2 * 5 Mod 3) & \",\" & (1 + 2 & 3) & \",\" & (12.5 / 100) & \",\" & Margin(80, 12.5) & \",\" & (5 & \"-\" & 3) & \",\" & CStr(2 ^ 10)\n"
            + "If Not 1 = 2 And 1 + 1 = 2 Or False Then\n  r = r & \",yes\"\nEnd If\n"
            + "This(\"NAME\") = r")
            + node("lines", "VBScript", "Dim a(2)\na(2) = \"z\"\nOn Error Resume Next\na(3) = \"w\"\nIf Err.Number <> 0 Then\n  e = \"trapped\"\n  Err.Clear\nEnd If\nOn Error GoTo 0\n"
            + "Set f = CreateObject(\"File\")\nf.Open \"lines.txt\", 1\nn = 0\nDo While Not f.EOF\n  n = n + 1\n  s = f.LineInputString\nLoop\nf.Close\n"
            + "f.Open \"lines.txt\", 1\nm = 0\nDo While Not f.EOF\n  m = m + 1\n  x = f.InputFields(1)\nLoop\nf.Close\n"
            + "This(\"NAME\") = a(2) & UBound(a) & e & n & s & m")
            + node("math", "VBScript", "This(\"NAME\") = (2 ^ 0) & \",\" & (2 ^ -1) & \",\" & Day(CDate(\"2020-01-10\") - 2)")
            + node("cases", "VBScript", "Select Case CLng(5)\n  Case 5.9\n    r = \"5.9\"\n  Case 5\n    r = \"5\"\nEnd Select\nThis(\"NAME\") = r")
            + node("ties", "VBScript", "This(\"NAME\") = Round(3.345, 2) & \",\" & Round(2.355, 2) & \",\" & Round(2.5)")
            + node("chain", "javascript", "new Promise(function(resolve) { resolve(2); })\n"
            + "  .then(function(v) { return v * 3; }).then(function(v) { self.put('QTY', v + 1); });")
            + node("wait", "VBScript", "ui.ShowWaitDialog \"Counting\"")
            + node("fade", "VBScript", "Set a = CreateObject(\"Animation\")\na.SetTarget \"NAME\"\na.SetAlpha 0.25\n"
            + "Set b = CreateObject(\"Animation\")\nb.SetTarget ui.GetControl(\"QTY\")\nb.SetAlpha 0.5")
            + node("fadejs", "javascript", "createObject('Animation').setTarget(ui.getControl('RENAME')).setAlpha(0.75);")
            + node("dex", "javascript", "self.put('QTY', 6 * 7);")
            + node("dex2", "javascript", "self.put('QTY', 6 * 8);")
            + node("beep", "VBScript", "ui.PlaySoundAndVibrate \"beep.wav; ##DEFAULT##; \", \"\", 0");

    static final String MARGIN = "Function Margin(cost, pct)\n  Margin = cost + cost * pct / 100\nEnd Function\n";

    EditViewHyper form;

    static String node(String name, String language, String code) {
        return "      <" + name + "><action name=\"runscript\"><script language=\"" + language + "\">"
                + code.replace("&", "&amp;").replace("<", "&lt;") + "\n</script></action></" + name + ">\n";
    }

    /** Loads the app (interpreted JavaScript unless compiled) and opens the form of the third item. */
    void open(boolean compiled) throws Exception {
        final File dir = UiTestApp.appDir();
        new File(dir, "files").mkdirs();
        Files.write(new File(dir, "calc.vbs").toPath(), MARGIN.getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(dir, "files/lines.txt").toPath(), "one\ntwo\nthree\n".getBytes(StandardCharsets.UTF_8));
        // The engine and its code cache are kept for the process; each test has a new app
        com.pelvera.android.javascript.XOneJavascript.rhinoEngine = null;
        com.pelvera.android.javascript.XOneJavascript.codeCacheDir = null;
        UiTestApp.load(UiTestApp.MAPPINGS.replace("<app ", compiled ? "<app " : "<app script-optimization-level=\"-1\" ")
                .replace("    <style url=\"app.css\"/>\n", "    <style url=\"app.css\"/>\n    <include file=\"calc.vbs\" language=\"vbscript\"/>\n")
                .replace("      <ask>\n", NODES + "      <ask>\n"));
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        form = UiTestApp.<EditViewHyper>build(intent).setup().get();
        UiTestApp.waitFor("the edit form", () -> Views.created(form.findViewById(android.R.id.content), "NAME", "QTY", "RENAME"));
    }

    /** Runs a node of the form's object on a script thread, as its button does, and rethrows its error. */
    void run(String node) {
        final Throwable[] error = new Throwable[1];
        final Thread script = new Thread(() -> {
            try {
                form.getDataObject().ExecuteNode(node);
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        script.start();
        UiTestApp.waitFor(node, () -> !script.isAlive());
        if (error[0] != null)
            throw new AssertionError(node, error[0]);
    }

    // Job: VBScript expressions give VBScript's results: operator precedence, fractions, "&" and CStr
    @Test
    public void vbscriptExpressionsGiveTheirResults() throws Exception {
        open(false);
        run("calc");
        assertEquals("14,18,-4,1,5,1,1,33,0.125,90,5-3,1024,yes", form.getDataObject().get("NAME"));
    }

    // Rules: a power to 0 or below 0, a date less days
    @Test
    public void vbscriptPowersAndDatesLessDays() throws Exception {
        open(false);
        run("math");
        assertEquals("1,0.5,8", form.getDataObject().get("NAME"));
    }

    // Rules: Select Case tells a whole number from a fraction, so CLng(5) matches Case 5, not Case 5.9
    @Test
    public void vbscriptSelectCaseTellsAWholeNumberFromAFraction() throws Exception {
        open(false);
        run("cases");
        assertEquals("5", form.getDataObject().get("NAME"));
    }

    // Rules: Round breaks a tie toward an even last kept digit: 3.345 gives 3.34, 2.355 gives 2.36, 2.5 gives 2
    @Test
    public void vbscriptRoundBreaksTiesTowardAnEvenDigit() throws Exception {
        open(false);
        run("ties");
        assertEquals("3.34,2.36,2", form.getDataObject().get("NAME"));
    }

    // Rules: Dim a(2) holds a(0) to a(2) and On Error traps a(3); EOF comes right after the last line, read by
    // LineInputString or by InputFields
    @Test
    public void vbscriptArraysAndFileLines() throws Exception {
        open(false);
        run("lines");
        assertEquals("z2trapped3three3", form.getDataObject().get("NAME"));
    }

    // Job: a promise chain hands each value on through its then() calls
    @Test
    public void javascriptPromiseChains() throws Exception {
        open(false);
        run("chain");
        UiTestApp.waitFor("the chain's value", () -> ValueConverter.toInt(form.getDataObject().get("QTY")) == 7);
    }

    // Job: a script shows the wait dialog on the screen
    @Test
    public void scriptShowsTheWaitDialog() throws Exception {
        open(false);
        run("wait");
        UiTestApp.waitFor("the wait dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Views.dialogTexts(), Views.dialogTexts().contains("Counting"));
    }

    // Job: scripts fade controls of the open form, by name, by ui.GetControl from VBScript, by a view from JavaScript
    @Test
    public void animationsFadeTheFormsControls() throws Exception {
        open(false);
        run("fade");
        run("fadejs");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.25f, form.findViewById2("NAME").getAlpha(), 0.001f);
        assertEquals(0.5f, form.findViewById2("QTY").getAlpha(), 0.001f);
        assertEquals(0.75f, form.findViewById2("RENAME").getAlpha(), 0.001f);
    }

    // Job: a script plays a sound list: a file of the app is found there, and a blank entry after the last ";" is
    // skipped, not looked up as a file
    @Test
    public void scriptPlaysASoundListEndingInABlankEntry() throws Exception {
        open(false);
        final File beep = new File(UiTestApp.appDir(), "files/beep.wav");
        Files.write(beep.toPath(), new byte[] { 1 });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beep.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(form, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        run("beep");
        assertArrayEquals(new String[] { beep.getAbsolutePath(), "##DEFAULT##" }, app.sound.SoundManager.getInstance().sounds);
    }

    // Job: at the default optimization level a JavaScript node is compiled, dexed by D8 and its dex written and
    // merged into a read-only js_merged.dex; on the next start (a new engine, no live loader) a dex left beside it
    // is merged over it. The host's DexClassLoader reads no dex, so the script's class is not found there
    @Test
    public void compiledJavascriptIsDexed() throws Exception {
        final Set<String> classes = new HashSet<>();
        open(true);
        classes.add(classNotFound("dex"));
        classes.add(classNotFound("dex2"));
        open(true);
        app.javascript.DexClassCache.loaders.clear();
        classes.add(classNotFound("dex"));
        final File merged = new File(xoneApp.getInstance().getCodeCacheDir(), "js_merged.dex");
        final String text = new String(Files.readAllBytes(merged.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("dex\n"));
        assertEquals(2, classes.size());
        for (String name : classes)
            assertTrue(name, text.contains("L" + name + ";"));
        assertTrue(Files.getPosixFilePermissions(merged.toPath()).stream().noneMatch(p -> p.name().endsWith("WRITE")));
    }

    /** Runs a compiled node, which fails as the host reads no dex, and returns the script's class name. */
    String classNotFound(String node) {
        final Throwable cause = assertThrows(AssertionError.class, () -> run(node)).getCause();
        assertTrue(String.valueOf(cause), cause instanceof ClassNotFoundException);
        return cause.getMessage().split("\"")[1];
    }
}
