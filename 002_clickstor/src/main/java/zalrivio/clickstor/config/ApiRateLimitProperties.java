/*
 * Binds the default per-minute REST rate limit and fails startup when it is zero or negative.
 */
package zalrivio.clickstor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("clickstor.limits")
record ApiRateLimitProperties(int rateLimitPerMinute) {
    ApiRateLimitProperties {
        if (rateLimitPerMinute < 1) throw new IllegalArgumentException("clickstor.limits.rate-limit-per-minute must be positive");
    }
}
