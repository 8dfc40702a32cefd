package com.welvifen.grimoire.cli.auth;

import com.welvifen.grimoire.cli.CliException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Properties;
import java.util.Set;

/**
 * Credentials stored <b>outside the repository</b>, per remote, in a single properties file:
 * {@code ~/.config/grimoire/credentials.properties}.
 *
 * <p>For each remote this holds:</p>
 * <ul>
 *   <li>{@code <remote>.token} — the current access token;</li>
 *   <li>{@code <remote>.expiresAt} — its expiry as epoch seconds (service-account logins only);</li>
 *   <li>{@code <remote>.clientId} / {@code <remote>.clientSecret} (+ {@code authUrl}, {@code scope}) —
 *       the service-account credential used to <b>auto-renew</b> an expired token.</li>
 * </ul>
 *
 * <p>Resolution order for {@link #token(String)}: {@code GRIMOIRE_TOKEN} env (a manual override, used
 * as-is) → the stored token if still valid → a fresh token minted via the client-credentials grant
 * (when the remote was logged in as a service account). A manually-stored token with no expiry is
 * used as-is and never auto-renewed.</p>
 */
public final class TokenStore {

    /** Treat a token as expired this many seconds early, to absorb clock skew and request latency. */
    private static final long EXPIRY_SKEW_SECONDS = 30L;

    /** Fetches a token (the seam for the auth server); {@link AuthApiClient} by default. */
    @FunctionalInterface
    public interface TokenFetcher {
        /**
         * Implementations return the new access token and its lifetime in seconds; failures
         * propagate to the caller of token().
         */
        AuthApiClient.TokenResponse fetch(String authUrl, String clientId, String clientSecret, String scope);
    }

    private final Path file;
    private final TokenFetcher fetcher;

    public TokenStore() {
        this(defaultDir());
    }

    public TokenStore(Path dir) {
        this(
                dir,
                (authUrl, clientId, clientSecret, scope) ->
                        new AuthApiClient().clientCredentialsToken(authUrl, clientId, clientSecret, scope));
    }

    public TokenStore(Path dir, TokenFetcher fetcher) {
        // Every remote shares this one file; each write rewrites the whole file from what was just
        // read.
        this.file = dir.resolve("credentials.properties");
        this.fetcher = fetcher;
    }

    private static Path defaultDir() {
        String home = System.getProperty("user.home", ".");
        return Path.of(home, ".config", "grimoire");
    }

    /** The bearer token for {@code remote}: env override, else a valid stored token, else a renewed one. */
    public String token(String remote) {
        // The env override is returned without reading the file, so it takes precedence even over
        // a stored service-account login.
        String env = System.getenv("GRIMOIRE_TOKEN");
        if (env != null && !env.isBlank()) {
            return env;
        }
        Properties p = read();
        String stored = storedToken(p, remote);
        if (stored != null && !isExpired(p, remote)) {
            return stored;
        }
        // Reached when there is no stored token or it has expired. Returns null if no renewal
        // credentials are stored.
        return refreshWithClientCredentials(p, remote);
    }

    /** Store a manual (non-expiring) bearer token. */
    public void put(String remote, String token) {
        Properties p = read();
        // This drops the legacy bare key, so storedToken cannot fall back to an older token.
        p.remove(remote);
        p.setProperty(remote + ".token", token);
        // The service-account keys are left in place, but with no expiresAt this token is never
        // treated as expired.
        p.remove(remote + ".expiresAt");
        write(p);
    }

    /** Store a service-account login: the fetched token, its expiry, and the credentials to renew it. */
    public void putLogin(
            String remote,
            String token,
            long expiresInSeconds,
            String authUrl,
            String clientId,
            String clientSecret,
            String scope) {
        Properties p = read();
        // Like put, this clears the legacy bare key so the new token is the only one read.
        p.remove(remote);
        p.setProperty(remote + ".token", token);
        if (expiresInSeconds > 0) {
            // The expiry is absolute, in epoch seconds. For example, now 1000 plus expires_in 3600
            // gives expiresAt 4600.
            p.setProperty(remote + ".expiresAt", String.valueOf(Instant.now().getEpochSecond() + expiresInSeconds));
        } else {
            p.remove(remote + ".expiresAt");
        }
        p.setProperty(remote + ".authUrl", authUrl);
        p.setProperty(remote + ".clientId", clientId);
        // The secret is kept so that token() can renew without prompting.
        p.setProperty(remote + ".clientSecret", clientSecret);
        if (scope != null && !scope.isBlank()) {
            p.setProperty(remote + ".scope", scope);
        } else {
            p.remove(remote + ".scope");
        }
        write(p);
    }

    /** Remove all stored keys (including legacy bare-token entries) for a remote. */
    public void remove(String remote) {
        Properties p = read();
        p.remove(remote);
        // These suffixes must match every key that put and putLogin can write.
        for (String suffix : new String[] {".token", ".expiresAt", ".authUrl", ".clientId", ".clientSecret", ".scope"}) {
            p.remove(remote + suffix);
        }
        write(p);
    }

    /** Human-readable status, naming the source/state but never revealing the token value. */
    public String describe(String remote) {
        String env = System.getenv("GRIMOIRE_TOKEN");
        if (env != null && !env.isBlank()) {
            return "authenticated (GRIMOIRE_TOKEN env)";
        }
        Properties p = read();
        // A service-account login reports as authenticated even when no token is stored, because
        // one can be minted.
        boolean hasClient = p.getProperty(remote + ".clientId") != null;
        String stored = storedToken(p, remote);
        if (stored == null && !hasClient) {
            return "no token";
        }
        StringBuilder out = new StringBuilder("authenticated");
        if (hasClient) {
            out.append(" (service account ").append(p.getProperty(remote + ".clientId")).append(')');
        }
        String expiresAt = p.getProperty(remote + ".expiresAt");
        if (expiresAt != null) {
            // Zero or less means expired. This uses the raw expiry, without the 30-second skew
            // that isExpired applies.
            long remaining = Long.parseLong(expiresAt) - Instant.now().getEpochSecond();
            out.append(remaining > 0
                    ? ", token expires in " + remaining + "s"
                    : ", token expired" + (hasClient ? " (will auto-renew)" : ""));
        }
        return out.toString();
    }

    /** The stored token, accepting the legacy bare-key layout ({@code <remote>}) as a fallback. */
    private String storedToken(Properties p, String remote) {
        String token = p.getProperty(remote + ".token");
        if (token != null) {
            return token;
        }
        return p.getProperty(remote); // legacy: remote = token
    }

    /** True if the stored token has an expiry and is (within the skew window of) expiry. No expiry => valid. */
    private boolean isExpired(Properties p, String remote) {
        String expiresAt = p.getProperty(remote + ".expiresAt");
        if (expiresAt == null) {
            return false;
        }
        try {
            // With expiresAt 4600 and a 30-second skew, the token counts as expired once the
            // current time reaches 4570.
            return Long.parseLong(expiresAt) - EXPIRY_SKEW_SECONDS <= Instant.now().getEpochSecond();
        } catch (NumberFormatException e) {
            // An unreadable expiry is treated as expired, which triggers renewal when credentials
            // exist.
            return true; // unreadable expiry -> re-mint if we can
        }
    }

    /** Mint a fresh token with the stored service-account credential, or null if there isn't one. */
    private String refreshWithClientCredentials(Properties p, String remote) {
        String authUrl = p.getProperty(remote + ".authUrl");
        String clientId = p.getProperty(remote + ".clientId");
        String clientSecret = p.getProperty(remote + ".clientSecret");
        if (authUrl == null || clientId == null || clientSecret == null) {
            return null; // no renewal config stored
        }
        AuthApiClient.TokenResponse response =
                fetcher.fetch(authUrl, clientId, clientSecret, p.getProperty(remote + ".scope"));
        // The renewed token and its new expiry are saved, so later calls reuse it until it nears
        // expiry.
        putLogin(
                remote,
                response.accessToken(),
                response.expiresInSeconds(),
                authUrl,
                clientId,
                clientSecret,
                p.getProperty(remote + ".scope"));
        return response.accessToken();
    }

    private Properties read() {
        Properties p = new Properties();
        // A missing file yields empty properties, so the first login starts from nothing.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new CliException(3, "failed to read credentials: " + e.getMessage());
            }
        }
        return p;
    }

    private void write(Properties p) {
        try {
            Files.createDirectories(file.getParent());
            // On file systems without POSIX attributes, the file gets the platform's default
            // permissions.
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // credentials are for this user alone: owner read/write, set before anything is written
                Set<PosixFilePermission> ownerOnly = PosixFilePermissions.fromString("rw-------");
                if (Files.notExists(file)) {
                    // The file is created with owner-only permissions, so the secret is never
                    // written to a file readable by others.
                    Files.createFile(file, PosixFilePermissions.asFileAttribute(ownerOnly));
                }
                // This also tightens an existing file that was created with broader permissions.
                Files.setPosixFilePermissions(file, ownerOnly);
            }
            // Opening the file truncates it, so the whole property set is written anew.
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "grimoire CLI credentials — do not commit");
            }
        } catch (IOException e) {
            throw new CliException(3, "failed to write credentials: " + e.getMessage());
        }
    }
}
