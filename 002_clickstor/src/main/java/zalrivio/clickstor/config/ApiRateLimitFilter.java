/*
 * Applies token-bucket rate limiting to the requests its matcher accepts, taking one token per
 * request. When no token is left, it answers 429 through the MVC exception resolver. A supplier
 * chooses the bucket for each request: either one shared bucket, or a per-key lookup by the
 * authenticated principal name, which needs authentication to have set the context first. Each
 * rejection increments a Micrometer counter.
 */
package zalrivio.clickstor.config;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.TimeMeter;
import io.micrometer.core.instrument.Counter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerExceptionResolver;

final class ApiRateLimitFilter extends OncePerRequestFilter {
    private final RequestMatcher api;
    private final Supplier<Bucket> bucket;
    private final HandlerExceptionResolver errors;
    private final Counter rejected;
    private final String reason;

    ApiRateLimitFilter(RequestMatcher api, Supplier<Bucket> bucket, HandlerExceptionResolver errors,
            Counter rejected, String reason) {
        this.api = api;
        this.bucket = bucket;
        this.errors = errors;
        this.rejected = rejected;
        this.reason = reason;
    }

    static Supplier<Bucket> perKeyBuckets(List<ApiSecurityProperties.Key> keys, int defaultLimit, TimeMeter clock) {
        HashMap<String, Bucket> configured = new HashMap<>();
        for (ApiSecurityProperties.Key key : keys) {
            if (!key.hasHash()) continue;

            // A key without its own limit uses the default; for example, a default of 60 gives a
            // capacity of 60 refilled at 60 per minute.
            int limit = key.rateLimitPerMinute() == null ? defaultLimit : key.rateLimitPerMinute();
            configured.put(key.id(), bucket(limit, clock));
        }
        Map<String, Bucket> buckets = Map.copyOf(configured);
        // The map is immutable after construction, and the lookup uses the current principal name,
        // which is the key id set by the authentication filter.
        return () -> buckets.get(SecurityContextHolder.getContext().getAuthentication().getName());
    }

    static Bucket bucket(int limit, TimeMeter clock) {
        // Capacity caps bursts at the limit, and greedy refill adds tokens steadily across the
        // minute rather than all at once; for example, a limit of 120 returns one token every half
        // second.
        return Bucket.builder()
                .withCustomTimePrecision(clock)
                .addLimit(bandwidth -> bandwidth.capacity(limit)
                        .refillGreedy(limit, Duration.ofMinutes(1)))
                .build();
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        return !api.matches(request);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (bucket.get().tryConsume(1)) {
            chain.doFilter(request, response);
            return;
        }

        rejected.increment();
        // Resolving the exception through the MVC handlers, such as ApiExceptionHandler, renders
        // the same problem JSON that controller errors produce.
        errors.resolveException(request, response, null,
                new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, reason));
    }
}
