/*
 * Wraps ClickHouse calls so that each one is timed in a shared timer, and each one that throws an
 * unchecked exception also bumps an error counter.
 */
package zalrivio.clickstor.monitoring;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ClickHouseQueryMetrics {

    private final Timer duration;
    private final Counter errors;

    public ClickHouseQueryMetrics(MeterRegistry registry) {
        this.duration = registry.timer("clickstor.clickhouse.query.duration");
        this.errors = registry.counter("clickstor.clickhouse.errors");
    }

    public <T> T record(Supplier<T> query) {
        try {
            return duration.record(query);
        } catch (RuntimeException ex) {
            // The exception is rethrown unchanged after counting, so callers still handle it.
            errors.increment();
            throw ex;
        }
    }
}
