/*
 * Runs the upload virus scan with the AntiVirusHook property set to a shell command, and again
 * with no hook. WebApp holds the properties and the scanner statically, so each test sets the
 * properties, rebuilds or fetches the scanner through WebApp, and @After resets the properties so
 * a hook never carries into another test.
 */
package com.MilaTor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.milator.cdaily.support.WebApp;

/**
 * Upload virus scanning: the AntiVirusHook command (a small script in the test
 * data) refuses an infected file and passes a clean one.
 */
public class CommandLineScannerTest {

    @After
    public void clearProperties() {
        // Empty properties leave no AntiVirusHook behind, so a later test, such as
        // noHookScansNothingAsInfected, is not scanned by the command.
        WebApp.setProperties(new Properties());
    }

    @Test
    public void commandHookRefusesInfectedFileAndPassesCleanOne() throws Exception {
        File script = new File(getClass().getResource("/av/fake-virus-scanner.sh").toURI());
        Properties props = new Properties();
        // a hook without a scheme is a command line
        props.setProperty("AntiVirusHook", "sh \"" + script.getAbsolutePath() + "\"");
        WebApp.setProperties(props);
        // setupAntiVirus is private and static, so it is called by reflection with a null target;
        // it has to run after setProperties, because the hook is read from the properties that are
        // current at that moment.
        Method setup = WebApp.class.getDeclaredMethod("setupAntiVirus");
        setup.setAccessible(true);
        setup.invoke(null);

        File dir = script.getParentFile();
        File infected = new File(dir, "infected-upload.txt");
        File clean = new File(dir, "clean-upload.txt");
        try {
            // The standard antivirus test text, which the script is expected to report with the
            // phrase checked two lines below.
            Files.write(infected.toPath(), "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
                    .getBytes(StandardCharsets.US_ASCII));
            Files.write(clean.toPath(), "Agenda for the board meeting".getBytes(StandardCharsets.US_ASCII));

            VirusScanner scanner = WebApp.getVirusScanner();
            assertTrue(scanner.scan(infected.getAbsolutePath()));
            // The report is also the assertion message, so a failure shows what the script
            // actually printed.
            assertTrue(scanner.getScannerReport(), scanner.getScannerReport().contains("Eicar-Test-Signature FOUND"));

            assertFalse(WebApp.getVirusScanner().scan(clean));
        } finally {
            infected.delete();
            clean.delete();
        }
    }

    @Test
    public void noHookScansNothingAsInfected() throws Exception {
        // Loads and initialises the no-hook scanner class before asking WebApp for the scanner.
        Class.forName("com.MilaTor.av.NullScanner");
        VirusScanner scanner = WebApp.getVirusScanner();
        // With no hook, a path that does not exist is still reported as not infected, and the
        // report stays empty.
        assertFalse(scanner.scan("/no/such/file"));
        assertEquals("", scanner.getScannerReport());
    }
}
