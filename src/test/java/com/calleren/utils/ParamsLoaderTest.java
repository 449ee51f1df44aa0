/*
 * Checks how ParamsLoader builds MobileAutomationApiParams: from a properties file with defaults
 * for absent keys, and with errors for a blank path or a non-numeric number. It also checks that
 * the API's params-less constructor takes its settings from mobile.properties in the working
 * folder.
 */
package com.calleren.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calleren.dao.SimpleConnectionCreator;
import com.calleren.mobile.api.MobileAutomationAPI;
import com.calleren.mobile.api.MobileAutomationApiParams;

class ParamsLoaderTest {

    @Test
    void loadsAFileAndFillsDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("m.properties");
        // Only three keys are given, and pushServiceTag is camel case rather than dotted like the
        // rest. Each assert from getPingConnectionTimeout on checks a default: a 1000 ping
        // timeout, 10 handlers, a 1000 to 1000 answer delay, env "test" and no base connection
        // URL.
        Files.write(file, "db.url=host/db\nhttp.read.timeout=7000\npushServiceTag=t1\n".getBytes());
        MobileAutomationApiParams params = ParamsLoader.load(file.toString());
        assertEquals("host/db", params.getDbUrl());
        assertEquals(7000, params.getHttpReadTimeout());
        assertEquals("t1", params.getPushTag());
        assertEquals(1000, params.getPingConnectionTimeout());
        assertEquals(10, params.getPushHandlersCount());
        assertEquals(1000, params.getPushAnswerDelayMin());
        assertEquals(1000, params.getPushAnswerDelayMax());
        assertEquals("test", params.getEnv());
        assertNull(params.getBaseConnectionUrl());
    }

    @Test
    void rejectsABlankPathAndANonNumericValue() {
        // A path of only whitespace counts as blank. The Properties overload parses numbers while
        // loading, so "many" fails right there with NumberFormatException.
        assertThrows(IllegalArgumentException.class, () -> ParamsLoader.load(" "));
        Properties properties = new Properties();
        properties.setProperty("push.handlers.count", "many");
        assertThrows(NumberFormatException.class, () -> ParamsLoader.load(properties));
    }

    @Test
    void apiReadsMobilePropertiesFromTheWorkingFolder() throws Exception {
        Properties file = new Properties();
        // A relative file name resolves against the JVM's working directory. The file is read here
        // as well, so the expected values match whatever it holds, and a missing file fails the
        // test.
        try (FileReader reader = new FileReader("mobile.properties")) {
            file.load(reader);
        }
        MobileAutomationAPI api = new MobileAutomationAPI(new SimpleConnectionCreator("unused", "u", "p"));
        assertEquals(file.getProperty("db.url"), api.getParams().getDbUrl());
        assertEquals(file.getProperty("base.connection.url"), api.getParams().getBaseConnectionUrl());
        assertEquals(file.getProperty("pushServiceTag"), api.getParams().getPushTag());
    }
}
