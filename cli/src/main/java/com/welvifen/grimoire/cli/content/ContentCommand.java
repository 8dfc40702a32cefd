package com.welvifen.grimoire.cli.content;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.auth.JwtClaims;
import com.welvifen.grimoire.cli.auth.TokenStore;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Option;

/**
 * Base for the direct content-API commands: they reach the server either through a configured remote of the local
 * repository or directly via {@code --host} with the stored token. Shared plumbing for that mode switch, the
 * tenant/principal resolution from the token's JWT claims, and table output.
 */
abstract class ContentCommand implements Callable<Integer> {

    @Option(
            names = {"-C", "--directory"},
            description = "Run as if started in this directory.")
    String directory = ".";

    @Option(
            names = "--remote",
            description = "Remote name (default: origin).",
            defaultValue = "origin")
    String remote;

    @Option(
            names = "--host",
            description = "Server base URL — use outside a Grimoire repo instead of a configured remote.")
    String host;

    @Option(
            names = "--tenant",
            description = "Tenant code. Default: read from the stored token's tenantCode claim.")
    String tenant;

    /**
     * Opened lazily and only outside host mode, so --host works where no local repository exists.
     */
    private CliContext ctx;

    private boolean hostMode() {
        return host != null && !host.isBlank();
    }

    private CliContext ctx() {
        if (ctx == null) {
            // The directory is made absolute and normalized before the context is opened, so "-C
            // ." and relative paths resolve the same way.
            ctx = CliContext.open(Path.of(directory).toAbsolutePath().normalize());
        }
        return ctx;
    }

    /** API client for the resolved base URL (--host, else the configured remote). */
    VcsApiClient api() {
        if (hostMode()) {
            // In host mode the stored token is looked up under the --remote name (default origin),
            // not under the host URL.
            return new VcsApiClient(host.trim(), new TokenStore().token(remote));
        }
        return ctx().apiClientForRemote(remote);
    }

    /** The stored token for the resolved base URL. */
    String token() {
        // Must make the same host-mode choice as api(), so that claims are read from the token
        // that also authenticates the requests.
        return hostMode() ? new TokenStore().token(remote) : ctx().tokenFor(remote);
    }

    /** Tenant code for requests: --tenant wins, else the token's tenantCode claim. */
    String tenantCode() {
        if (tenant != null && !tenant.isBlank()) {
            return tenant.trim();
        }
        String fromToken = JwtClaims.tenantCode(token());
        if (fromToken != null && !fromToken.isBlank()) {
            return fromToken;
        }
        throw new CliException(
                1,
                "no tenant known — pass --tenant <code> (the stored token carries no tenantCode claim; run "
                        + "'grimoire auth login' first)");
    }

    /** Acting principal id: --principal wins, else the token's principal identity claim, else a clear error. */
    String principal(String principalOption) {
        if (principalOption != null && !principalOption.isBlank()) {
            return principalOption.trim();
        }
        String jwt = token();
        // Claims are tried in this order and the first non-blank value wins; "sub" is only the
        // last fallback.
        for (String claim : new String[] {"userId", "user_id", "principalId", "principal_id", "sub"}) {
            String v = JwtClaims.stringClaim(jwt, claim);
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        throw new CliException(
                1,
                "no acting principal known — pass --principal <id> (or 'grimoire auth login' so the token carries "
                        + "an identity claim)");
    }

    /** A JSON field rendered for a table cell; missing → "—". */
    static String text(JsonNode node, String field) {
        // A null node, an absent field and a JSON null all render as "—".
        JsonNode v = node == null ? null : node.get(field);
        return v == null || v.isNull() ? "—" : v.asText();
    }

    /** Prints a left-aligned table: first row is the header, columns separated by two spaces. */
    static void printTable(List<String[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        // The header fixes the column count. Every row must have at least that many non-null
        // cells, and any extra cells are ignored.
        int cols = rows.get(0).length;
        int[] widths = new int[cols];
        for (String[] r : rows) {
            for (int i = 0; i < cols; i++) {
                widths[i] = Math.max(widths[i], r[i].length());
            }
        }
        for (String[] r : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < cols; i++) {
                // The last column gets width 0, so it is never padded. With widths {4, 3}, the row
                // {"ab", "x"} prints "ab    x".
                line.append(pad(r[i], i < cols - 1 ? widths[i] : 0));
                if (i < cols - 1) {
                    line.append("  ");
                }
            }
            System.out.println(line.toString().stripTrailing());
        }
    }

    private static String pad(String s, int width) {
        // Only pads and never truncates, so a cell longer than its width is printed whole.
        return s.length() >= width ? s : s + " ".repeat(width - s.length());
    }
}
