/*
 * Starts the content server at localhost:8089 as a child JVM unless something already accepts
 * connections there. It then waits up to about 20 seconds for the port to open, and destroys the
 * process at JVM shutdown. isUp is the only readiness check, so any listener on 8089 counts as
 * running.
 */
package com.mivorio.dev759478.app844942;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in content server (stubs/server) on localhost:8089 for the tests and the
 * start, unless it is running already; it stops when the JVM does.
 */
public final class StandInServer {
    public static final String URL = "http://localhost:8089/";

    private StandInServer() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (isUp()) {
            return;
        }
        // Uses the same Java installation that runs the tests. The relative StubServer.java path
        // needs the project root as the working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "stubs/server/StubServer.java", "8089")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 200 times with 100 ms waits, roughly 20 seconds, before giving up.
        for (int i = 0; i < 200 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            throw new IllegalStateException("the stand-in server did not start");
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            // A connection within 200 ms counts as up; any failure, including a timeout, reads as
            // down.
            socket.connect(new InetSocketAddress("localhost", 8089), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
