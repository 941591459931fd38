package zalrivio.clickstor;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalManagementPort;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The service as it runs, with the keys of src/test/resources/config/application.yml. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClickStorApiTests {
    static final String READ = "test-read-key", ADMIN = "test-admin-key";

    @LocalServerPort
    int port;
    @LocalManagementPort
    int managementPort;

    @DynamicPropertySource
    static void clickHouse(DynamicPropertyRegistry registry) {
        ClickHouseStandIn.register(registry);
    }

    static HttpResponse<String> get(int port, String path, String... keys) throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        for (String key : keys) request.header("X-API-Key", key);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> api(String path, String... keys) throws IOException, InterruptedException {
        return get(port, path, keys);
    }

    @Test
    void metadataAnswersFromClickHouse() throws Exception {
        assertThat(api("/api/v1/archives", READ).body()).contains("{\"id\":1,\"name\":\"plant\",\"descr\":\"Plant sensors\"}")
                .contains("\"name\":\"counters\"");
        var tags = api("/api/v1/tags?name=boiler%5C.&archiveName=plant", READ);
        assertThat(tags.body()).isEqualTo("{\"archives\":[{\"id\":1,\"name\":\"plant\",\"descr\":\"Plant sensors\"}],\"tags\":["
                + "{\"id\":1,\"type\":\"float64\",\"name\":\"boiler.temp\",\"descr\":\"Boiler temperature\",\"eu\":\"degC\",\"archive\":1},"
                + "{\"id\":5,\"type\":\"float32\",\"name\":\"boiler.pressure\",\"descr\":\"Boiler pressure\",\"eu\":\"bar\",\"archive\":1}]}");
        assertThat(api("/api/v1/tags/6", READ).body()).contains("\"name\":\"meter.total\",\"descr\":\"Meter total\",\"eu\":\"Wh\",\"archive\":3");
        assertThat(api("/api/v1/tags?descr=%28", READ).statusCode()).isEqualTo(400);
        assertThat(api("/api/v1/tags/99", READ).statusCode()).isEqualTo(404);
    }

    @Test
    void historyDownsamplesToMinAndMaxPerBucketWithBoundaries() throws Exception {
        // 25 points lie strictly between from and to; maxPoints 6 gives 3 buckets of min and max.
        var body = api("/api/v1/history?tags=3&from=2026-01-01T00:05:30Z&to=2026-01-01T00:30:30Z&maxPoints=6", READ).body();
        assertThat(body).isEqualTo("{\"range\":{\"from\":\"2026-01-01T00:05:30Z\",\"to\":\"2026-01-01T00:30:30Z\"},\"series\":[{\"tag\":3,\"points\":["
                + "[1767225930000,5],[1767225960000,6],[1767226380000,13],[1767226440000,14],"
                + "[1767226920000,22],[1767226980000,23],[1767227400000,30],[1767227430000,30]]}]}");
        assertThat(api("/api/v1/history?tags=4&from=2026-01-01T00:05:30Z&to=2026-01-01T00:07:00Z&maxPoints=6&quality=true", READ).body())
                .contains("\"points\":[[1767225930000,true,192],[1767225960000,false,192],[1767226020000,true,192]]");
    }

    @Test
    void historyOfStringAndWideNumericTags() throws Exception {
        assertThat(api("/api/v1/history?tags=2,6&from=2026-01-01T00:00:00Z&to=2026-01-01T00:15:00Z&maxPoints=2", READ).body())
                .contains("{\"tag\":2,\"points\":[[1767226200000,\"starting\"],[1767226500000,\"starting\"]]}")
                .contains("[1767225600000,\"9007199254740993\"]");
    }

    @Test
    void historyRejectsBadRequests() throws Exception {
        for (String query : new String[] {"tags=1,x&maxPoints=10", "tags=1,99&maxPoints=10", "tags=1&maxPoints=1", "tags=1&maxPoints=5001",
                "tags=1&maxPoints=10&from=yesterday"}) {
            var response = api("/api/v1/history?to=2026-01-01T01:00:00Z&" + query + "&from=2026-01-01T00:00:00Z", READ);
            assertThat(response.statusCode()).as(query).isEqualTo(400);
        }
    }

    @Test
    void apiNeedsOneValidKey() throws Exception {
        for (String[] keys : new String[][] {{}, {"wrong"}, {" "}, {READ, READ}}) {
            var response = api("/api/v1/archives", keys);
            assertThat(response.statusCode()).isEqualTo(401);
            assertThat(response.headers().firstValue("WWW-Authenticate")).contains("ApiKey realm=\"ClickStor\"");
            assertThat(response.headers().firstValue("Content-Type")).contains("application/problem+json");
        }
    }

    @Test
    void eachKeySpendsItsOwnBudget(@Value("${local.management.port}") int management) throws Exception {
        for (String key : new String[] {"test-limited-key", "test-budget-key"}) {
            int limit = key.equals("test-limited-key") ? 2 : 3;
            for (int i = 0; i < limit; i++) assertThat(api("/api/v1/archives", key).statusCode()).isEqualTo(200);
            var rejected = api("/api/v1/archives", key);
            assertThat(rejected.statusCode()).isEqualTo(429);
            assertThat(rejected.body()).contains("API rate limit exceeded.");
        }
        assertThat(api("/api/v1/archives", READ).statusCode()).isEqualTo(200);
        assertThat(get(management, "/actuator/metrics/clickstor.rate.limit.rejected?tag=listener:rest", ADMIN).body())
                .contains("\"value\":2.0");
    }

    @Test
    void managementPortNeedsAnAdminKeyButForLiveness() throws Exception {
        assertThat(get(managementPort, "/actuator/health/liveness").statusCode()).isEqualTo(200);
        assertThat(get(managementPort, "/actuator/health").statusCode()).isEqualTo(401);
        var forbidden = get(managementPort, "/actuator/health", READ);
        assertThat(forbidden.statusCode()).isEqualTo(403);
        assertThat(forbidden.body()).contains("An ADMIN key is required.");
        assertThat(get(managementPort, "/actuator/health", ADMIN).body()).contains("\"clickHouse\":{\"status\":\"UP\"}");
        api("/api/v1/archives", READ);
        assertThat(get(managementPort, "/actuator/metrics/http.server.requests?tag=listener:rest", ADMIN).statusCode()).isEqualTo(200);
        assertThat(get(managementPort, "/actuator/metrics/http.server.requests?tag=listener:management", ADMIN).body())
                .containsPattern("\"COUNT\",\"value\":[1-9]");
        assertThat(get(managementPort, "/actuator/metrics", ADMIN).body()).contains("clickstor.clickhouse.query.duration", "clickstor.clickhouse.errors",
                "clickstor.history.active", "clickstor.rate.limit.rejected");
    }
}
