package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import tr.com.ralnolia.app.NativeRustBridge;

/**
 * Stand-in for the app's native Rust core (the library ralnolia_clientand), which can't be had
 * here: a Robolectric shadow of the native methods of NativeRustBridge that the app calls. The
 * vault and the chat client are not rebuilt. A start checks its input and opens the local bridge:
 * a plain page naming the device, served on 127.0.0.1 at the port of the system property
 * ralnolia.bridge.port (0, the default, takes any free one).
 */
@Implements(NativeRustBridge.class)
public class NativeCoreShadow {
    static String packagePath = "";
    private static HttpServer server;

    @Implementation
    protected static void nativeSetPackagePath(String path) {
        packagePath = path;
    }

    @Implementation
    protected static synchronized String nativeStartClient(String filesDir, String deviceName, byte[] vaultKey, String clientConfig) {
        if (vaultKey == null || vaultKey.length != 32) {
            return failure("vault key is " + (vaultKey == null ? 0 : vaultKey.length) + " bytes, not 32");
        }
        if (!new File(filesDir).isDirectory()) {
            return failure("not a directory: " + filesDir);
        }
        nativeStopClient();
        byte[] page = ("<!doctype html><title>Ralnolia</title><p>" + deviceName + "</p>").getBytes(StandardCharsets.UTF_8);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("ralnolia.bridge.port", 0)), 0);
        } catch (IOException e) {
            return failure("local bridge: " + e.getMessage());
        }
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        return "{\"ok\":true,\"url\":" + JSONObject.quote("http://127.0.0.1:" + server.getAddress().getPort() + "/") + "}";
    }

    @Resetter
    @Implementation
    protected static synchronized void nativeStopClient() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String failure(String error) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(error) + "}";
    }
}
