/*
 * Builds the ClickHouse client bean from the bound properties and a query timeout, and the client
 * is closed together with the application context. In the production profile, it first requires a
 * non-blank password and a plain HTTP(S) endpoint.
 */
package zalrivio.clickstor.config;

import com.clickhouse.client.api.Client;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ClickHouseConfiguration {
    @Bean(destroyMethod = "close")
    Client clickHouseClient(ClickHouseProperties properties, Environment environment,
                            @Value("${clickstor.limits.query-timeout-seconds:30}") int timeout) {
        if (timeout <= 0) throw new IllegalArgumentException("query-timeout-seconds must be positive");
        if (environment.matchesProfiles("production")) {
            if (properties.password().isBlank()) throw new IllegalArgumentException("Production requires a ClickHouse password");
            validateProductionUrl(properties.url());
        }

        // Client-side timeouts are twice the server limit; for example, 30 seconds gives 60.
        // ClickHouse's max_execution_time therefore normally ends a slow query before the client
        // gives up on the connection.
        long javaTimeout = 2L * timeout;
        return new Client.Builder()
                .addEndpoint(properties.url())
                .setDefaultDatabase(properties.database())
                .setUsername(properties.username())
                .setPassword(properties.password())
                .setConnectTimeout(javaTimeout, ChronoUnit.SECONDS)
                .setSocketTimeout(javaTimeout, ChronoUnit.SECONDS)
                .setExecutionTimeout(javaTimeout, ChronoUnit.SECONDS)
                .serverSetting("max_execution_time", Integer.toString(timeout))
                .build();
    }

    private static void validateProductionUrl(String url) {
        try {
            URI uri = new URI(url);
            // The URL is accepted only with an http or https scheme, a host, and no user info,
            // query or fragment; a parse error falls through to the same rejection.
            if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) return;
        } catch (URISyntaxException ignored) { }

        throw new IllegalArgumentException("Production requires a ClickHouse HTTP(S) URL without credentials, query, or fragment");
    }
}
