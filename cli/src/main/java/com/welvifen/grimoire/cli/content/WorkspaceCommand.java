/*
 * Two subcommands over workspaces, each resolving the tenant through ContentCommand before a
 * single API call. ListWorkspaces queries by scope and prints a table or JSON; Create posts a name
 * with the acting principal as owner and echoes the name and id from the server response.
 */
package com.welvifen.grimoire.cli.content;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * {@code grimoire workspace} — workspaces outside a local clone: {@code list} and {@code create} (the acting principal
 * becomes the owner).
 */
@Command(
        name = "workspace",
        description = "Workspaces: list what the principal can see, create new ones.",
        subcommands = {WorkspaceCommand.ListWorkspaces.class, WorkspaceCommand.Create.class})
public class WorkspaceCommand implements Runnable {

    // Prints usage when "workspace" runs without a subcommand.
    @Override
    public void run() {
        new CommandLine(this).usage(System.out);
    }

    @Command(
            name = "list",
            description = "List the workspaces available to the principal.")
    static class ListWorkspaces extends ContentCommand {

        @Option(
                names = "--scope",
                description = "ALL | OWNED | SHARED (default: ALL).",
                defaultValue = "ALL")
        String scope;

        @Option(
                names = "--json",
                description = "Print the raw workspace items as JSON.")
        boolean json;

        @Override
        public Integer call() {
            String tenant = tenantCode();
            // The scope is trimmed and upper-cased but not checked against ALL, OWNED and SHARED
            // here, so "owned" is sent as "OWNED" and any other value goes to the server as typed.
            JsonNode items = api().listWorkspaces(tenant, scope.trim().toUpperCase());
            if (json) {
                System.out.println(items.toPrettyString());
                return 0;
            }
            // An empty result prints a message naming the tenant instead of a header-only table.
            if (!items.elements().hasNext()) {
                System.out.println("No workspaces available for this principal (tenant " + tenant + ").");
                return 0;
            }
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[] {"ID", "NAME", "CODE", "ROLE"});
            for (JsonNode w : items) {
                // Absent fields, such as a missing currentUserRole, render as "—".
                rows.add(new String[] {text(w, "id"), text(w, "name"), text(w, "code"), text(w, "currentUserRole")});
            }
            printTable(rows);
            return 0;
        }
    }

    @Command(
            name = "create",
            description = "Create a workspace owned by the acting principal.")
    static class Create extends ContentCommand {

        @Option(
                names = "--name",
                required = true,
                description = "Workspace name (unique per tenant).")
        String name;

        @Option(names = "--principal", description = "Owner principal id. Default: from the token's identity claims.")
        String principalOption;

        @Option(
                names = "--json",
                description = "Print the created workspace as JSON.")
        boolean json;

        @Override
        public Integer call() {
            // Java evaluates the receiver api() before the arguments, so the API client is built
            // before tenantCode() and then principal() are resolved.
            JsonNode ws = api().createWorkspace(tenantCode(), name.trim(), principal(principalOption));
            if (json) {
                System.out.println(ws == null ? "{}" : ws.toPrettyString());
                return 0;
            }
            // The confirmation shows the name as returned by the server, not the --name option
            // value.
            System.out.println("Created workspace '" + text(ws, "name") + "' (" + text(ws, "id") + ")");
            return 0;
        }
    }
}
