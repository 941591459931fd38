package zalrivio.clickstor.monitoring;

import io.micrometer.observation.ObservationRegistry;

import jakarta.servlet.DispatcherType;

import org.springframework.boot.actuate.autoconfigure.web.ManagementContextConfiguration;
import org.springframework.boot.actuate.autoconfigure.web.ManagementContextType;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.web.filter.ServerHttpObservationFilter;

/**
 * Records the separate management server's requests in http.server.requests, where HttpMetrics
 * tags them "management". Component scanning also finds this class in the main context, where its
 * filter, built and ordered alike, takes the place of the auto-configured one.
 */
@ManagementContextConfiguration(value = ManagementContextType.CHILD, proxyBeanMethods = false)
public class ManagementHttpMetricsConfiguration {

    // Ordered before the security filter, so rejected requests are recorded too.
    @Bean
    FilterRegistrationBean<ServerHttpObservationFilter> httpObservationFilter(ObservationRegistry registry,
                                                                              HttpMetrics convention) {
        var registration = new FilterRegistrationBean<>(new ServerHttpObservationFilter(registry, convention));
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ASYNC);
        return registration;
    }
}
