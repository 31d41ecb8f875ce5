/*
 * Returns true as soon as either check matches, build tags first, then a file from a fixed list;
 * nothing is cached, so each call rereads Build.TAGS and the file system.
 */
package com.pelnevik.alturario;

import android.os.Build;

import java.io.File;

/**
 * Rough check for a rooted device: a test-keys build or an su binary in a usual place.
 */
public class RootUtil {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public static boolean isDeviceRooted() {
        return checkBuildTags() || checkSuPaths();
    }

    private static boolean checkBuildTags() {
        String buildTags = Build.TAGS;
        // A null TAGS value counts as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkSuPaths() {
        for (String path : SU_PATHS) {
            // Stops at the first listed path that exists.
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
