package zalrivio.clickstor;

import static org.assertj.core.api.Assertions.assertThat;
import static zalrivio.clickstor.ClickStorApiTests.get;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalManagementPort;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import zalrivio.clickstor.history.HistoryRepository;
import zalrivio.clickstor.history.HistoryService;
import zalrivio.clickstor.history.HistorySettings;

/** Authentication off, batched numeric reads, diagnostics and tight limits. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "clickstor.security.enabled=false", "clickstor.history.batch-numeric-enabled=true",
        "clickstor.diagnostics.history-performance-enabled=true", "clickstor.limits.max-string-points=1",
        "clickstor.limits.max-concurrent-queries=1", "clickstor.limits.max-queued-queries=0",
        "clickstor.limits.query-timeout-seconds=1", "clickstor.management.rate-limit-per-minute=2"})
@ExtendWith(OutputCaptureExtension.class)
class HistoryLimitsTests {
    @LocalServerPort
    int port;
    @LocalManagementPort
    int managementPort;

    @DynamicPropertySource
    static void clickHouse(DynamicPropertyRegistry registry) {
        ClickHouseStandIn.register(registry);
    }

    @Test
    void batchedReadGivesTheSeriesOfSingleReads(@Autowired HistoryService batched, @Autowired HistoryRepository repository) {
        var single = new HistoryService(repository, new HistorySettings(50, 5000, 5000, false));
        for (int maxPoints : new int[] {4, 100}) {
            assertThat(batched.history("3,4,6", "2026-01-01T00:05:30Z", "2026-01-01T00:30:30Z", maxPoints, true))
                    .isEqualTo(single.history("3,4,6", "2026-01-01T00:05:30Z", "2026-01-01T00:30:30Z", maxPoints, true));
        }
    }

    @Test
    void openWithoutKeysAndLogsPerformance(CapturedOutput output) throws Exception {
        var response = get(port, "/api/v1/history?tags=1,5&from=2026-01-01T00:00:00Z&to=2026-01-01T00:10:00Z&maxPoints=4");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(output).contains("history.perf status=200 tagCount=2 rangeSeconds=600.0 maxPoints=4", "sqlQueryCount=3");
        assertThat(get(port, "/api/v1/history?tags=2&from=2026-01-01T00:00:00Z&to=2026-01-01T00:30:00Z&maxPoints=4").statusCode())
                .isEqualTo(422);
    }

    @Test
    void timeoutGives504AndAFullLimiter503() throws Exception {
        CompletableFuture<HttpResponse<String>> slow = CompletableFuture.supplyAsync(() -> {
            try {
                return get(port, "/api/v1/history?tags=7&from=2026-01-01T00:00:00Z&to=2026-01-01T02:00:00Z&maxPoints=10");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(300);
        assertThat(get(port, "/api/v1/history?tags=1&from=2026-01-01T00:00:00Z&to=2026-01-01T00:10:00Z&maxPoints=4").statusCode())
                .isEqualTo(503);
        var timedOut = slow.get();
        assertThat(timedOut.statusCode()).isEqualTo(504);
        assertThat(timedOut.body()).contains("\"detail\":\"The query timed out.\"").doesNotContain("TIMEOUT_EXCEEDED");
    }

    @Test
    void managementSharesOneBucket() throws Exception {
        assertThat(get(managementPort, "/actuator/health/liveness").statusCode()).isEqualTo(200);
        assertThat(get(managementPort, "/actuator/health/liveness").statusCode()).isEqualTo(200);
        var rejected = get(managementPort, "/actuator/health/liveness");
        assertThat(rejected.statusCode()).isEqualTo(429);
        assertThat(rejected.body()).contains("Management rate limit exceeded.");
    }
}
