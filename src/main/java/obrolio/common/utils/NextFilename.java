/*
 * Picks a file path that does not exist yet by adding or increasing a numeric "_n" suffix before
 * the extension.
 */
package obrolio.common.utils;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NextFilename {

    /**
     * If name.ext is free, it is returned as is. Otherwise numbering starts at 2, so when
     * "report.txt" exists the result is "report_2.txt", and then "report_3.txt" if that one exists
     * too.
     */
    public static Path generate(Path folder, String name, String ext) {
        Path file = FileSystems.getDefault().getPath(folder.toString(),
                name + "." + ext);
        if (Files.exists(file)) {
            // Find the next unused number index
            int i = 1;
            do {
                i++;
                file = file.resolveSibling(name + "_" + i + "." + ext);
            } while (Files.exists(file));
        }
        return file;
    }

    // Append index for file
    public static Path generate(Path file) {
        if (Files.exists(file)) {

            // The greedy first group makes the match use the last "_digits." in the name, so
            // "a_1.txt" gives name "a", index 1 and extension "txt".
            Pattern p = Pattern.compile("(.*)_(\\d+)\\.(.*)");

            String name = file.getFileName().toString(),
                    ext = "";
            Matcher m = p.matcher(name);
            int i = 1;

            if (m.matches()) {  // match "uuuu_n.mmm"
                name = m.group(1);
                ext = m.group(3);
                // Numbering continues from the existing index, so an existing "a_1.txt" leads to
                // "a_2.txt".
                i = Integer.parseInt(m.group(2));
            } else {    // match "uuuu.xxx"
                // This split is also at the last dot, so "a.b.txt" becomes name "a.b" and
                // extension "txt", which leads to "a.b_2.txt".
                p = Pattern.compile("(.*)\\.(.*)");
                m = p.matcher(name);
                if (m.matches()) {
                    name = m.group(1);
                    ext = m.group(2);
                }
            }

            // Find the next unused number index
            do {
                i++;
                file = file.resolveSibling(name + "_" + i + "." + ext);
            } while (Files.exists(file));
        }
        return file;
    }

    /**
     * Prints the next free name for a sample path.
     */
    public static void main(String[] args) {
        Path path = FileSystems.getDefault().getPath("C:/ME2014/a_1.txt");
        System.out.println(NextFilename.generate(path));
    }
}
