/*
 * Asks the server to restore a commit for a server-side binding id and prints the new commit id
 * the server returns. The local binding only selects the API client and supplies the name shown in
 * the output. The lock and the local files are left unchanged, so the checkout stays at its old
 * commit until the suggested pull is run.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.vcs.protocol.dto.CommitResponse;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "restore", description = "Restore an earlier commit (server creates a new commit).")
public class RestoreCommand extends RepoCommand {

    @Parameters(index = "0", description = "Binding.")
    String binding;

    @Parameters(index = "1", description = "Commit id to restore.")
    String commit;

    @Option(names = "--binding-id", required = true, description = "Server-side binding id.")
    String bindingId;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        Binding b = ctx.requireBinding(binding);
        VcsApiClient api = ctx.apiClient(b);

        CommitResponse resp = api.restore(bindingId, commit);
        System.out.println("Restored '" + b.name() + "' -> new commit " + resp.commitId());
        System.out.println("Run: grimoire vcs pull " + binding + "   to update your local checkout.");
        return 0;
    }
}
