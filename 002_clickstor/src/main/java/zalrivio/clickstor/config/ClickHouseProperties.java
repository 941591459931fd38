/*
 * Binds and validates the ClickHouse connection settings. The password may be empty but not null,
 * and toString hides it so that logging the properties does not expose it.
 */
package zalrivio.clickstor.config;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "clickstor.clickhouse")
public record ClickHouseProperties(
        @NotBlank String url,
        @NotBlank String database,
        @NotBlank String username,
        @NotNull String password
) {
    @Override
    public String toString() {
        return "ClickHouseProperties[url=" + url + ", database=" + database
                + ", username=" + username + ", password=<redacted>]";
    }
}
