package velroren.fantasiachat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The local Firebase server of stubs/firebase-server, started once per JVM for tests and the
 * start, and its REST API, through which a test acts as another client.
 */
final class LocalServer {

    static final String URL = System.getProperty("velroren.fantasiachat.firebaseUrl");

    private LocalServer() {
    }

    static synchronized void start() throws Exception {
        int port = new URL(URL).getPort();
        if (listening(port)) {
            return;
        }
        final Process server = new ProcessBuilder("node", "node_modules/firebase-server/bin/firebase-server.js",
                "-e", "-a", "127.0.0.1", "-p", "" + port, "-n", "localhost:" + port)
                .directory(new File(System.getProperty("velroren.fantasiachat.serverDir")))
                .redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "firebase-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(port); i++) {
            Thread.sleep(100);
        }
        assertTrue("firebase-server listens on " + port, listening(port));
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends method (GET, PUT, DELETE) to path + ".json" and returns the answer's body. */
    static String rest(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path + ".json").openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("condition met in time", condition.call());
    }

}
