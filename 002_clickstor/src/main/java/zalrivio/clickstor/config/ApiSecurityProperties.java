/*
 * Binds the API-key security settings and checks them at binding time: per-key limits must be
 * positive and key ids must be unique. validateForProduction adds stricter rules that apply only
 * when it is called. It requires authentication to be enabled, the hashes to be distinct, and at
 * least one READ key and one ADMIN key.
 */
package zalrivio.clickstor.config;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("clickstor.security")
record ApiSecurityProperties(boolean enabled, List<Key> apiKeys) {
    record Key(String id, String hash, String role, Integer rateLimitPerMinute) {
        Key {
            if (rateLimitPerMinute != null && rateLimitPerMinute < 1) throw new IllegalArgumentException("API key rate-limit-per-minute must be positive");
        }

        boolean hasHash() {
            return hash != null && !hash.isEmpty();
        }
    }

    ApiSecurityProperties {
        // An omitted key list binds as null and means no keys.
        if (apiKeys == null) apiKeys = List.of();
        HashSet<String> ids = new HashSet<>();
        for (Key key : apiKeys) {
            // Null ids are skipped here; the authentication filter rejects them later for any key
            // that has a hash.
            if (key.id() != null && !ids.add(key.id())) throw new IllegalArgumentException("API key IDs must be unique");
        }
    }

    void validateForProduction() {
        if (!enabled) throw new IllegalArgumentException("Production requires REST API key authentication");

        HashSet<String> hashes = new HashSet<>();
        HashSet<String> roles = new HashSet<>();
        for (Key key : apiKeys) {
            if (!key.hasHash()) continue;
            // Hashes are compared in lower case, so the same digest written in upper-case and
            // lower-case hex counts as a duplicate.
            if (!hashes.add(key.hash().toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Production requires distinct API key hashes");
            roles.add(key.role());
        }
        if (!roles.contains("READ") || !roles.contains("ADMIN")) throw new IllegalArgumentException("Production requires both READ and ADMIN API key hashes");
    }
}
