/*
 * Compares a binding's local files, found by scanning the repository, with the file entries at the
 * remote branch head, and prints the added, modified and removed paths. Both sides are reduced to
 * path-to-blob-hash maps and handed to ChangePlan.diff, with remote first. If there is no locked
 * repository id or the branch has no head, the remote map stays empty.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.welvifen.grimoire.cli.scan.ScanResult;
import com.welvifen.grimoire.cli.scan.TreeScanner;
import com.welvifen.grimoire.cli.sync.ChangePlan;
import com.welvifen.grimoire.vcs.protocol.dto.Entry;
import com.welvifen.grimoire.vcs.protocol.dto.ManifestResponse;
import com.welvifen.grimoire.vcs.protocol.model.EntryType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "diff", description = "Show local changes vs the remote head.")
public class DiffCommand extends RepoCommand {

    @Parameters(index = "0", description = "Binding.")
    String binding;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        Binding b = ctx.requireBinding(binding);

        ScanResult scan = new TreeScanner().scan(ctx.repoRoot(), b);
        Map<String, String> local = new LinkedHashMap<>();
        for (Entry e : scan.entries()) {
            local.put(e.path(), e.blobHash());
        }

        Map<String, String> remote = new LinkedHashMap<>();
        Optional<LockEntry> locked = ctx.lock().get(b.name());
        // With no lock entry or no repository id, the server is not contacted and every local path
        // will show up on the local side only.
        String repoId = locked.map(l -> l.repositoryId()).orElse(null);
        if (repoId != null) {
            VcsApiClient api = ctx.apiClient(b);
            String head = api.branchHead(repoId, b.branch());
            if (head != null) {
                ManifestResponse m = api.manifest(repoId, head);
                for (Entry e : m.entries()) {
                    // Only FILE entries go into the remote map and other entry types are skipped;
                    // the local scan entries are taken as they come.
                    if (e.type() == EntryType.FILE) remote.put(e.path(), e.blobHash());
                }
            }
        }

        ChangePlan plan = ChangePlan.diff(remote, local);
        if (plan.isEmpty()) {
            System.out.println("No changes.");
        } else {
            plan.added().forEach(p -> System.out.println("  + " + p));
            plan.modified().forEach(p -> System.out.println("  ~ " + p));
            plan.removed().forEach(p -> System.out.println("  - " + p));
        }
        // Returns 0 whether or not changes were found.
        return 0;
    }
}
