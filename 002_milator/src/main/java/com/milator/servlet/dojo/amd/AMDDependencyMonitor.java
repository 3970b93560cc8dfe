package com.MilaTor.servlet.dojo.amd;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>This class is intended to track the dependices used with AMD DOJO functions so they can be added to a file to be placed
 * in the dojo layers system.
 * </p>
 */
public class AMDDependencyMonitor {
    private static boolean					track			= false;

    private static Set<String>				deps			= null;

    private AMDDependencyMonitor() {
        ;
    }

    /**
     * Do we track the AMD dependencies?
     * 
     * @return Return true if we keep track of the current AMD dependencies.
     */
    public final static boolean trackDependencies() {
        return track;
    }

    /**
     * Set the flag to track dependencies.
     * 
     * @param track
     *            Set this to true, if we need to track AMD Dependencies.
     */
    public static final void setTrackDependencies(final boolean track) {
        AMDDependencyMonitor.track = track;
        if (AMDDependencyMonitor.track) {
            if (AMDDependencyMonitor.deps == null) {
                AMDDependencyMonitor.deps = Collections.synchronizedSet(new HashSet<String>());
            }
        } else {
            if (AMDDependencyMonitor.deps != null) {
                AMDDependencyMonitor.deps.clear();
            }
        }
    }

    /**
     * Add an array of dependencies to the dependencies list.
     * 
     * @param dependencies
     *            These are the dependencies.
     */
    public static void addDependencies(final String[] dependencies) {
        if (!track) {
            return;
        }
        for (String sDep : dependencies) {
            if (!deps.contains(sDep)) {
                deps.add(sDep);
            }
        }
    }

    /**
     * Add a dependency to the tracked dependencies.
     * 
     * @param dependency
     *            The dependency we need to add.
     */
    public static void addDependency(final String dependency) {
        if (!track) {
            return;
        }
        if (!deps.contains(dependency)) {
            deps.add(dependency);
        }
    }

    /**
     * Print the current dependencices to a string.
     * 
     * @return either null if there are no tracked dependencies or a sorted list of dependencies.
     */
    public static String print() {
        if ((deps == null) || deps.isEmpty()) {
            return null;
        }
        String[] list = deps.toArray(new String[deps.size()]);
        Arrays.sort(list);
        StringBuilder buf = new StringBuilder(deps.size() * 64);

        for (String sDep : list) {
            buf.append('\n').append('"').append(sDep).append("\",");
        }
        buf.setLength(buf.length() - 1);
        return buf.toString();
    }
}
