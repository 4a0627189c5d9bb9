/*
 * Starts an embedded Jetty server that hosts a war file found on the classpath. main puts the
 * current directory first on the classpath, sends print(String) output on standard out and error
 * to the logger, and calls start. start scans classpath directories for a file whose name begins
 * with "vitex.server.database-" and deploys it. It then binds a connector to the port from
 * server.properties, falling back to 50253, and waits up to 10 seconds for the server to run.
 * start and stop share one Server instance.
 */
package com.telravia.vitex.server.launcher;

import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.Properties;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.BlockingChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Used when server.properties is absent, has no "port" entry, or holds a non-integer.
     */
    private static final int DEFAULT_DATA_PORT = 50253;

    private final Server server = new Server();

    /**
     * Returns an empty Properties when the resource is missing. Read errors are logged, not
     * rethrown, and whatever was loaded is returned.
     */
    private Properties loadConfig() {
        Properties config = new Properties();
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("server.properties");
        if (in == null) {
            return config;
        }
        try (Reader reader = new BufferedReader(new InputStreamReader(in))) {
            config.load(reader);
        } catch (FileNotFoundException e) {
            log.trace("", e);
        } catch (IOException e) {
            log.warn("", e);
        }
        return config;
    }

    /**
     * The config is read again on each call. Example: port=8080 gives 8080, and port=abc gives
     * 50253.
     */
    private int getPort() {
        Properties config = loadConfig();
        int result;
        try {
            result = Integer.parseInt(config.getProperty("port", String.valueOf(DEFAULT_DATA_PORT)));
        } catch (NumberFormatException numberFormatException) {
            result = DEFAULT_DATA_PORT;
        }
        return result;
    }

    public void start() throws IOException {
        final WebAppContext context = new WebAppContext();
        // Makes webapp startup failures surface from server.start(), where the catch blocks below
        // handle them.
        context.setThrowUnavailableOnStartupException(true);
        context.setServer(server);

        String classpath = System.getProperty("java.class.path");
        if (classpath == null) {
            throw new AssertionError("java.class.path is null");
        }
        String pathSeparator = System.getProperty("path.separator");
        for (String entry : Splitter.on(pathSeparator).split(classpath)) {
            Path path = Paths.get(entry);
            // Only directory entries are searched, so jar files on the classpath are skipped.
            if (!Files.isDirectory(path)) {
                continue;
            }
            // A depth of 1 visits only files directly inside the directory. The first name match
            // wins, and TERMINATE ends the walk.
            Files.walkFileTree(path, EnumSet.noneOf(FileVisitOption.class), 1, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (file.getFileName().toString().startsWith("vitex.server.database-")) {
                        context.setWar(file.toString());
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Stops at the first directory holding a match, so the "." prepended in main takes
            // priority over later entries.
            if (context.getWar() != null) {
                break;
            }
        }
        // Returns without starting anything, and main then finishes with no server running.
        if (context.getWar() == null) {
            log.error("Could not find vitex.server.database-*.war on the classpath");
            return;
        }
        // System classes come from the launcher's class loader instead of the war. The webapp
        // therefore shares the logging classes, ApplicationHome and the jperipheral classes with
        // the launcher.
        context.addSystemClass("org.slf4j.");
        context.addSystemClass("ch.qos.logback.");
        context.addSystemClass(ApplicationHome.class.getName());
        context.addSystemClass("org.jperipheral.");
        server.setHandler(context);

        BlockingChannelConnector connector = new BlockingChannelConnector();
        connector.setPort(getPort());
        server.setConnectors(new Connector[]{connector});
        try {
            server.start();
            // Polls every 300 ms against a 10-second deadline.
            DateTime timeout = DateTime.now().plusSeconds(10);
            while (!server.isRunning()) {
                //noinspection BusyWait
                Thread.sleep(300);
                if (DateTime.now().isAfter(timeout)) {
                    throw new IOException("Server did not start after 10 seconds");
                }
            }
        } catch (IOException e) {
            // IOExceptions, including the timeout, pass through unchanged. Any other failure is
            // logged and wrapped, and an interrupt also sets the thread's interrupt flag again.
            throw e;
        } catch (Exception e) {
            log.error("", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("Server did not start", e);
        }

    }

    /**
     * join waits for the server's threads to finish. Failures during stop are logged and not
     * thrown.
     */
    public void stop() {
        try {
            server.stop();
            server.join();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public static void main(String[] args) throws IOException {
        // Prepends the current directory so a war placed beside the launcher is found, joined
        // with the platform's path separator.
        System.setProperty("java.class.path", "." + System.getProperty("path.separator") + System.getProperty("java.class.path"));

        final Main main = new Main();

        // Only print(String) is overridden, so strings passed to it go to the logger at info level
        // instead of the original stream.
        System.setOut(new PrintStream(System.out) {
            @Override
            public void print(String s) {
                main.log.info(s);
            }
        });
        System.setErr(new PrintStream(System.err) {
            @Override
            public void print(String s) {
                main.log.error(s);
            }
        });

        // An IOException from start, such as the startup timeout, propagates out of main.
        main.start();
    }
}
