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

import java.util.List;
import java.util.Optional;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "status", description = "Show local vs remote status for bindings.")
public class StatusCommand extends RepoCommand {

    @Parameters(index = "0", arity = "0..1", description = "Binding (default: all).")
    String binding;

    @Option(names = "--all", description = "Show all bindings.")
    boolean all;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        List<Binding> targets = binding != null
                ? List.of(ctx.requireBinding(binding))
                : ctx.manifest().bindings();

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
        ScanResult scan = new TreeScanner().scan(ctx.repoRoot(), b);
        Optional<LockEntry> locked = ctx.lock().get(b.name());
        String baseCommit = locked.map(l -> l.baseCommitId()).orElse(null);
        String baseTree = locked.map(l -> l.treeHash()).orElse(null);
        String repoId = locked.map(l -> l.repositoryId()).orElse(null);

        String remoteHead = null;
        String remoteTree = null;
        if (repoId != null) {
            try {
                VcsApiClient api = ctx.apiClient(b);
                remoteHead = api.branchHead(repoId, b.branch());
                if (remoteHead != null) {
                    ManifestResponse m = api.manifest(repoId, remoteHead);
                    remoteTree = m.treeHash();
                }
            } catch (CliException e) {
                System.out.println("Binding: " + b.name() + "  (remote unavailable: " + e.getMessage() + ")");
            }
        }

        SyncStatus status = new StatusCalculator()
                .status(baseCommit, baseTree, scan.treeHash(), remoteHead, remoteTree);
        System.out.printf("Binding: %s%n  Branch: %s%n  Status: %s%n",
                b.name(), b.branch(), status);
    }
}
