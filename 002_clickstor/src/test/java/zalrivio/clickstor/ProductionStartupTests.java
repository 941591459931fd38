package zalrivio.clickstor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static zalrivio.clickstor.ClickStorApiTests.ADMIN;
import static zalrivio.clickstor.ClickStorApiTests.get;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** Startup rules, in and out of the production profile, and the health of a service whose ClickHouse is gone. */
class ProductionStartupTests {
    static final String READ_HASH = "1fe7a77d2fca400ab2b506da2b5c7a0bc9ab21853ba6ad65c049915ff64dfabb";
    static final String ADMIN_HASH = "944650a7cd0f9e14d5c4fb15edbffb7fa45fb9ed36a4fa9be3d7e5476ae51bd9";

    static ConfigurableApplicationContext start(String url, String password, String readHash, String adminHash, String... more) {
        var args = new ArrayList<>(List.of("--clickstor.clickhouse.url=" + url, "--clickstor.clickhouse.password=" + password,
                "--clickstor.security.api-keys[0].id=read", "--clickstor.security.api-keys[0].role=READ",
                "--clickstor.security.api-keys[0].hash=" + readHash,
                "--clickstor.security.api-keys[1].id=admin", "--clickstor.security.api-keys[1].role=ADMIN",
                "--clickstor.security.api-keys[1].hash=" + adminHash));
        args.addAll(List.of(more));
        return new SpringApplicationBuilder(ClickStorServerApplication.class).profiles("production").run(args.toArray(String[]::new));
    }

    @Test
    void refusesEachUnsafeSetting() {
        String url = "http://127.0.0.1:9";
        assertRefused("Production requires a ClickHouse password", () -> start(url, " ", READ_HASH, ADMIN_HASH));
        for (String bad : new String[] {"http://default:secret@127.0.0.1:9", "http://127.0.0.1:9/?user=default", "http://127.0.0.1:9/#x", "ftp://127.0.0.1:9"}) {
            assertRefused("Production requires a ClickHouse HTTP(S) URL without credentials, query, or fragment", () -> start(bad, "secret", READ_HASH, ADMIN_HASH));
        }
        assertRefused("Production requires both READ and ADMIN API key hashes", () -> start(url, "secret", READ_HASH, ""));
        assertRefused("Production requires both READ and ADMIN API key hashes", () -> start(url, "secret", "", ADMIN_HASH));
        assertRefused("Production requires distinct API key hashes", () -> start(url, "secret", READ_HASH, READ_HASH.toUpperCase()));
        assertRefused("Production requires REST API key authentication",
                () -> start(url, "secret", READ_HASH, ADMIN_HASH, "--clickstor.security.enabled=false"));
    }

    @Test
    void startsWithAuthenticationOffAndNoKeyList() throws Exception {
        // No config file is read, so no api-keys list is given at all.
        try (var context = new SpringApplicationBuilder(ClickStorServerApplication.class).run("--spring.config.location=optional:file:none/",
                "--clickstor.clickhouse.url=" + ClickHouseStandIn.URL, "--clickstor.clickhouse.database=default",
                "--clickstor.clickhouse.username=default", "--clickstor.clickhouse.password=",
                "--clickstor.security.enabled=false", "--clickstor.limits.rate-limit-per-minute=600", "--server.port=0", "--management.server.port=0")) {
            int port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            assertThat(get(port, "/api/v1/archives").statusCode()).isEqualTo(200);
        }
    }

    private static void assertRefused(String message, Runnable start) {
        assertThatThrownBy(start::run).hasRootCauseMessage(message);
    }

    @Test
    void healthIsDownWithoutClickHouse() throws Exception {
        try (var context = start("http://127.0.0.1:9", "secret", READ_HASH, ADMIN_HASH)) {
            int management = Integer.parseInt(context.getEnvironment().getProperty("local.management.port"));
            var health = get(management, "/actuator/health", ADMIN);
            assertThat(health.statusCode()).isEqualTo(503);
            assertThat(health.body()).contains("\"clickHouse\":{\"status\":\"DOWN\"}");
        }
    }
}
