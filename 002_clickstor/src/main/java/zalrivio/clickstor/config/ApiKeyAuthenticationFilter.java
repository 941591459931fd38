/*
 * Checks an X-API-Key request header against SHA-256 digests taken from configuration. On a match,
 * it stores a pre-authenticated principal carrying the key's id and its READ or ADMIN role in the
 * security context. The constructor validates and decodes the configured hashes once, and each
 * request hashes the presented value and compares it with the stored digests. A missing, blank,
 * repeated or unmatched header leaves the context untouched and the request continues, so the
 * later authorization rules decide whether to reject it.
 */
package zalrivio.clickstor.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;

/** Authenticates requests against configured SHA-256 hashes of API keys. */
final class ApiKeyAuthenticationFilter extends OncePerRequestFilter {
    private record Key(String id, byte[] digest, SimpleGrantedAuthority authority) { }

    private final List<Key> keys = new ArrayList<>();

    ApiKeyAuthenticationFilter(ApiSecurityProperties settings) {
        for (ApiSecurityProperties.Key key : settings.apiKeys()) {
            // Keys without a hash are skipped rather than rejected, so they can never
            // authenticate.
            if (!key.hasHash()) continue;

            // Exactly 64 hex characters decode to the 32 bytes SHA-256 produces, so a malformed
            // hash fails startup instead of silently never matching.
            if (!key.hash().matches("[0-9a-fA-F]{64}")) throw new IllegalStateException("API key hash must be a hexadecimal SHA-256 digest");
            if (key.id() == null || key.id().isBlank() || !("READ".equals(key.role()) || "ADMIN".equals(key.role()))) {
                throw new IllegalStateException("Each API key needs an id and a READ or ADMIN role");
            }
            keys.add(new Key(key.id(), HexFormat.of().parseHex(key.hash()), new SimpleGrantedAuthority("ROLE_" + key.role())));
        }

        // With authentication enabled and no usable hash, no request could authenticate, so
        // startup fails; with authentication disabled, an empty list is allowed.
        if (settings.enabled() && keys.isEmpty()) throw new IllegalStateException("At least one API key hash is required when authentication is enabled");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        Enumeration<String> headers = request.getHeaders("X-API-Key");
        if (headers.hasMoreElements()) {
            String value = headers.nextElement();
            // If the header appears more than once, none of the values is used, rather than
            // picking one.
            if (!value.isBlank() && !headers.hasMoreElements()) authenticate(value);
        }

        chain.doFilter(request, response);
    }

    private void authenticate(String value) {
        byte[] digest = sha256(value);
        for (Key key : keys) {
            // MessageDigest.isEqual takes the same time wherever the bytes differ, so timing does
            // not reveal how much of a digest matched.
            if (MessageDigest.isEqual(key.digest(), digest)) {
                SecurityContext context = SecurityContextHolder.createEmptyContext();
                // The key id becomes the principal name, which the per-key rate limiter later uses
                // to pick its bucket.
                context.setAuthentication(new PreAuthenticatedAuthenticationToken(key.id(), null, List.of(key.authority())));
                SecurityContextHolder.setContext(context);
                return;
            }
        }
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
