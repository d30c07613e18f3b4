package obrolio.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileDeleteUtils {

    /**
     * Deletes a file, or a folder with all it holds. Throws IOException when something can't be
     * deleted. A link is deleted itself, not what it points to.
     */
    public static void delete(File file) throws IOException {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }
}
