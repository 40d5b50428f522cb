/*
 * Reports whether the device looks rooted by checking build tags, a Superuser APK, su in known
 * directories, a su lookup command and RootTools, and caches the first answer for the rest of the
 * process.
 */
package com.fenvovo.authenticatorplus;

import android.os.Build;

import java.io.File;
import java.util.List;

public class RootDetector {

  /**
   * Null until the first isDeviceRooted call; afterwards it holds the result, so later calls never
   * repeat the file or command checks.
   */
  private static Boolean cachedRootResult = null;

  public static boolean isDeviceRooted() {

    if (cachedRootResult == null) {
      cachedRootResult = checkRootIndicators()
          || com.stericson.RootTools.RootTools.isRootAvailable();
    }
    return cachedRootResult;
  }

  private static boolean checkRootIndicators() {
    // Evaluated left to right with short-circuiting, so the file checks run before the command in
    // hasSuBinary and stop it once one of them matches.
    return hasTestKeys() || hasSuperuserApk() || hasSuCommand() || hasSuBinary();
  }

  /**
   * Check for a build with test keys.
   */
  public static boolean hasTestKeys() {
    String buildTags = Build.TAGS;
    if (buildTags != null) {
      return buildTags.contains("test-keys");
    }
    return false;
  }

  /**
   * Check for an installed Superuser app.
   */
  public static boolean hasSuperuserApk() {
    try {
      String[] paths = {"/system/app/Superuser.apk"};
      for (String path : paths) {
        File rootFile = new File(path);
        if (rootFile.exists()) {
          return true;
        }
      }
    } catch (Exception ignored) {
      return false;
    }
    return false;
  }

  public static boolean hasSuBinary() {
    List<String> output = new CommandRunner().runCommand(CommandRunner.SuCheckCommand.check_su_binary);
    // `which su` prints the path only when it finds su; no output means no su binary.
    return output != null && !output.isEmpty();
  }

  public static boolean hasSuCommand() {
    return hasBinary("su");
  }

  public static boolean hasBinary(String binaryName) {
    boolean result = false;
    // Each directory ends with a slash so the binary name can be appended directly; the first
    // existing path ends the search.
    String[] paths = {
        "/sbin/",
        "/system/bin/",
        "/system/xbin/",
        "/data/local/xbin/",
        "/data/local/bin/",
        "/system/sd/xbin/",
        "/system/bin/failsafe/",
        "/data/local/",
    };
    for (String path : paths) {
      File rootFile = new File(path + binaryName);
      if (rootFile.exists()) {
        result = true;
        break;
      }
    }
    return result;
  }
}
