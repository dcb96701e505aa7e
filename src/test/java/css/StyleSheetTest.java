package css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleSheetTest {

    @Test
    public void parsesTheBlocksOfAnAppStyleSheet() {
        String css = ".title { color: #FF0000; font-size: 12px; }\n.list {\n  background: white;\n}\n";
        StyleSheet sheet = new StyleSheet("app.css", new ByteArrayInputStream(css.getBytes(StandardCharsets.UTF_8)), "UTF-8", false);
        assertEquals("#FF0000", sheet.getBlock(".title").getProperty("color"));
        assertEquals("12px", sheet.getBlock(".title").getProperty("font-size"));
        assertEquals("white", sheet.getBlock(".list").getProperty("background"));
        assertNull(sheet.getBlock("missing"));
    }
}
