/*
 * Checks that Tran writes finished transactions to the monitor's log, one line each in finishing
 * order. It also checks that a staged, zipped log keeps them in a "Transaction Log" entry carrying
 * a stage field. The @After step stops the monitor so a failing test does not leave it collecting
 * for the next.
 */
package com.ibm.openactivities.client.perftran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;

public class TranTest {

    @After
    public void stop() {
        Tran.stopMonitor();
    }

    @Test
    public void finishedTransactionsAreLoggedInOrder() throws Exception {
        File log = File.createTempFile("perftran", ".log");
        log.deleteOnExit();
        Tran.startMonitor(log);
        assertTrue(Tran.isCollecting());
        new Tran(7, "open activity").finish("ok");
        new Tran(0, "sync", 250, "failed");
        // Stopped before reading so the file holds both records when it is read.
        Tran.stopMonitor();
        assertFalse(Tran.isCollecting());

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // A line reads user, a number, N: name, R: result and D: duration; the constructor given
        // 250 logs D:250 as is.
        assertTrue(lines.get(0), lines.get(0).matches("7 \\d+ N:open activity R:ok D:\\d+"));
        assertTrue(lines.get(1), lines.get(1).endsWith("N:sync R:failed D:250"));
    }

    @Test
    public void stagedZippedLogCarriesTheStage() throws Exception {
        File log = File.createTempFile("perftran", ".zip");
        log.deleteOnExit();
        // With both flags true the log is a zip, so the text is read from its entry and the record
        // ends with S:1.
        Tran.startMonitor(log.getPath(), true, true);
        // A Tran made without a user id logs 0 as the user.
        new Tran("t").finish("ok");
        Tran.stopMonitor();
        try (ZipFile zip = new ZipFile(log)) {
            String text = new String(zip.getInputStream(zip.getEntry("Transaction Log")).readAllBytes());
            assertTrue(text, text.trim().matches("0 \\d+ N:t R:ok D:\\d+ S:1"));
        }
    }
}
