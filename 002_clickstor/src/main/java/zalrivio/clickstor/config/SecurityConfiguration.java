/*
 * Builds two security filter chains. The management chain is ordered first and covers requests
 * HttpMetrics classifies as management. It requires a separate management port, rate-limits
 * through one shared bucket placed before key authentication, and lets only GET liveness through
 * without an ADMIN key. The main chain takes everything else: when authentication is enabled, it
 * authenticates API keys and then rate-limits /api/v1 requests per key after authorization. In
 * production, every request except an error dispatch must be authenticated; elsewhere, only API
 * paths need a key. With authentication disabled, every request is permitted.
 */
package zalrivio.clickstor.config;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.TimeMeter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.DispatcherType;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.web.server.ManagementPortType;
import org.springframework.boot.actuate.endpoint.EndpointId;
import org.springframework.boot.actuate.endpoint.web.PathMappedEndpoints;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletPath;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerExceptionResolver;

import zalrivio.clickstor.api.ApiPaths;
import zalrivio.clickstor.monitoring.HttpMetrics;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({ApiSecurityProperties.class, ApiRateLimitProperties.class})
public class SecurityConfiguration {
    @Bean
    TimeMeter rateLimitClock() {
        // Exposed as a bean so both chains draw their buckets from the same monotonic nanosecond
        // clock.
        return TimeMeter.SYSTEM_NANOTIME;
    }

    // Order 1 makes this chain be tried before the unordered main chain, so management requests
    // are claimed here first.
    @Bean
    @Order(1)
    SecurityFilterChain managementSecurity(HttpSecurity http, ApiSecurityProperties settings, TimeMeter clock,
                                           @Value("${clickstor.management.rate-limit-per-minute:120}") int limit,
                                           Environment environment, PathMappedEndpoints endpoints,
                                           MeterRegistry registry,
                                           @Qualifier("handlerExceptionResolver") HandlerExceptionResolver errors) throws Exception {
        // SAME means the management endpoints share the application's server port, which this
        // configuration refuses at startup.
        if (ManagementPortType.get(environment) == ManagementPortType.SAME) {
            throw new IllegalArgumentException("Management endpoints require a separate management.server.port");
        }

        if (limit < 1) throw new IllegalArgumentException("clickstor.management.rate-limit-per-minute must be positive");
        // One bucket is shared by all management requests whatever the key; for example, the
        // default of 120 allows 120 requests per minute in total.
        var bucket = ApiRateLimitFilter.bucket(limit, clock);
        var rejected = registry.counter("clickstor.rate.limit.rejected", "listener", "management");
        // The liveness path is built from the health endpoint's mapped path, so a custom endpoint
        // base path is followed; only GET is matched.
        var liveness = PathPatternRequestMatcher.withDefaults()
                .matcher(HttpMethod.GET, endpoints.getPath(EndpointId.of("health")) + "/liveness");

        configureApiKeySecurity(http, settings, errors);
        // The rate limiter sits before key authentication, so unauthenticated requests are also
        // counted, and rejected ones are not hashed.
        return http.securityMatcher(HttpMetrics::isManagementRequest)
                .addFilterBefore(new ApiRateLimitFilter(AnyRequestMatcher.INSTANCE, () -> bucket,
                        errors, rejected, "Management rate limit exceeded."), ApiKeyAuthenticationFilter.class)
                .exceptionHandling(exceptions -> exceptions.accessDeniedHandler((request, response, failure) ->
                        errors.resolveException(request, response, null,
                                new ResponseStatusException(HttpStatus.FORBIDDEN, "An ADMIN key is required."))))
                .authorizeHttpRequests(requests -> requests.requestMatchers(liveness).permitAll()
                        .anyRequest().hasRole("ADMIN"))
                .build();
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, ApiSecurityProperties settings,
                                            ApiRateLimitProperties limits, TimeMeter clock,
                                            DispatcherServletPath servletPath, MeterRegistry registry,
                                            Environment environment,
                                            @Qualifier("handlerExceptionResolver") HandlerExceptionResolver errors) throws Exception {
        boolean production = environment.matchesProfiles("production");
        // Production validation runs before any chain wiring, so invalid key settings fail
        // startup.
        if (production) settings.validateForProduction();

        if (settings.enabled()) {
            var api = PathPatternRequestMatcher.withDefaults().matcher(servletPath.getRelativePath(ApiPaths.V1_ALL));
            // Per-key buckets are built once here; keys without a hash get no bucket.
            Supplier<Bucket> buckets = ApiRateLimitFilter.perKeyBuckets(settings.apiKeys(), limits.rateLimitPerMinute(), clock);
            var rejected = registry.counter("clickstor.rate.limit.rejected", "listener", "rest");

            configureApiKeySecurity(http, settings, errors);
            // Placed after AuthorizationFilter, so only requests that passed authorization reach
            // the limiter, and the principal name is set for choosing the key's bucket.
            http.addFilterAfter(new ApiRateLimitFilter(api, buckets, errors, rejected, "API rate limit exceeded."),
                    AuthorizationFilter.class)
                    .authorizeHttpRequests(requests -> {
                        // ERROR dispatches are permitted so that the error forward for a rejected
                        // request can render its response; outside production, non-API paths stay
                        // open.
                        if (production) requests.dispatcherTypeMatchers(DispatcherType.ERROR).permitAll().anyRequest().authenticated();
                        else requests.requestMatchers(api).authenticated().anyRequest().permitAll();
                    });
        } else {
            // With authentication disabled, neither the key filter nor the API rate limiter is
            // installed.
            stateless(http).authorizeHttpRequests(requests -> requests.anyRequest().permitAll());
        }

        return http.build();
    }

    // No HTTP session is created, so every request must carry its own key, and CSRF protection is
    // switched off for these chains.
    private static HttpSecurity stateless(HttpSecurity http) throws Exception {
        return http.csrf(csrf -> csrf.disable())
                .sessionManagement(sessions -> sessions.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
    }

    private static void configureApiKeySecurity(HttpSecurity http, ApiSecurityProperties settings,
                                                HandlerExceptionResolver errors) throws Exception {
        // The key filter runs before the anonymous filter, so a matched key is set before Spring
        // falls back to an anonymous principal.
        stateless(http)
                .addFilterBefore(new ApiKeyAuthenticationFilter(settings), AnonymousAuthenticationFilter.class)
                .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint((request, response, failure) -> {
                    // The WWW-Authenticate header is set before resolving, because the resolver
                    // then writes the 401 response body.
                    response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "ApiKey realm=\"ClickStor\"");
                    errors.resolveException(request, response, null,
                            new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                                    "A valid X-API-Key header is required."));
                }));
    }
}
