/*
 * Runs only when clickstor.diagnostics.history-performance-enabled is true. It wraps GET requests
 * to the history path in a HistoryPerformance record, so repository queries on the same thread are
 * timed, and writes the summary once the chain returns or throws. The order just after highest
 * precedence puts this filter outside nearly all other filters.
 */
package zalrivio.clickstor.history;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletPath;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import zalrivio.clickstor.api.ApiPaths;

@Component
@ConditionalOnProperty(name = "clickstor.diagnostics.history-performance-enabled", havingValue = "true")
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
final class HistoryPerformanceFilter extends OncePerRequestFilter {
    private final PathPatternRequestMatcher history;

    HistoryPerformanceFilter(DispatcherServletPath dispatcherServlet) {
        // Adds the dispatcher servlet's path in front of the history path, so the match still
        // works when the servlet is not mapped at the root.
        this.history = PathPatternRequestMatcher.withDefaults()
                .matcher(HttpMethod.GET, dispatcherServlet.getRelativePath(ApiPaths.HISTORY));
    }

    @Override protected boolean shouldNotFilter(HttpServletRequest request) {
        return !history.matches(request);
    }

    @Override protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        var performance = HistoryPerformance.begin();
        // The status stays null when the chain throws, and finish then logs a null status with
        // zero points.
        Integer status = null;
        try {
            chain.doFilter(request, response);
            status = response.getStatus();
        } finally {
            performance.finish(status);
        }
    }
}
