package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server, a server that can't be had here: a small HTTPS server on this
 * machine (127.0.0.1, port 443, so it runs as root) that answers NewVersionUpdateControl as its
 * code expects. A POST to getfile.php?SoftwareItemID=N answers 302 with an absolute Location for
 * the file it was given for item N; a GET of that Location answers the file with its
 * Content-Length. Into its folder it writes update-server.p12, its key and the program's trust
 * store (password changeit, made once by the JDK's keytool), and hosts, which maps the update
 * host to 127.0.0.1 for -Djdk.net.hosts.file.
 *
 * Usage: java -cp target/evrivex.jar standin.UpdateServer FOLDER ITEM_ID=FILE...
 */
public class UpdateServer {

    public static final String HOST = "www.supermicro.com";
    public static final String PASSWORD = "changeit";

    /**
     * Serves the files of the map as they are when asked, so a caller may change it.
     */
    public static HttpsServer start(File folder, Map<Integer, File> files) throws Exception {
        File keyStoreFile = new File(folder, "update-server.p12");
        if (!keyStoreFile.exists()) {
            folder.mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "update-server", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-validity", "3650", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStoreFile);
            }
        }
        Files.writeString(new File(folder, "hosts").toPath(), "127.0.0.1 " + HOST + "\n");

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keyStoreFile, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/support/resources/getfile.php", (exchange) -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String itemId = query.matches("SoftwareItemID=\\d+(&.*)?") ? query.split("[=&]")[1] : null;
            File file = itemId != null ? files.get(Integer.valueOf(itemId)) : null;
            if (file != null) {
                exchange.getResponseHeaders().set("Location", "https://" + HOST + "/files/" + itemId + "/" + file.getName());
            }
            answer(exchange, file != null ? 302 : 404, null);
        });
        server.createContext("/files/", (exchange) -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            File file = path.length == 4 && path[2].matches("\\d+") ? files.get(Integer.valueOf(path[2])) : null;
            answer(exchange, file != null && file.getName().equals(path[3]) && file.isFile() ? 200 : 404, file);
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, File file) throws IOException {
        try {
            exchange.sendResponseHeaders(status, status == 200 ? file.length() : -1);
            if (status == 200) {
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -cp target/evrivex.jar standin.UpdateServer FOLDER ITEM_ID=FILE...");
            System.exit(1);
        }
        Map<Integer, File> files = new ConcurrentHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] item = args[i].split("=", 2);
            files.put(Integer.valueOf(item[0]), new File(item[1]));
        }
        start(new File(args[0]), files);
        System.out.println("Serving " + files + " at https://" + HOST + "/ (127.0.0.1:443); stop with Ctrl+C");
    }
}
