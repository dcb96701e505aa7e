package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    // Mapping attributes such as visible="1", "True" or "0" are read by this one rule.
    @Test
    public void readsBooleansOfMappingsAndScripts() {
        assertTrue(StringUtils.parseBoolean("True", false));
        assertFalse(StringUtils.parseBoolean("FALSE", true));
        assertTrue(StringUtils.parseBoolean("-1", false));
        assertFalse(StringUtils.parseBoolean("0", true));
        assertTrue(StringUtils.parseBoolean("yes please", true));
        assertFalse(StringUtils.parseBoolean(null, false));
        assertTrue(StringUtils.parseBoolean(" ", true));
    }
}
