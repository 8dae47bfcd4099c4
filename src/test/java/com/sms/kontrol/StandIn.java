package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The tests' side of the stand-in server (stubs/server): the check that the JVM's settings point the app at it, and its log. */
public final class StandIn {
    private static final Path LOG = Paths.get("target/stubs/server.log");

    private StandIn() {
    }

    /** Fails unless the app's http and https hosts go through the stand-in (pom.xml's stub.jvm settings). */
    public static void verificarAjuste() {
        int port = Integer.parseInt(System.getProperty("stub.port", "-1"));
        for (String url : new String[] {"http://203.0.113.10/", "https://api-primary.example/"}) {
            InetSocketAddress proxy = (InetSocketAddress) ProxySelector.getDefault().select(URI.create(url)).get(0).address();
            assertEquals("run with the stand-in settings of README (" + url + ")",
                    "127.0.0.1:" + port, proxy == null ? "none" : proxy.getHostString() + ":" + proxy.getPort());
        }
    }

    /** Lines of the stand-in's log written since {@code desde} (a value of {@link #marca()}). */
    public static String registro(long desde) {
        try {
            byte[] all = Files.readAllBytes(LOG);
            return new String(all, (int) desde, all.length - (int) desde, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static long marca() {
        assertTrue("the stand-in server is not running (stubs/server/start.sh)", Files.exists(LOG));
        try {
            return Files.size(LOG);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
