package zalrivio.clickstor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.test.context.DynamicPropertyRegistry;

/** Starts the ClickHouse stand-in of stubs/clickhouse once for all tests and loads the schema and test rows. */
public final class ClickHouseStandIn {
    public static final String URL = start();

    private ClickHouseStandIn() { }

    public static void register(DynamicPropertyRegistry registry) {
        registry.add("clickstor.clickhouse.url", () -> URL);
    }

    private static String start() {
        try (var socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            var process = new ProcessBuilder("node", "../stubs/clickhouse/server.js", Integer.toString(port),
                    Files.createTempDirectory("clickhouse").toString()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            var url = "http://127.0.0.1:" + port;
            for (int attempt = 0; ; attempt++) {
                try {
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/ping")).build(), HttpResponse.BodyHandlers.discarding());
                    break;
                } catch (IOException notYet) {
                    if (attempt == 300 || !process.isAlive()) throw new IllegalStateException("ClickHouse stand-in did not start", notYet);
                    Thread.sleep(100);
                }
            }
            load(url, Path.of("src/main/resources/schema.sql"));
            load(url, Path.of("src/test/resources/rows.sql"));
            return url;
        } catch (IOException | InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void load(String url, Path script) throws IOException, InterruptedException {
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofFile(script)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IllegalStateException(response.body());
    }
}
