/*
 * String helpers for file names: extracting the extension after the last dot, and joining path
 * parts with the platform separator.
 */
package obrolio.common.utils;

import java.nio.file.Paths;

public class FileNameUtils {

    /**
     * For example, "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and both "name." and "name"
     * give "".
     */
    public static String getSuffixPart(String fileName) {
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return "";
        } else if (index == fileName.length() - 1) {
            return "";
        } else {
            return fileName.substring(index + 1);
        }
    }

    public static String concat(String prefix, String last) {
        // concat using Path
        return Paths.get(prefix, last).toString();
    }

}
