/*
 * Compiles include and exclude glob lists into default-filesystem `PathMatcher`s once, at
 * construction. `accepts` then takes a relative path and keeps it only when some include matches
 * and no exclude does.
 */
package com.welvifen.grimoire.cli.scan;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

/**
 * Include/exclude matching with the Git-`.gitignore`-style {@code **}-prefix rule: a pattern
 * {@code **}{@code /X} also matches {@code X} at the tracked-directory root.
 */
public final class IncludeExclude {

    private final List<PathMatcher> includes = new ArrayList<>();
    private final List<PathMatcher> excludes = new ArrayList<>();

    public IncludeExclude(List<String> include, List<String> exclude) {
        List<String> inc = include == null || include.isEmpty() ? List.of("**/*") : include;
        for (String g : inc) {
            addExpanded(includes, g);
        }
        if (exclude != null) {
            for (String g : exclude) {
                addExpanded(excludes, g);
            }
        }
    }

    private static void addExpanded(List<PathMatcher> into, String glob) {
        into.add(matcher(glob));
        if (glob.startsWith("**/")) {
            into.add(matcher(glob.substring(3)));
        }
    }

    private static PathMatcher matcher(String glob) {
        return FileSystems.getDefault().getPathMatcher("glob:" + glob);
    }

    /** Whether a {@code /}-separated relative path is accepted. */
    public boolean accepts(String relPath) {
        Path p = Path.of(relPath);
        boolean included = includes.stream().anyMatch(m -> m.matches(p));
        if (!included) {
            return false;
        }
        // Exclusion wins: a path matched by both lists is rejected.
        return excludes.stream().noneMatch(m -> m.matches(p));
    }
}
