/*
 * Starts the Spring Boot application and binds the ClickHouse connection settings. It excludes the
 * user-details auto-configuration, so Boot creates no generated in-memory user and API keys are
 * the only credentials.
 */
package zalrivio.clickstor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

import zalrivio.clickstor.config.ClickHouseProperties;

@SpringBootApplication(exclude = UserDetailsServiceAutoConfiguration.class)
@EnableConfigurationProperties(ClickHouseProperties.class)
public class ClickStorServerApplication {
    public static void main(String[] args) {
        SpringApplication.run(ClickStorServerApplication.class, args);
    }
}
