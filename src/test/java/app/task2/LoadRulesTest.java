package app.task2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import exceptions.AppLoadException;

@RunWith(RobolectricTestRunner.class)
public class LoadRulesTest {

    // Rule of the load: an app whose mappings name no entry point is opened through its appwizard.xml menus, which it must have.
    @Test
    public void appWithoutEntryPointLoadsItsWizard() throws IOException {
        File dir = DemoApp.install();
        File mappings = new File(dir, "mappings.xml");
        String xml = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8);
        Files.write(mappings.toPath(), xml.replace(" entry-point=\"Items\"", "").getBytes(StandardCharsets.UTF_8));
        xoneApp.getInstance().createAppData("demo");
        Throwable error = new NormalLoadAppTask().call();
        assertTrue(String.valueOf(error), error instanceof AppLoadException);
        Files.write(new File(dir, "appwizard.xml").toPath(),
                "<appwizard><menus name=\"Main\"><item name=\"Items\" coll=\"Items\"/></menus></appwizard>".getBytes(StandardCharsets.UTF_8));
        xoneApp.getInstance().createAppData("demo");
        assertNull(new NormalLoadAppTask().call());
    }
}
