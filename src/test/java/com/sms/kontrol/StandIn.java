package com.sms.kontrol;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The tests' side of the stand-in server (stubs/server): its log. */
public final class StandIn {
    private static final Path LOG = Paths.get("target/stubs/server.log");

    private StandIn() {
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
