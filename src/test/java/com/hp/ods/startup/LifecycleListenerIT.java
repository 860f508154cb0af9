/*
 * Checks that, once the ODS bean is obtained, the logs directory under appserver.home.dir holds a
 * business log and a standard log named after weblogic.Name. The standard log must contain the
 * init line and the CacheWatchDog start line.
 */
package com.hp.ods.startup;

import static org.junit.Assert.assertTrue;

import com.hp.ods.Server;
import com.hp.ods.service.ODS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LifecycleListenerIT {

    @Test
    public void theStartWritesTheStandardLogWithTheDaemonsStartLines() throws Exception {
        // Called only for its side effect; the returned bean is not used.
        Server.bean("ODS", ODS.class);
        File logs = new File(System.getProperty("appserver.home.dir"), "logs");
        File log = new File(logs, System.getProperty("weblogic.Name") + "-standard.log");
        assertTrue(new File(logs, System.getProperty("weblogic.Name") + "-business.log").exists());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Log init"));
        assertTrue(text.contains("Starting daemon: CacheWatchDog"));
    }
}
