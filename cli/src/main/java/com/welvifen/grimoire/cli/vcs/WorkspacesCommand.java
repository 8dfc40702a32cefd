/*
 * Prints the workspaces that a remote's server lists for one tenant and scope, either as raw JSON
 * or as an aligned text table. call() resolves the tenant code, calls the remote's API client and
 * picks an output form. printTable() builds string rows, with a header first, and pads each column
 * to its widest cell. text() and pad() are helpers for reading a cell and filling it to a width.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.auth.JwtClaims;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * `grimoire workspaces [--remote <r>] [--tenant <c>] [--scope OWNED|SHARED|ALL] [--json]`.
 *
 * <p>Lists the workspaces visible to the authenticated service account, so an operator can
 * discover {@code --workspace} ids for {@code grimoire track}. The tenant defaults to the
 * stored token's {@code tenantCode} claim; server rejections surface as a {@link CliException}.
 */
@CommandLine.Command(name = "workspaces", description = "List the workspaces available to the authenticated service account.")
public class WorkspacesCommand extends RepoCommand {

    @CommandLine.Option(names = "--remote", defaultValue = "origin",
            description = "Remote name (default: origin).")
    String remote;

    @CommandLine.Option(names = "--tenant",
            description = "Tenant code. Default: read from the stored token's tenantCode claim.")
    String tenant;

    @CommandLine.Option(names = "--scope", defaultValue = "ALL",
            description = "ALL | OWNED | SHARED (default: ALL).")
    String scope;

    @CommandLine.Option(names = "--json", description = "Print the raw workspace items as JSON.")
    boolean json;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        // An explicit non-blank `--tenant` wins and is trimmed; otherwise the tenantCode claim is
        // read from the token stored for `--remote`.
        String tenantCode = (tenant != null && !tenant.isBlank())
                ? tenant.trim()
                : JwtClaims.tenantCode(ctx.tokenFor(remote));
        if (tenantCode == null || tenantCode.isBlank()) {
            throw new CliException(1, "no tenant known for remote '" + remote
                    + "' — pass --tenant <code> (the stored token carries no tenantCode claim; "
                    + "run 'grimoire auth login' first)");
        }
        VcsApiClient api = ctx.apiClientForRemote(remote);
        // The scope is trimmed and upper-cased, so ` owned` becomes `OWNED`; no other value check
        // is made here.
        JsonNode items = api.listWorkspaces(tenantCode, scope.trim().toUpperCase());
        if (json) {
            System.out.println(items.toPrettyString());
            return 0;
        }
        // The empty case is tested before the table is built, so an empty result prints a message
        // instead of a lone header row.
        if (!items.elements().hasNext()) {
            System.out.println("No workspaces available for this service account (tenant "
                    + tenantCode + ").");
            return 0;
        }
        printTable(items);
        return 0;
    }

    private void printTable(JsonNode items) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"ID", "NAME", "CODE", "ROLE"});
        for (JsonNode w : items) {
            rows.add(new String[] {
                    text(w, "id"), text(w, "name"), text(w, "code"), text(w, "currentUserRole")
            });
        }
        // Each width is the longest cell in its column, header included: header `NAME` (4) with
        // names `ops` and `alpha-team` gives 10.
        int[] widths = new int[4];
        for (String[] r : rows) {
            for (int i = 0; i < 4; i++) {
                widths[i] = Math.max(widths[i], r[i].length());
            }
        }
        for (String[] r : rows) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // Only the first three columns are padded; the last gets width 0, so pad() returns
                // it unchanged.
                line.append(pad(r[i], i < 3 ? widths[i] : 0));
                if (i < 3) line.append("  ");
            }
            // stripTrailing removes any trailing spaces left at the end of a line.
            System.out.println(line.toString().stripTrailing());
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // A missing field or a JSON null shows as `—`; any other value goes through asText, so a
        // numeric id such as 42 prints as `42`.
        return (v == null || v.isNull()) ? "—" : v.asText();
    }

    private static String pad(String s, int width) {
        // Never truncates; a value at or over the width is returned as is.
        if (s.length() >= width) return s;
        return s + " ".repeat(width - s.length());
    }
}
