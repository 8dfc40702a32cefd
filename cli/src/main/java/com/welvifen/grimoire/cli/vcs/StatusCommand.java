package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.welvifen.grimoire.cli.scan.ScanResult;
import com.welvifen.grimoire.cli.scan.TreeScanner;
import com.welvifen.grimoire.cli.sync.StatusCalculator;
import com.welvifen.grimoire.vcs.protocol.dto.ManifestResponse;
import com.welvifen.grimoire.vcs.protocol.model.SyncStatus;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/** {@code vcs status [binding] [--all]} - local vs remote status per binding. */
@Command(name = "status", description = "Show local vs remote status for bindings.")
public class StatusCommand extends RepoCommand {

    @Parameters(index = "0", arity = "0..1", description = "Binding (default: all).")
    String binding;

    @Option(names = "--all", description = "Show all bindings.")
    boolean all;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        // A named binding must exist in the manifest; otherwise every manifest binding is
        // reported.
        List<Binding> targets = binding != null
                ? List.of(ctx.requireBinding(binding)) : ctx.manifest().bindings();
        if (targets.isEmpty()) {
            System.out.println("No bindings tracked.");
            return 0;
        }
        for (Binding b : targets) {
            printStatus(ctx, b);
        }
        return 0;
    }

    private void printStatus(CliContext ctx, Binding b) {
        // The local scan runs even for bindings with no lock entry, so local changes still feed
        // the status.
        ScanResult scan = new TreeScanner().scan(ctx.repoRoot(), b);
        Optional<LockEntry> locked = ctx.lock().get(b.name());
        String baseCommit = locked.map(LockEntry::baseCommitId).orElse(null);
        String baseTree = locked.map(LockEntry::treeHash).orElse(null);

        String repoId = locked.map(LockEntry::repositoryId).orElse(null);
        String remoteHead = null;
        String remoteTree = null;
        // Without a lock repository id no server call is made; remote head and tree stay null.
        if (repoId != null) {
            try {
                VcsApiClient api = ctx.apiClient(b);
                // Existence check first: distinguish "deleted on the server" from
                // "unreachable". The exact rootNodeId is compared, not the name.
                if (!remoteStillBound(api, repoId, b.remoteNodeId())) {
                    printDeletedOnRemote(b);
                    return;
                }
                // A null head skips the manifest fetch and leaves remoteTree null.
                remoteHead = api.branchHead(repoId, b.branch());
                if (remoteHead != null) {
                    ManifestResponse m = api.manifest(repoId, remoteHead);
                    remoteTree = m.treeHash();
                }
            } catch (CliException e) {
                // Any other error prints an "unavailable" line and then still prints a status. If
                // the manifest fetch failed after the head was read, remoteHead is set but
                // remoteTree is null.
                if ("VCS_NOT_FOUND".equals(e.errorCode())) {
                    // Repository itself is gone from the server.
                    printDeletedOnRemote(b);
                    return;
                }
                System.out.println("Binding: " + b.name() + "  (remote unavailable: "
                        + e.getMessage() + ")");
            }
        }
        SyncStatus status = new StatusCalculator()
                .status(baseCommit, baseTree, scan.treeHash(), remoteHead, remoteTree);
        System.out.printf("Binding: %s%n  Branch: %s%n  Status: %s%n",
                b.name(), b.branch(), status);
    }

    /**
     * True when the binding's remote mapping still exists. A missing or empty binding list
     * means DELETED_ON_REMOTE; with a lock remoteNodeId the exact rootNodeId is required.
     * Bindings that list rootNodeId but none matching are treated as deleted; a server that
     * sends no rootNodeId field at all is tolerated.
     */
    private static boolean remoteStillBound(VcsApiClient api, String repoId, String remoteNodeId) {
        JsonNode bindings = api.listBindings(repoId);
        if (bindings == null || !bindings.isArray() || bindings.isEmpty()) {
            return false;
        }
        if (remoteNodeId == null) {
            return true; // no lock remoteNodeId: inconclusive, don't guess
        }
        // Counts only non-null rootNodeId fields, so a list where every entry lacks them counts as
        // still bound.
        boolean sawRootIds = false;
        for (JsonNode node : bindings) {
            if (node.hasNonNull("rootNodeId")) {
                sawRootIds = true;
                if (remoteNodeId.equals(node.get("rootNodeId").asText())) {
                    return true; // live mapping to the locked binding target
                }
            }
        }
        // No rootNodeId fields at all: can't verify, assume still bound.
        return !sawRootIds;
    }

    private static void printDeletedOnRemote(Binding b) {
        System.out.printf("Binding: %s%n"
                        + "  Branch: %s%n"
                        + "  Status: DELETED_ON_REMOTE (no longer tracked on the server)%n"
                        + "  Hint: run `grimoire vcs untrack %s` to clean it up locally%n",
                b.name(), b.branch(), b.name());
    }
}
