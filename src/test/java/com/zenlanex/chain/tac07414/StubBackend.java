package com.zenlanex.chain.tac07414;

import android.os.Looper;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: runs the stand-in backend (stubs/backend/Backend.java) in its own process on
 * 127.0.0.1:443, reads the requests it logged, and idles the main looper until a reply lands.
 */
public final class StubBackend {
    /** Every host name the app calls; all are served by the one backend. */
    private static final String[] HOSTS = {"api.example", "api.service.example", "app-backend.example",
            "app-host.example", "app-server.example", "app-service.example", "backend.example",
            "coupon-api.example", "coupon-service.example", "push-api.example", "service.example"};
    private static final File BASE = new File(System.getProperty("user.dir"));
    private static final File KEYSTORE = new File(BASE, "target/stub-server.p12");

    private StubBackend() {
    }

    /** Makes the keystore (also the tests' trust store) if missing and starts the backend unless it is already up. */
    public static synchronized void start() {
        try {
            if (!KEYSTORE.isFile()) {
                StringBuilder san = new StringBuilder("SAN=");
                for (String host : HOSTS) {
                    san.append("dns:").append(host).append(",");
                }
                san.append("ip:127.0.0.1");
                KEYSTORE.getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(tool("keytool"), "-genkeypair", "-keyalg", "RSA", "-alias", "stub",
                        "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=stub",
                        "-validity", "3650", "-ext", san.toString(), "-keystore", KEYSTORE.getPath())
                        .directory(BASE).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed for " + KEYSTORE);
                }
            }
            // The hosts file is read with interruptible I/O, which a Volley queue restarted while its
            // request resolves would break; resolved once here, the names stay cached (argLine's ttl).
            for (String host : HOSTS) {
                java.net.InetAddress.getByName(host);
            }
            if (listening()) {
                return;
            }
            final Process backend = new ProcessBuilder(tool("java"), "stubs/backend/Backend.java",
                    "target/stub-server.p12", "stubs/backend/data.json")
                    .directory(BASE).redirectErrorStream(true)
                    .redirectOutput(new File(BASE, "target/stub-backend.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    backend.destroy();
                }
            }));
            long end = System.currentTimeMillis() + 60000;
            while (!listening()) {
                if (!backend.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("stand-in backend did not start, see target/stub-backend.log");
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The requests the backend logged whose path starts with pathPrefix, oldest first, each as
     * "METHOD /path name=value&..." (query pairs, then form pairs, values decoded).
     */
    public static List<String> requests(String pathPrefix) {
        List<String> lines = new ArrayList<String>();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(KEYSTORE);
            try {
                store.load(in, "changeit".toCharArray());
            } finally {
                in.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1/__log").openConnection();
            connection.setSSLSocketFactory(ssl.getSocketFactory());
            InputStream body = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = body.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body.close();
            for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.split(" ", 3);
                if (parts.length > 1 && parts[1].startsWith(pathPrefix)) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the stand-in backend's log", e);
        }
        return lines;
    }

    /** Idles the main looper until cond holds (replies arrive on background threads); false after 15 s. */
    public static boolean idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static boolean listening() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String tool(String name) {
        return new File(new File(System.getProperty("java.home"), "bin"), name).getPath();
    }
}
