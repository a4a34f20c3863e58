// Stand-in for the plug-in's update server at client.paysvc.example, which can't be had here.
// Usage: java stubs/UpdateServer.java KEYSTORE DIR
// HTTPS on 127.0.0.1:443 with the PKCS12 KEYSTORE (password changeit). Of the files in DIR named
// bestpayplugin-VERSION.apk it offers the newest to a POST of method=clientupdateAndApplist to
// /MEPF_INF2/httppost/, and sends any of them to a GET of its name. DIR is read on each request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final Pattern PACKAGE = Pattern.compile("bestpayplugin-([0-9A-Za-z._-]+)\\.apk");
    static File dir;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        dir = new File(args[1]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", UpdateServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/MEPF_INF2/httppost/")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = "{\"ERRORCODE\":\"000001\"}";
            File newest = Arrays.asList(form.split("&")).contains("method=clientupdateAndApplist") ? newest() : null;
            if (newest != null) {
                reply = "{\"ERRORCODE\":\"000000\",\"VERSION\":\"" + version(newest.getName())
                        + "\",\"URL\":\"https://client.paysvc.example/" + newest.getName()
                        + "\",\"ISOPTIONAL\":\"1\",\"FORCEUPGRADE\":\"0\"}";
            }
            send(exchange, 200, ("returns:" + reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.substring(1);
        File file = new File(dir, name);
        if ("GET".equals(exchange.getRequestMethod()) && PACKAGE.matcher(name).matches() && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    static File newest() {
        File[] files = dir.listFiles((d, name) -> PACKAGE.matcher(name).matches());
        return files == null ? null : Arrays.stream(files)
                .max(Comparator.comparing(f -> version(f.getName()), UpdateServer::compareVersions)).orElse(null);
    }

    static String version(String name) {
        Matcher matcher = PACKAGE.matcher(name);
        matcher.matches();
        return matcher.group(1);
    }

    // Compares dotted versions part by part, numbers by value, so that 1.10 is newer than 1.9.
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
