package io.liftoff.liftoffads.utils

import android.os.Build
import java.io.File

/**
 * Facts about the device and its storage.
 */
object EnvUtils {
    /**
     * The bytes of all files under [directory]; 0 when there is none.
     */
    fun getDirectorySize(directory: File): Long =
        directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Compares with the running device's API level: 24 gives true on API 24 or later.
     */
    fun versionGreaterThanOrEqualTo(version: Int): Boolean = Build.VERSION.SDK_INT >= version
}
