/*
 * Fetches a binding's remote branch head, writes that tree into the binding's source path, then
 * records the pulled commit in the lock. The repository id comes from --repository when given,
 * otherwise from the existing lock, which is how a first pull creates the lock entry. PullApplier
 * performs the file changes, downloading blobs through the API client and honouring the deletion
 * and confirmation flags. The lock is updated and saved only after apply returns.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.welvifen.grimoire.cli.scan.IncludeExclude;
import com.welvifen.grimoire.cli.sync.PullApplier;
import com.welvifen.grimoire.vcs.protocol.dto.ManifestResponse;

import java.nio.file.Path;
import java.util.Optional;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "pull", description = "Pull a binding's remote tree into the local source.")
public class PullCommand extends RepoCommand {

    @Parameters(index = "0", arity = "0..1", description = "Binding to pull.")
    String binding;

    @Option(names = "--repository", description = "Repository id (bootstraps the lock).")
    String repositoryId;

    @Option(names = "--allow-deletions", description = "Permit deleting local files removed remotely.")
    boolean allowDeletions;

    @Option(names = "--yes", description = "Skip the destructive-change confirmation.")
    boolean yes;

    @Override
    public Integer call() {
        // The parameter's arity of 0..1 lets picocli accept a missing binding, so its absence is
        // rejected here with exit code 1.
        if (binding == null) {
            throw new CliException(1, "specify a binding to pull");
        }
        CliContext ctx = ctx();
        Binding b = ctx.requireBinding(binding);
        Optional<LockEntry> locked = ctx.lock().get(b.name());

        // An explicit --repository takes precedence over the id already stored in the lock.
        String repoId = repositoryId != null
                ? repositoryId
                : locked.map(l -> l.repositoryId()).orElse(null);
        if (repoId == null) {
            throw new CliException(1,
                    "no repository for binding '" + b.name() + "' — pass --repository");
        }

        VcsApiClient api = ctx.apiClient(b);
        String head = api.branchHead(repoId, b.branch());
        // An empty remote branch returns 0 and leaves both the local files and the lock untouched.
        if (head == null) {
            System.out.println("Remote branch is empty — nothing to pull.");
            return 0;
        }

        ManifestResponse manifest = api.manifest(repoId, head);
        // The binding's source is resolved against the repository root and normalized before any
        // files are written.
        Path source = ctx.repoRoot().resolve(b.source()).normalize();

        new PullApplier().apply(source, b.isDirectory(), new IncludeExclude(b.include(), b.exclude()),
                manifest.entries(), api::getBlob, allowDeletions, yes, System.out);

        // This line is not reached if apply throws, so the lock keeps its previous commit and tree
        // hash.
        ctx.lock().put(b.name(), new LockEntry(
                b.remoteNodeId(), repoId, b.branch(), head, manifest.treeHash()));
        ctx.lock().save();
        System.out.println("Pulled '" + b.name() + "' @ commit " + head);
        return 0;
    }
}
