/*
 * Small file-system helpers that treat a null path as no file instead of failing.
 */
package com.lanmetra.util;

import java.io.File;

/**
 * Helpers for local files, by path. A null path stands for no file.
 */
public class FileUtils {

    /**
     * Deletes the file, if there is one.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            // The result of delete is ignored, so a missing file is not an error.
            new File(path).delete();
        }
    }

    /**
     * @return True when a file exists at the path.
     */
    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * @return The file's size in bytes; 0 when there is no file.
     */
    public static long getFileSize(String path) {
        // File.length also gives 0 for a path where nothing exists.
        return path != null ? new File(path).length() : 0;
    }
}
