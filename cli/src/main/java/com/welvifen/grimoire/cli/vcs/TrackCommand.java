/*
 * Adds one binding to the repository's `.grimoire/manifest.yaml`, optionally provisioning its
 * remote root on the server first. The repo root is found from the working directory, and the
 * manifest is loaded and checked for a clashing binding name. With `--create-remote`, provision()
 * calls the remote's API, and the returned root node id becomes the binding's remote node. A new
 * manifest holding the extra binding is validated and then saved. Only when a provision happened
 * is a matching entry also written to `lock.yaml` beside the manifest.
 */
package com.welvifen.grimoire.cli.vcs;

import com.welvifen.grimoire.cli.CliException;
import com.welvifen.grimoire.cli.auth.TokenStore;
import com.welvifen.grimoire.cli.http.VcsApiClient;
import com.welvifen.grimoire.cli.manifest.Binding;
import com.welvifen.grimoire.cli.manifest.LockEntry;
import com.welvifen.grimoire.cli.manifest.LockFile;
import com.welvifen.grimoire.cli.manifest.Manifest;
import com.welvifen.grimoire.cli.manifest.ManifestLoader;
import com.welvifen.grimoire.cli.manifest.ManifestValidator;
import com.welvifen.grimoire.cli.manifest.Remote;
import com.welvifen.grimoire.cli.scan.RepoRootLocator;
import com.welvifen.grimoire.vcs.protocol.dto.ProvisionRequest;
import com.welvifen.grimoire.vcs.protocol.dto.ProvisionResponse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * `grimoire track <path> --name <n> --remote <r> ((--remote-node <id>) | --create-remote --workspace <w> --path <p>) [--type directory|file] [--branch <b>]`.
 * Adds a binding. Re-validates the manifest before writing.
 * {@code --create-remote} provisions the remote tracked root on the server
 * via {@code POST /api/vcs/repositories/provision}.
 */
@CommandLine.Command(name = "track", description = "Track a local folder or file as a binding.")
public class TrackCommand extends RepoCommand {

    @CommandLine.Parameters(index = "0", description = "Local path to track (relative to the repo root).")
    String source;

    @CommandLine.Option(names = "--name", required = true, description = "Binding name.")
    String name;

    @CommandLine.Option(names = "--remote", required = true, description = "Remote name.")
    String remote;

    @CommandLine.Option(names = "--remote-node", description = "Existing remote tracked-root node id.")
    String remoteNode;

    @CommandLine.Option(names = "--create-remote",
            description = "Provision the remote tracked root from --workspace + --path (creating the "
                    + "folder, repository and binding if missing), instead of passing --remote-node.")
    boolean createRemote;

    @CommandLine.Option(names = "--workspace", description = "Workspace id for --create-remote.")
    String workspace;

    @CommandLine.Option(names = "--path", description = "Destination folder path within the workspace for --create-remote, "
            + "e.g. skills/liquibase-audit-guardian.")
    String path;

    /**
     * Plain field initialisers act as picocli defaults when the option is absent; the value also
     * selects the default include pattern in call().
     */
    @CommandLine.Option(names = "--type", description = "directory | file (default: directory).")
    String type = "directory";

    @CommandLine.Option(names = "--branch", description = "Branch (default: main).")
    String branch = "main";

    @Override
    public Integer call() {
        Path repoRoot = new RepoRootLocator().locate(cwd());
        Path grimoireDir = repoRoot.resolve(".grimoire");
        Path manifestPath = grimoireDir.resolve("manifest.yaml");
        ManifestLoader loader = new ManifestLoader();
        Manifest m = loader.load(manifestPath);
        // The name clash is checked before any provisioning, so a duplicate name fails without
        // contacting the server.
        if (m.binding(name).isPresent()) {
            throw new CliException(1, "binding already exists: " + name);
        }

        ProvisionResponse provisioned = null;
        // Without `--create-remote` this is the `--remote-node` value as given, possibly null; any
        // check on it is left to ManifestValidator.
        String effectiveRemoteNode = remoteNode;
        if (createRemote) {
            // The mutual-exclusion check runs only inside this branch, so `--remote-node` alone is
            // accepted and `--workspace`/`--path` are ignored.
            if (remoteNode != null) {
                throw new CliException(1, "--create-remote and --remote-node are mutually exclusive");
            }
            if (isBlank(workspace) || isBlank(path)) {
                throw new CliException(1, "--create-remote requires --workspace and --path");
            }
            provisioned = provision(m);
            effectiveRemoteNode = provisioned.rootNodeId();
        }

        // Copies the loaded bindings into a fresh list and appends to that, then builds a new
        // Manifest with the original version and remotes.
        List<Binding> bindings = new ArrayList<>(m.bindings());
        bindings.add(new Binding(name, remote, effectiveRemoteNode, source, type, branch,
                // default include: a directory binds all files; a single file needs no include
                type.equalsIgnoreCase("directory") ? List.of("**/*") : null, null));
        Manifest updated = new Manifest(m.version(), m.remotes(), bindings);
        // Validation precedes save(), so a manifest that fails validation is never written.
        new ManifestValidator().validate(updated, repoRoot);

        loader.save(manifestPath, updated);
        if (provisioned != null) {
            // Pre-record the provisioned root in lock.yaml for this binding.
            LockFile lock = LockFile.load(grimoireDir.resolve("lock.yaml"));
            // Keyed by binding name, recording the provisioned root node, repository id and
            // branch; the last two fields are left null.
            lock.put(name, new LockEntry(effectiveRemoteNode, provisioned.repositoryId(), branch, null, null));
            lock.save();
            System.out.println("Provisioned '" + path + "' -> repository " + provisioned.repositoryId()
                    + ", node " + provisioned.rootNodeId()
                    + (provisioned.created() ? " (created)." : " (existing)."));
        }
        System.out.println("Tracked '" + source + "' as binding '" + name + "'.");
        return 0;
    }

    /** Runs the provision request against the named remote. */
    private ProvisionResponse provision(Manifest m) {
        // Looks up `--remote` by name in the manifest's remotes and fails if it is unknown or has
        // a blank url.
        Remote r = m.remote(remote).orElseThrow(() -> new CliException(1, "unknown remote: " + remote));
        if (isBlank(r.url())) {
            throw new CliException(1, "remote '" + remote + "' has no url");
        }
        // The token comes from TokenStore keyed by the same remote name used for the url.
        String token = new TokenStore().token(remote);
        VcsApiClient api = new VcsApiClient(r.url(), token);
        // Request fields are workspace, destination path, binding name, two nulls, then branch.
        return api.provision(new ProvisionRequest(workspace, path, name, null, null, branch));
    }

    /**
     * True for null, empty or whitespace-only strings, e.g. `"  "`.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
