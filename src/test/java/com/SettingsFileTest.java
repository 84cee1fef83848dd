package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivia.util.Settings;
import com.util.Validation;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * How a device settings file is read: keys, "_default" keys, comments, and the checks and
 * transforms of its values.
 */
public class SettingsFileTest {

    @Test
    public void keysDefaultsAndComments() throws Exception {
        File file = Files.createTempFile("351234567890300", ".ini").toFile();
        file.deleteOnExit();
        Files.writeString(file.toPath(), "# port=1\nport = 5001 5002\nip_default: 10.0.0.1\ndescription=Boiler\nnoseparator\n");
        Settings settings = new Settings(file);
        assertEquals("5001 5002", settings.getOrDefault("port", null));
        assertEquals("10.0.0.1", settings.getOrDefault("IP_default", null));
        assertNull(settings.getOrDefault("IP", null));
        assertNull(settings.getOrDefault("noseparator", null));
        assertTrue(settings.isMustParameter("phone1"));
    }

    @Test
    public void valuesAreTransformedThenChecked() {
        assertEquals("+79001234567", Validation.validate(Settings.cols.get("phone1"), Settings.transform.get("phone1").apply("79001234567")));
        assertEquals("1", Settings.transform.get("delivery").apply("true"));
        assertEquals("0", Settings.transform.get("callback").apply("no"));
        assertEquals("Well 3", Settings.transform.get("description").apply("Well #3"));
        assertEquals("", Validation.validate(Settings.cols.get("port"), "70000"));
        assertEquals("#null", Validation.validate(Settings.cols.get("IP"), "NULL"));
    }
}
