// Stand-in for the app's own server, which can't be had here: on localhost, at the port that
// R.string.config names, it serves the files of a folder for GET (the config, its icons and ad) and
// answers a form POST (the push-token registration) by printing its fields.
// Run: java stubs/backend/Backend.java [folder], the folder being stubs/backend/site by default.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Backend {
    static final int PORT = 8765;

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args.length > 0 ? args[0] : "stubs/backend/site").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("POST " + path);
                for (String field : form.split("&")) {
                    String[] pair = field.split("=", 2);
                    System.out.println("  " + decode(pair[0]) + " = " + (pair.length > 1 ? decode(pair[1]) : ""));
                }
            } else {
                Path file = root.resolve(path.substring(1)).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    code = 404;
                }
                System.out.println("GET " + path + " " + code);
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + root + " on http://localhost:" + PORT);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
