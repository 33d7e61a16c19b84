// Stand-in for the WellaVio backend, which can't be reached from here: a small server that answers
// GET /resolve?number=... from experiences.txt beside it, comparing the number's digits only.
// Run: java stubs/BackendServer.java [port]   (default 8080, on 127.0.0.1)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {
    public static void main(String[] args) throws Exception {
        // Each line of the data file: the number's digits, a space, then the experience's JSON.
        Map<String, String> experiences = new HashMap<>();
        Path data = Path.of("stubs/experiences.txt");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            int space = line.indexOf(' ');
            if (space > 0) experiences.put(line.substring(0, space), line.substring(space + 1).trim());
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/resolve", exchange -> {
            String number = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("number=")) number = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
            String body = experiences.getOrDefault(number.replaceAll("\\D", ""), "{\"enabled\": false}");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + " with " + experiences.size() + " numbers");
    }
}
