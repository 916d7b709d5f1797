/* Stand-in for the gate server https://gate.app.example (it can't be had here). HTTPS on
 * 127.0.0.1:443 with the key of the key store that javax.net.ssl.trustStore names (the build makes
 * it for gate.app.example); the hosts file of jdk.net.hosts.file points the name here. It serves a
 * data folder:
 *   POST /api/v2/ads   {"data":{"content","duration"}} from ads.properties
 *   GET  /api/v2/app   {"app":{...}} from version.properties; fileMd5 is the MD5 of the asset zip
 *                      unless version.properties sets one
 *   GET  /files/web.zip  the asset zip, made from the folder web/ (index.html at its root)
 *   GET  /files/NAME     the file NAME of the data folder */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GateServer {

    public static HttpsServer start(File dataDir) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(dataDir, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, e.toString().getBytes("UTF-8"));
            }
        });
        server.start();
        System.out.println("gate: https://gate.app.example serving " + dataDir);
        return server;
    }

    private static void handle(File dataDir, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Gson gson = new Gson();
        if (path.equals("/api/v2/ads") && method.equals("POST")) {
            Properties ads = load(new File(dataDir, "ads.properties"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("content", ads.getProperty("content"));
            data.put("duration", Integer.parseInt(ads.getProperty("duration")));
            send(exchange, 200, gson.toJson(Map.of("data", data)).getBytes("UTF-8"));
        } else if (path.equals("/api/v2/app")) {
            Properties version = load(new File(dataDir, "version.properties"));
            Map<String, Object> app = new LinkedHashMap<>();
            for (String key : version.stringPropertyNames()) {
                String value = version.getProperty(key);
                app.put(key, key.startsWith("isForce") ? (Object) Boolean.valueOf(value) : value);
            }
            app.putIfAbsent("fileMd5", md5(assetZip(dataDir)));
            send(exchange, 200, gson.toJson(Map.of("app", app)).getBytes("UTF-8"));
        } else if (path.equals("/files/web.zip")) {
            send(exchange, 200, assetZip(dataDir));
        } else if (path.startsWith("/files/") && new File(dataDir, path.substring(7)).isFile()) {
            send(exchange, 200, Files.readAllBytes(new File(dataDir, path.substring(7)).toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** The same bytes for the same folder: entries sorted, with a fixed time. */
    static byte[] assetZip(File dataDir) throws IOException {
        File web = new File(dataDir, "web");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addTo(zip, web, "");
        }
        return bytes.toByteArray();
    }

    private static void addTo(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            ZipEntry entry = new ZipEntry(prefix + file.getName() + (file.isDirectory() ? "/" : ""));
            entry.setTime(0);
            zip.putNextEntry(entry);
            if (file.isDirectory()) {
                zip.closeEntry();
                addTo(zip, file, entry.getName());
            } else {
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
