/*
 * Runs the launcher's Main in-process and checks it over HTTP on localhost port 50253, steering it
 * only through the java.class.path system property. One test puts target/dist ahead of the class
 * path and expects the ports resource to answer 200 with a JSON array. The other leaves a single
 * empty directory on the class path and expects an ERROR log event and no listener on the port.
 * The property is saved per test and restored afterwards, so each test's change does not reach the
 * next.
 */
package com.telravia.vitex.server.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class MainTest {

    /**
     * JUnit builds a new instance for each test, so this holds the class path as it was before
     * that test changed it.
     */
    private final String classPath = System.getProperty("java.class.path");

    @After
    public void restoreClassPath() {
        // Runs even when a test fails, so a test's altered class path does not leak into later
        // tests.
        System.setProperty("java.class.path", classPath);
    }

    private static HttpURLConnection getRootPorts() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:50253/ports/").openConnection();
        connection.setRequestProperty("Accept", "application/x-com.telravia.vitex.ports+json; version=1.0");
        return connection;
    }

    @Test
    public void servesTheWarBesideTheLauncher() throws Exception {
        File dist = new File("target/dist");
        // target/dist comes first, ahead of every existing entry.
        System.setProperty("java.class.path", dist.getAbsolutePath() + File.pathSeparator + classPath);
        Main main = new Main();
        main.start();
        try {
            HttpURLConnection connection = getRootPorts();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes next() return the whole body; only its leading bracket is
                // checked.
                assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().startsWith("["));
            }
        } finally {
            // Stopping in finally frees port 50253 even when an assertion fails.
            main.stop();
        }
    }

    @Test
    public void withoutWarLogsTheErrorAndReturns() throws Exception {
        System.setProperty("java.class.path", Files.createTempDirectory("empty").toString());
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        ((Logger) LoggerFactory.getLogger(Main.class)).addAppender(events);

        new Main().start();

        // Only the first event is checked; an empty list fails here with
        // IndexOutOfBoundsException.
        assertEquals(Level.ERROR, events.list.get(0).getLevel());
        try {
            // getResponseCode opens the connection; only ConnectException passes, and any other
            // IOException fails the test.
            getRootPorts().getResponseCode();
            throw new AssertionError("the server answered without a war");
        } catch (ConnectException expected) {
        }
    }
}
