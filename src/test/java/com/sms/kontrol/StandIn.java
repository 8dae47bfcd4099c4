package com.sms.kontrol;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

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

    /**
     * From now on connections to the hosts whose names match {@code hosts} (a regular expression) are refused, as on a network that can't
     * reach them; the others still reach the stand-in. Returns the selector to put back with ProxySelector.setDefault.
     */
    public static ProxySelector sinRutaA(String hosts) {
        ProxySelector antes = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI u) {
                return u.getHost().matches(hosts) ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : antes.select(u);
            }

            @Override
            public void connectFailed(URI u, SocketAddress a, IOException e) {
            }
        });
        return antes;
    }
}
