/*
 * Implements the auth subcommand tree: the parent only prints usage, while login, logout and
 * status each build a fresh default TokenStore and act on one remote, "origin" unless --remote
 * says otherwise. Login chooses between two paths: a service-account client-credentials grant
 * whenever a client id is found, or else storing a plain bearer token. The service-account path
 * resolves a secret and an authorization server URL, fetches a token through AuthApiClient and
 * stores it together with the credential so TokenStore can renew it later. Logout and status just
 * delegate to TokenStore.remove and TokenStore.describe.
 */
package com.welvifen.grimoire.cli.auth;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;
import com.welvifen.grimoire.cli.manifest.Remote;
import com.welvifen.grimoire.cli.scan.RepoRootLocator;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * {@code grimoire auth ...} — manage credentials.
 *
 * <p>The preferred way to credential the CLI is a <b>VCS-scoped service account</b> used as an
 * OAuth2 {@code client_credentials} grant ({@code grimoire auth login --client-id --client-secret}).
 * The CLI exchanges the id/secret at the remote's authorization server for a scoped VCS token, caches
 * it outside the repo, and <b>auto-renews</b> it when it expires. A plain bearer token
 * ({@code --token} / {@code GRIMOIRE_TOKEN}) is kept as a manual fallback.</p>
 */
@Command(
        name = "auth",
        description = "Manage authentication (tokens stored outside the repository).",
        subcommands = {AuthCommand.Login.class, AuthCommand.Logout.class, AuthCommand.Status.class})
public class AuthCommand implements Runnable {

    @Override
    public void run() {
        // With no subcommand given, prints usage for auth and its subcommands and returns without
        // touching any credentials.
        new CommandLine(this).usage(System.out);
    }

    @Command(
            name = "login",
            description = "Log in with a VCS-scoped service account (client credentials), or store a token.")
    public static class Login implements Callable<Integer> {
        @Option(names = "--remote", defaultValue = "origin")
        String remote;

        @Option(names = "--token", description = "Bearer token (or set GRIMOIRE_TOKEN) — manual fallback.")
        String token;

        @Option(names = {"--client-id", "--service-account"},
                description = "Service-account client id (or GRIMOIRE_CLIENT_ID / GRIMOIRE_SERVICE_ACCOUNT).")
        String clientId;

        @Option(
                names = {"--client-secret", "--service-account-token"},
                description = "Service-account client secret (or GRIMOIRE_CLIENT_SECRET / "
                        + "GRIMOIRE_SERVICE_ACCOUNT_TOKEN; prompted if omitted).",
                interactive = true,
                arity = "0..1")
        String clientSecret;

        @Option(
                names = "--auth-url",
                description = "Authorization server URL (default: the remote's authUrl from the manifest, "
                        + "else discovered from the remote's host, RFC 9728).")
        String authUrl;

        @Option(
                names = "--scope",
                defaultValue = "grimoire.vcs",
                description = "OAuth2 scope to request (default: ${DEFAULT-VALUE}).")
        String scope;

        /**
         * Relative to the process working directory; read only by remoteFromManifest, to find the
         * repo whose manifest may supply the remote's authUrl and url.
         */
        @Option(names = {"-C", "--directory"}, description = "Repo directory used to resolve the remote's authUrl from the manifest.")
        Path directory = Path.of(".");

        @Override
        public Integer call() {
            // Precedence is --client-id, then GRIMOIRE_CLIENT_ID, then GRIMOIRE_SERVICE_ACCOUNT,
            // with blank values counted as absent; any id found selects the service-account path
            // even if --token was also passed.
            String id = firstNonBlank(clientId,
                    firstNonBlank(System.getenv("GRIMOIRE_CLIENT_ID"), System.getenv("GRIMOIRE_SERVICE_ACCOUNT")));
            if (id != null) {
                return clientCredentialsLogin(id);
            }
            // Manual fallback: a plain bearer token with no expiry (never auto-renewed).
            String t = firstNonBlank(token, System.getenv("GRIMOIRE_TOKEN"));
            if (t == null) {
                // Exit status 3 marks missing credentials, the same status clientCredentialsLogin
                // uses for a missing secret or authorization server.
                throw new CliException(
                        3,
                        "provide --client-id (service-account login) or --token / GRIMOIRE_TOKEN (manual)");
            }
            new TokenStore().put(remote, t);
            System.out.println("Stored token for remote '" + remote + "'.");
            return 0;
        }

        private Integer clientCredentialsLogin(String id) {
            String secret = firstNonBlank(clientSecret, firstNonBlank(
                    System.getenv("GRIMOIRE_CLIENT_SECRET"), System.getenv("GRIMOIRE_SERVICE_ACCOUNT_TOKEN")));
            if (secret == null) {
                throw new CliException(
                        3, "provide --client-secret (prompted) or set GRIMOIRE_CLIENT_SECRET");
            }
            Remote fromManifest = remoteFromManifest();
            // An explicit --auth-url wins over the manifest remote's authUrl; a null remote,
            // outside a repo or not in the manifest, leaves only the option.
            String url = firstNonBlank(authUrl, fromManifest == null ? null : fromManifest.authUrl());
            // Discovery runs only when no URL was found yet and the manifest remote has a
            // non-blank url, so a remote unknown to the manifest always needs --auth-url.
            if (url == null && fromManifest != null && fromManifest.url() != null && !fromManifest.url().isBlank()) {
                url = new AuthApiClient().discoverAuthorizationServer(fromManifest.url());
            }
            if (url == null) {
                throw new CliException(
                        3,
                        "no authorization server known — pass --auth-url, or set it on the remote: "
                                + "grimoire remote add "
                                + remote
                                + " <url> --auth-url <auth-url>");
            }
            AuthApiClient.TokenResponse response =
                    new AuthApiClient().clientCredentialsToken(url, id, secret, scope);
            // The secret and scope are stored with the token so TokenStore can re-mint it after
            // expiry; an expiresInSeconds of 0 or less stores no expiry at all.
            new TokenStore().putLogin(
                    remote, response.accessToken(), response.expiresInSeconds(), url, id, secret, scope);
            // The expiry clause appears only for a positive lifetime, e.g. 3600 gives "(token
            // expires in 3600s, auto-renewed)"; otherwise the message ends right after the
            // service-account id.
            System.out.println("Logged in to remote '" + remote + "' as service account '" + id + "'"
                    + (response.expiresInSeconds() > 0
                            ? " (token expires in " + response.expiresInSeconds() + "s, auto-renewed)"
                            : "")
                    + ".");
            return 0;
        }

        /** The remote from the manifest, if a repo is discoverable; otherwise null. */
        private Remote remoteFromManifest() {
            try {
                Path root = new RepoRootLocator().locate(directory.toAbsolutePath().normalize());
                return new ManifestLoader()
                        .load(root.resolve(".grimoire").resolve("manifest.yaml"))
                        .remote(remote)
                        .orElse(null);
            } catch (RuntimeException outsideRepo) {
                return null;
            }
        }

        /**
         * Returns the first argument that is non-null and not blank: ("  ", "abc") gives "abc",
         * and (null, "") gives null; nesting two calls yields a three-way precedence.
         */
        private static String firstNonBlank(String a, String b) {
            if (a != null && !a.isBlank()) {
                return a;
            }
            if (b != null && !b.isBlank()) {
                return b;
            }
            return null;
        }
    }

    @Command(name = "logout", description = "Remove stored credentials for a remote.")
    public static class Logout implements Callable<Integer> {
        @Option(names = "--remote", defaultValue = "origin")
        String remote;

        @Override
        public Integer call() {
            // Drops every key stored for this remote, both the token and any service-account
            // credential, so auto-renewal stops too.
            new TokenStore().remove(remote);
            System.out.println("Removed credentials for remote '" + remote + "'.");
            return 0;
        }
    }

    @Command(name = "status", description = "Show whether a remote is authenticated.")
    public static class Status implements Callable<Integer> {
        @Option(names = "--remote", defaultValue = "origin")
        String remote;

        @Override
        public Integer call() {
            // describe never prints the token value; the GRIMOIRE_TOKEN environment variable, when
            // set, is reported ahead of anything stored.
            System.out.println("remote '" + remote + "': " + new TokenStore().describe(remote));
            return 0;
        }
    }
}
