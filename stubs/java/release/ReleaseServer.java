/*
 * Stand-in for the release host that ReleaseCheck asks: a small HTTPS server on this machine with a
 * self-signed certificate for localhost, made at start with the JDK's keytool. It serves the API's
 * latest release as JSON (tag_name, draft, prerelease, as given at start) and the latest-release
 * page as a redirect to .../releases/tag/<tag>. The certificate also goes into trust.p12 in the
 * given folder, which the app's JVM is told to trust (javax.net.ssl.trustStore).
 *
 * java release.ReleaseServer <port> <folder> <tag> [draft] [prerelease]
 */
package release;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    private static final String REPOSITORY = "/sample-dev/noise-meter";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        List<String> flags = Arrays.asList(args).subList(3, args.length);
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], flags.contains("draft"), flags.contains("prerelease"));
        System.out.println("release server on https://localhost:" + args[0] + "/ serving " + args[2]);
    }

    public static HttpsServer start(int port, File folder, String tag, boolean draft, boolean prerelease) throws Exception {
        folder.mkdirs();
        File keys = new File(folder, "server.p12"), cert = new File(folder, "server.cer"), trust = new File(folder, "trust.p12");
        if (!trust.isFile()) {
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", "changeit");
            keytool("-exportcert", "-alias", "localhost", "-keystore", keys.getPath(), "-storepass", "changeit",
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) { store.load(input, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // The JSON holds only tag_name, draft and prerelease, and a draft or prerelease tag is
        // still served as the latest release, which the public releases API this imitates never
        // does.
        String json = "{\"tag_name\":\"" + tag + "\",\"draft\":" + draft + ",\"prerelease\":" + prerelease + "}";
        server.createContext("/repos" + REPOSITORY + "/releases/latest", exchange -> answer(exchange, 200, json));
        server.createContext(REPOSITORY + "/releases/latest", exchange -> {
            exchange.getResponseHeaders().set("Location", REPOSITORY + "/releases/tag/" + tag);
            answer(exchange, 302, "");
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { if (!head) output.write(bytes); }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
    }
}
