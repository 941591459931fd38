/*
 * Reports ClickHouse availability to the actuator health endpoint by running SELECT 1 and
 * expecting exactly one row holding 1. Each probe goes through the shared query metrics, so it is
 * timed and any failure is counted as an error before health() reports DOWN.
 */
package zalrivio.clickstor.monitoring;

import com.clickhouse.client.api.Client;
import com.clickhouse.client.api.query.GenericRecord;
import com.clickhouse.client.api.query.QuerySettings;

import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

@Component
public class ClickHouseHealthIndicator implements HealthIndicator {

    private static final int TIMEOUT_SECONDS = 2;

    private final Client client;
    private final ClickHouseQueryMetrics metrics;

    public ClickHouseHealthIndicator(Client client, ClickHouseQueryMetrics metrics) {
        this.client = client;
        this.metrics = metrics;
    }

    @Override
    public Health health() {
        try {
            return metrics.record(this::probe);
        } catch (RuntimeException ex) {
            return Health.down().build();
        }
    }

    private Health probe() {
        QuerySettings settings = new QuerySettings().setMaxExecutionTime(TIMEOUT_SECONDS);
        settings.setNetworkTimeout(TIMEOUT_SECONDS, ChronoUnit.SECONDS);
        FutureTask<List<GenericRecord>> query =
                new FutureTask<>(() -> client.queryAll("SELECT 1", settings));
        // A separate virtual thread lets get() give up after the timeout even if the client call
        // itself blocks.
        Thread.startVirtualThread(query);
        try {
            List<GenericRecord> rows = query.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (rows.size() != 1 || rows.getFirst().getInteger("1") != 1) {
                throw new IllegalStateException("Unexpected ClickHouse probe result");
            }
            return Health.up().build();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        } catch (ExecutionException | TimeoutException ex) {
            // Wrapped as unchecked so the metrics wrapper counts the failure and health() maps it
            // to DOWN.
            throw new IllegalStateException(ex);
        } finally {
            // Runs on every exit path: after a timeout it interrupts the still-running query, and
            // after completion it has no effect.
            query.cancel(true);
        }
    }
}
