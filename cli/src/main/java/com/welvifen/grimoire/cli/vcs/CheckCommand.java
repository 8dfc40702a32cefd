/*
 * Checks each target binding, either the one named or every binding in the manifest. It probes the
 * binding's remote, then asks the server for the binding's branch head. Probe results are cached
 * per remote name in a map, so later bindings on the same remote reuse the first probe's outcome;
 * a cached null records an unreachable remote. Each binding check yields an exit code, and the
 * command returns the largest one seen, so a single failing binding raises the overall code.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliContext;
import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.welvifen.grimoire.cli.manifest.Remote;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "check", description = "Check connectivity between this repo and the Grimoire server.")
public class CheckCommand extends RepoCommand {

    @Parameters(index = "0", arity = "0..1", description = "Binding to check (default: all).")
    String binding;

    @Override
    public Integer call() {
        CliContext ctx = ctx();
        List<Binding> targets = binding != null
                ? List.of(ctx.requireBinding(binding))
                : ctx.manifest().bindings();

        if (targets.isEmpty()) {
            System.out.println("No bindings tracked — nothing to check.");
            return 0;
        }

        // Holds the maximum code so far; for example, bindings returning 0, 3 and 0 make the
        // command exit with 3.
        int worst = 0;
        // Group by remote to probe once per remote.
        Map<String, Integer> remoteProbe = new LinkedHashMap<>();
        for (Binding b : targets) {
            String remoteName = b.remote();
            // Uses containsKey rather than testing get for null, because a stored null means
            // "unreachable" and must not cause the remote to be probed again.
            if (!remoteProbe.containsKey(remoteName)) {
                remoteProbe.put(remoteName, probeRemote(ctx, b));
            }
            Integer probe = remoteProbe.get(remoteName);
            worst = Math.max(worst, checkBinding(ctx, b, probe));
        }
        return worst;
    }

    /**
     * The API client is built from the first binding seen for this remote, and that result then
     * stands for every binding sharing the remote name.
     */
    private Integer probeRemote(CliContext ctx, Binding b) {
        Remote remote = ctx.manifest().remote(b.remote()).orElse(null);
        String url = remote == null ? "(unconfigured)" : remote.url();
        try {
            int status = ctx.apiClient(b).probeStatus();
            // A 401 or 403 still counts as reachable because the server answered; the raw status
            // is returned either way.
            String auth = (status == 401 || status == 403) ? "reachable, authentication required" : "reachable";
            System.out.println("Remote '" + b.remote() + "' (" + url + "): " + auth);
            return status;
        } catch (CliException e) {
            System.out.println("Remote '" + b.remote() + "' (" + url + "): UNREACHABLE — " + e.getMessage());
            // Null is the marker checkBinding reads as "remote never answered".
            return null;
        }
    }

    private int checkBinding(CliContext ctx, Binding b, Integer probeStatus) {
        // An unreachable remote short-circuits with code 4 without another request to the server.
        if (probeStatus == null) {
            System.out.println("  binding '" + b.name() + "': UNREACHABLE (server not answering)");
            return 4;
        }
        Optional<LockEntry> locked = ctx.lock().get(b.name());
        // A binding with no lock entry, or no repository id in it, is reported but returns 0, so
        // it does not raise the overall exit code.
        if (locked.isEmpty() || locked.get().repositoryId() == null) {
            System.out.println("  binding '" + b.name() + "': NOT_SYNCED (no lock yet — push or pull with --repository first)");
            return 0;
        }
        LockEntry lock = locked.get();
        try {
            VcsApiClient api = ctx.apiClient(b);
            String head = api.branchHead(lock.repositoryId(), b.branch());
            System.out.println("  binding '" + b.name() + "': CONNECTED (repository " + lock.repositoryId()
                    + ", branch " + b.branch() + ", head " + (head == null ? "(empty)" : head) + ")");
            return 0;
        } catch (CliException e) {
            // The exception's exit code becomes the binding's result. Code 3 is labelled
            // AUTH_FAILED, code 4 UNREACHABLE, and any other code NOT_ACCESSIBLE.
            String state = switch (e.exitCode()) {
                case 3 -> "AUTH_FAILED";
                case 4 -> "UNREACHABLE";
                default -> "NOT_ACCESSIBLE";
            };
            System.out.println("  binding '" + b.name() + "': " + state + " — " + e.getMessage());
            return e.exitCode();
        }
    }
}
