/*
 * Attaches a source link to a tracked binding. It checks --kind and --url before touching any
 * file. It then needs both a manifest binding and a lock entry that holds a repository id. It asks
 * the server for that repository's bindings to find the server-side binding id. Finally it posts
 * the trimmed URL, the label, the source kind and the primary flag for that id.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/** {@code vcs link} - attach a source link to a tracked binding. Metadata only. */
@Command(name = "link",
        description = "Link a binding to a hosted repository or URL (source attribution; no sync).")
public class LinkCommand extends RepoCommand {

    @Parameters(index = "0", description = "Binding name.")
    String binding;

    @Option(names = "--url", required = true, description = "The hosted repository or page URL.")
    String url;

    @Option(names = "--label", description = "Display label (default: derived from the URL).")
    String label;

    @Option(names = "--kind", description = "remote-repo | url (default: remote-repo). Use 'url' for "
            + "non-repository links such as a wiki page or spec.")
    String kind = "remote-repo";

    @Option(names = "--primary", description = "Make this the primary source link.")
    boolean primary;

    @Override
    public Integer call() {
        // Matching ignores case and uses Locale.ROOT, so "Remote-Repo" becomes "REMOTE_REPO" and
        // "url" becomes "URL". Any other value exits with code 1 before the manifest, lock or
        // server is read.
        String sourceKind = switch (kind.toLowerCase(Locale.ROOT)) {
            case "remote-repo" -> "REMOTE_REPO";
            case "url" -> "URL";
            default -> throw new CliException(1, "unknown --kind: " + kind
                    + " (expected remote-repo or url)");
        };
        // The required flag only makes picocli demand the option, so a value such as "   " still
        // arrives here and is rejected. Valid values are trimmed before they are sent and printed.
        if (url == null || url.isBlank()) {
            throw new CliException(1, "--url must not be blank");
        }
        CliContext ctx = ctx();
        // The manifest binding is kept only to pick the API client; the server-side id comes from
        // the lock entry below.
        Binding b = ctx.requireBinding(binding);
        var entry = ctx.lock().get(binding).orElseThrow(() -> new CliException(1,
                "binding '" + binding + "' has no lock entry yet — track or push it first"));
        // The repository id is the key for listing server bindings, so a lock entry that lacks it
        // cannot be resolved.
        if (entry.repositoryId() == null || entry.repositoryId().isBlank()) {
            throw new CliException(1,
                    "binding '" + binding + "' has no repository id in the lock — push it first");
        }
        VcsApiClient api = ctx.apiClient(b);
        String bindingId = resolveBindingId(api, entry);
        api.addBindingSource(bindingId, sourceKind, url.trim(), label, primary);
        System.out.println("Linked '" + binding + "' -> " + url.trim() + " (" + sourceKind
                + (primary ? ", primary" : "") + ").");
        return 0;
    }

    /**
     * Takes the first server binding whose rootNodeId equals the lock's remoteNodeId and that has
     * an id. If entry.remoteNodeId() is null, equals never matches and only the single-binding
     * fallback can succeed. A response that is null or not an array goes straight to the error.
     */
    private String resolveBindingId(VcsApiClient api, LockEntry entry) {
        JsonNode bindings = api.listBindings(entry.repositoryId());
        if (bindings != null && bindings.isArray()) {
            for (JsonNode node : bindings) {
                if (node.hasNonNull("rootNodeId")
                        && node.get("rootNodeId").asText().equals(entry.remoteNodeId())
                        && node.hasNonNull("id")) {
                    return node.get("id").asText();
                }
            }
            // With exactly one server binding its id is used even when its rootNodeId differs or
            // is absent. With two non-matching bindings the command fails.
            if (bindings.size() == 1 && bindings.get(0).hasNonNull("id")) {
                return bindings.get(0).get("id").asText();
            }
        }
        throw new CliException(1, "no server-side binding found for repository " + entry.repositoryId());
    }
}
