/*
 * Adds a listener tag to the low-cardinality key values of Spring's server request observations,
 * so HTTP metrics separate requests served by the management server from those served by the main
 * application.
 */
package zalrivio.clickstor.monitoring;

import io.micrometer.common.KeyValues;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.actuate.endpoint.web.WebServerNamespace;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.http.server.observation.DefaultServerRequestObservationConvention;
import org.springframework.http.server.observation.ServerRequestObservationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Component
public class HttpMetrics extends DefaultServerRequestObservationConvention {

    /**
     * Decides by the server namespace of the application context bound to the request's servlet
     * context rather than by URL, so it works whichever paths the management server exposes.
     */
    public static boolean isManagementRequest(HttpServletRequest request) {
        // Retrieve the context for the current servlet application
        WebApplicationContext context = WebApplicationContextUtils
                .getWebApplicationContext(request.getServletContext());

        // Check if the context belongs to the management server
        return WebServerApplicationContext.hasServerNamespace(context, WebServerNamespace.MANAGEMENT.getValue());
    }

    @Override
    public KeyValues getLowCardinalityKeyValues(ServerRequestObservationContext context) {
        // Any request whose context lacks the management namespace is tagged rest.
        String listener = isManagementRequest(context.getCarrier()) ? "management" : "rest";
        return super.getLowCardinalityKeyValues(context).and("listener", listener);
    }
}
