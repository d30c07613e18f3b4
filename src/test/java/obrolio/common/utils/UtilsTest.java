/*
 * Tests the package's file, size, hashing, naming and text utilities against fixed expected
 * values. Each test builds its files inside a JUnit TemporaryFolder, which the rule creates fresh
 * before every test and deletes afterwards. Three tests change global state (System.out, the
 * default Locale, the static TestFolder.path) and put it back in a finally block, so a failing
 * assertion cannot leak into later tests.
 */
package obrolio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent directories are created first because Files.write does not create them. The written
     * path is returned so callers can chain toFile().
     */
    private Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes("UTF-8"));
    }

    /**
     * What main prints, with its line ends made "\n".
     */
    private static String printedBy(Runnable main) {
        // The original stream is kept so it can be put back after main runs.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            // Restoring in finally keeps later output on the console even if main throws.
            System.setOut(out);
        }
        // Platform line ends become "\n", so expected strings match on every OS.
        return bytes.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void traverseDirVisitsBreadthFirstAndCounts() throws IOException {
        File root = tmp.newFolder("root");
        write(root.toPath().resolve("d/e/deep.txt"), "12345");
        write(root.toPath().resolve("top.txt"), "123");

        List<String> visited = new ArrayList<>();
        TraverseDir traverse = new TraverseDir(root, new TraverseDir.CallBack() {
            @Override
            public void visitFile(File file) {
                visited.add(root.toPath().relativize(file.toPath()).toString());
            }
        });
        // oneStep is called until it returns false; the loop body is empty because the callback
        // does the collecting.
        while (traverse.oneStep()) {
        }
        assertEquals(4, visited.size());
        // The two direct children must come first, in either order, since listing order is not
        // fixed.
        assertTrue(visited.subList(0, 2).containsAll(Arrays.asList("d", "top.txt")));
        assertEquals(Arrays.asList("d/e", "d/e/deep.txt"), visited.subList(2, 4));

        // Directories count as entries: d, d/e, deep.txt and top.txt make 4. Excluding directories
        // leaves 2, and the sizes sum to 5 + 3 = 8 bytes.
        assertEquals(4, TraverseDir.getFileNumberInFolder(root, false));
        assertEquals(2, TraverseDir.getFileExcludingDirNumberInFolder(root.getPath()));
        assertEquals(8, TraverseDir.getSizeForFolder(root.getPath()));
        assertEquals(0, TraverseDir.getFileNumberInFolder(tmp.newFolder("empty").getPath(), false));
    }

    @Test
    public void dataSizeStepsThroughUnits() {
        Locale locale = Locale.getDefault();
        // The US locale makes the decimal separator ".", so the expected strings hold on any
        // machine.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("0 Byte", DataSizeConverter.getSize(0));
            assertEquals("1023 Byte", DataSizeConverter.getSize(1023));
            assertEquals("1.00 KB", DataSizeConverter.getSize(1024));
            assertEquals("1.50 KB", DataSizeConverter.getSize(1536));
            assertEquals("1.00 MB", DataSizeConverter.getSize(1L << 20));
            assertEquals("1.00 GB", DataSizeConverter.getSize(1L << 30));
            // 2 << 40 bytes is 2 TB but prints as 2048.00 GB, so GB is the largest unit.
            assertEquals("2048.00 GB", DataSizeConverter.getSize(2L << 40));
            // One byte below 1 GB still reports megabytes.
            assertEquals(DataSizeConverter.UNIT.UNIT_MEGABYTE,
                    DataSizeConverter.convertToAppropriateUnit((1L << 30) - 1).getUnit());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void fileNamesSplitAndJoin() {
        // The suffix is the text after the last dot. A name that only starts with a dot yields the
        // rest of the name, and a name with no dot or a trailing dot yields "".
        assertEquals("gz", FileNameUtils.getSuffixPart("a.tar.gz"));
        assertEquals("bashrc", FileNameUtils.getSuffixPart(".bashrc"));
        assertEquals("", FileNameUtils.getSuffixPart("README"));
        assertEquals("", FileNameUtils.getSuffixPart("name."));
        assertEquals("dir" + File.separator + "a.txt", FileNameUtils.concat("dir", "a.txt"));
    }

    @Test
    public void serializeRoundTrips() throws Exception {
        File file = tmp.newFile("list.ser");
        ArrayList<String> list = new ArrayList<>(Arrays.asList("one", "two"));
        FileSerializeUtil.serialize(list, file);
        assertEquals(list, FileSerializeUtil.deserialize(file));
    }

    @Test
    public void hashesAreLowercaseHexWithLeadingZeros() throws Exception {
        File file = write(tmp.getRoot().toPath().resolve("abc.txt"), "abc").toFile();
        // These are the well-known SHA-1 and MD5 digests of "abc", written as lowercase hex with
        // leading zeros kept.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtil.computeSHA1(file));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.computeMD5(file));
    }

    @Test
    public void chineseTextIsFound() {
        assertFalse(LanguageUtil.isChiness("abc"));
        assertTrue(LanguageUtil.isChiness("a我的"));
        // main prints one boolean per line.
        assertEquals("false\ntrue\n", printedBy(() -> LanguageUtil.main(new String[0])));
    }

    @Test
    public void nextFilenameTakesFirstUnusedNumber() throws IOException {
        Path folder = tmp.getRoot().toPath();
        // A free base name is returned unchanged. Otherwise _2, _3 and so on are tried, and the
        // first unused one is taken.
        assertEquals(folder.resolve("a.txt"), NextFilename.generate(folder, "a", "txt"));
        write(folder.resolve("a.txt"), "");
        assertEquals(folder.resolve("a_2.txt"), NextFilename.generate(folder, "a", "txt"));
        write(folder.resolve("a_2.txt"), "");
        assertEquals(folder.resolve("a_3.txt"), NextFilename.generate(folder, "a", "txt"));

        // Given a path, an existing trailing number is parsed and incremented. b_5 becomes b_6,
        // and a.txt skips to a_3 because a_2 exists.
        assertEquals(folder.resolve("a_3.txt"), NextFilename.generate(folder.resolve("a.txt")));
        write(folder.resolve("b_5.txt"), "");
        assertEquals(folder.resolve("b_6.txt"), NextFilename.generate(folder.resolve("b_5.txt")));
        assertEquals(folder.resolve("c.txt"), NextFilename.generate(folder.resolve("c.txt")));
        assertEquals("C:/ME2014/a_1.txt\n", printedBy(() -> NextFilename.main(new String[0])));
    }

    @Test
    public void testFolderDeletesOnlyItsFiles() throws IOException {
        // The static path is pointed at the temporary root and restored in finally.
        Path saved = TestFolder.path;
        TestFolder.path = tmp.getRoot().toPath();
        try {
            write(TestFolder.path.resolve("file.txt"), "x");
            write(TestFolder.path.resolve("sub/kept.txt"), "x");
            // prepare removes the folder's top-level files but leaves files in subfolders.
            assertEquals(TestFolder.path, TestFolder.prepare());
            assertFalse(Files.exists(TestFolder.path.resolve("file.txt")));
            assertTrue(Files.exists(TestFolder.path.resolve("sub/kept.txt")));

            write(TestFolder.path.resolve("again.txt"), "x");
            TestFolder.main(new String[0]);
            assertFalse(Files.exists(TestFolder.get().resolve("again.txt")));
        } finally {
            TestFolder.path = saved;
        }
    }
}
