// Stand-in for com.stericson.RootTools.RootTools (RootTools root-check library, not on Maven
// Central): root counts as available when an `su` binary is found on the PATH.
package com.stericson.RootTools;

import java.io.File;

public final class RootTools {

    private RootTools() {
    }

    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (!dir.isEmpty() && new File(dir, "su").isFile()) {
                return true;
            }
        }
        return false;
    }
}
