/*
 * Pushes one named binding, or every binding with --all, as a commit on its remote branch. For
 * each binding it scans the tracked tree and takes the repository id from --repository or the
 * lock. It checks that the remote branch head still equals the locked base commit and uploads only
 * the blobs the server lacks. It then creates the commit and saves the new commit id as the lock's
 * base.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.welvifen.grimoire.cli.scan.ScanResult;
import com.welvifen.grimoire.cli.scan.TreeScanner;
import com.welvifen.grimoire.vcs.protocol.dto.CommitRequest;
import com.welvifen.grimoire.vcs.protocol.dto.CommitResponse;
import com.welvifen.grimoire.vcs.protocol.dto.Entry;
import com.welvifen.grimoire.vcs.protocol.dto.UploadBlobRequest;

import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import picocli.CommandLine;

@CommandLine.Command(name = "push", description = "Push a binding's tracked tree as a commit.")
public class PushCommand extends RepoCommand {

    @CommandLine.Parameters(index = "0", arity = "0..1", description = "Binding to push.")
    String binding;

    @CommandLine.Option(names = {"-m", "--message"}, description = "Commit message.")
    String message = "";

    @CommandLine.Option(names = "--repository", description = "Repository id (bootstraps the lock on first push).")
    String repositoryId;

    @CommandLine.Option(names = "--all", description = "Push every binding.")
    boolean all;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        // Exits with code 1 when neither a binding nor --all is given; if both are given, --all
        // wins at the next step.
        if (binding == null && !all) {
            throw new CliException(1, "specify a binding, or use --all");
        }
        List<Binding> targets = all
                ? ctx.manifest().bindings()
                : List.of(ctx.requireBinding(binding));
        for (Binding b : targets) {
            pushOne(ctx, b);
        }
        return 0;
    }

    private void pushOne(CliContext ctx, Binding b) {
        ScanResult scan = new TreeScanner().scan(ctx.repoRoot(), b);

        Optional<LockEntry> locked = ctx.lock().get(b.name());
        // --repository overrides the lock for every target, so combined with --all it sends all
        // bindings to the same repository.
        String repoId = repositoryId != null
                ? repositoryId
                : locked.map(LockEntry::repositoryId).orElse(null);
        if (repoId == null) {
            throw new CliException(1,
                    "no repository for binding '" + b.name() + "' — pass --repository");
        }
        // On a first push there is no lock entry, so the base is null, and the head check below
        // passes only when the server reports a null head.
        String baseCommitId = locked.map(LockEntry::baseCommitId).orElse(null);

        VcsApiClient api = ctx.apiClient(b);

        // Fail fast when the remote branch head no longer matches the locked base.
        String remoteHead = api.branchHead(repoId, b.branch());
        if (!Objects.equals(remoteHead, baseCommitId)) {
            throw new CliException(2,
                    "remote '" + b.name() + "' has moved (head " + remoteHead
                            + " != base " + baseCommitId + ") — pull/sync first");
        }

        // Only hashes the server reports missing are uploaded; each one is looked up in the scan's
        // blob map and sent base64-encoded with its byte length.
        List<String> missing = api.blobCheckMissing(List.copyOf(scan.blobs().keySet()));
        for (String hash : missing) {
            byte[] bytes = scan.blobs().get(hash);
            // Several paths can share one blob, so the media type comes from the first entry with
            // that hash, or is null if no entry has it.
            String media = mediaFor(scan.entries(), hash);
            api.uploadBlob(new UploadBlobRequest("SHA-256", hash, bytes.length, media,
                    Base64.getEncoder().encodeToString(bytes)));
        }

        CommitResponse resp = api.createCommit(repoId, new CommitRequest(
                repoId,
                b.remoteNodeId(),
                b.branch(),
                baseCommitId,
                message,
                scan.treeHash(),
                scan.entries(),
                PushOrigin.detect(ctx.repoRoot())));

        // The lock changes only after the commit succeeds, so this commit becomes the base the
        // next push must match. Saving after each binding keeps earlier bindings recorded if a
        // later one fails under --all.
        ctx.lock().put(b.name(), new LockEntry(b.remoteNodeId(), repoId, b.branch(),
                resp.commitId(), scan.treeHash()));
        ctx.lock().save();

        System.out.println("Pushed '" + b.name() + "' -> commit " + resp.commitId());
    }

    private static String mediaFor(List<Entry> entries, String hash) {
        return entries.stream()
                .filter(e -> hash.equals(e.blobHash()))
                .findFirst()
                .map(Entry::mediaType)
                .orElse(null);
    }
}
