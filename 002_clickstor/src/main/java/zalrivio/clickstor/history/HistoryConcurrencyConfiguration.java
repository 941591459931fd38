/*
 * Registers the history concurrency limiter as a Spring MVC interceptor limited to
 * ApiPaths.HISTORY. The limits come from clickstor.limits properties, with defaults of 10 running
 * requests, 50 queued requests and a 30-second queue wait.
 */
package zalrivio.clickstor.history;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.handler.MappedInterceptor;

import zalrivio.clickstor.api.ApiPaths;

@Configuration(proxyBeanMethods = false)
class HistoryConcurrencyConfiguration {
    /**
     * Bad property values stop startup, because the limiter constructor throws
     * IllegalArgumentException and the bean cannot be created.
     */
    @Bean
    MappedInterceptor historyConcurrencyInterceptor(
            @Value("${clickstor.limits.max-concurrent-queries:10}") int maximumConcurrent,
            @Value("${clickstor.limits.max-queued-queries:50}") int maximumQueued,
            @Value("${clickstor.limits.queue-timeout-seconds:30}") int timeoutSeconds, MeterRegistry meterRegistry) {
        return new MappedInterceptor(
                new String[] { ApiPaths.HISTORY },
                new HistoryConcurrencyLimiter(maximumConcurrent, maximumQueued, timeoutSeconds, meterRegistry));
    }
}
