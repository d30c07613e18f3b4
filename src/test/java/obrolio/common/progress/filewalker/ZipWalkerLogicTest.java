/*
 * Tests ZipWalkerLogic on archives built in memory. It must report each entry and open an archive
 * stored inside as a child walk reported through a cloned listener. It must also leave the save
 * folder empty and leave no file under the temporary folder open. A damaged archive must give no
 * events at all. The listener records events as text in one shared list and indents child walks,
 * so the nesting shows in the log.
 */
package obrolio.common.progress.filewalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipWalkerLogicTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records each event with the listener's prefix, and whether the extracted copy is there.
     */
    static class RecordingListener extends ZipListener {
        /**
         * Shared between a listener and each child cloned from it, so nested events land in one
         * list in the order they are sent.
         */
        final List<String> events;
        final String prefix;

        RecordingListener(List<String> events, String prefix) {
            this.events = events;
            this.prefix = prefix;
        }

        @Override
        public void dispatch(ZipWalkerEvent event) {
            // The suffix missing marks an event whose zipped path doesn't exist when it is
            // dispatched; the expected lists have no such suffix, so every reported path must
            // exist at that moment.
            events.add(prefix + event.getType() + " " + event.getZipPath()
                    + (Files.exists(event.getZippedPath()) ? "" : " missing"));
        }

        @Override
        public ZipListener cloneChild() {
            // Each level of nesting adds two spaces to the prefix.
            return new RecordingListener(events, prefix + "  ");
        }
    }

    /**
     * An archive of the given entries, a name ending in "/" for a folder.
     */
    public static byte[] zip(Object... namesAndContents) throws IOException {
        // Arguments alternate name and contents: the bytes for the name at index i are at i + 1,
        // so an odd count runs past the end of the array at the last name.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the end of the archive, so the bytes are taken only
        // after the try block ends.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                out.write((byte[]) namesAndContents[i + 1]);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The files that this JVM holds open, as Linux's /proc names them.
     */
    private static List<Path> openFiles() throws IOException {
        // Each entry of /proc/self/fd is a link to what that descriptor has open.
        Path fds = Paths.get("/proc/self/fd");
        // Where this folder doesn't exist, the test is skipped rather than failed.
        Assume.assumeTrue(Files.isDirectory(fds));
        List<Path> open = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(fds)) {
            for (Path fd : stream) {
                // readSymbolicLink is called only on entries that are links.
                if (Files.isSymbolicLink(fd)) {
                    open.add(Files.readSymbolicLink(fd));
                }
            }
        }
        return open;
    }

    private List<String> walk(Path archive, File saveDir) {
        List<String> events = new ArrayList<>();
        // Runs the walk to the end with a root-level recording listener whose prefix is empty.
        ZipWalkerLogic logic = new ZipWalkerLogic(archive, saveDir.getPath(), true);
        logic.setZipListener(new RecordingListener(events, ""));
        logic.run();
        return events;
    }

    @Test
    public void walkExtractsEveryEntryAndNestedArchives() throws IOException {
        byte[] inner = zip("b.txt", "bee".getBytes());
        Path outer = tmp.getRoot().toPath().resolve("outer.zip");
        try (OutputStream out = Files.newOutputStream(outer)) {
            // dir/ is a folder entry with no content; inner.zip holds a complete archive with one
            // file.
            out.write(zip("dir/", new byte[0], "dir/a.txt", "a".getBytes(), "inner.zip", inner));
        }
        File saveDir = tmp.newFolder("out");

        List<String> events = walk(outer, saveDir);
        // Drops the root's own pre and post events, leaving the seven events between them.
        List<String> rootEntries = new ArrayList<>(events.subList(1, events.size() - 1));
        List<String> dirEvents = Arrays.asList("preVisitDirectory /dir", "visitFile /dir/a.txt",
                "postVisitDirectory /dir");
        List<String> innerEvents = Arrays.asList("visitFile /inner.zip", "  preVisitDirectory /",
                "  visitFile /b.txt", "  postVisitDirectory /");
        assertEquals("preVisitDirectory /", events.get(0));
        assertEquals("postVisitDirectory /", events.get(events.size() - 1));
        // The test accepts either order at the root: the folder block first or the nested archive
        // block first.
        if (rootEntries.get(0).equals(dirEvents.get(0))) {
            assertEquals(dirEvents, rootEntries.subList(0, 3));
            // The nested archive gives its own visitFile at the outer level, followed by its whole
            // walk, indented by the cloned listener.
            assertEquals(innerEvents, rootEntries.subList(3, 7));
        } else {
            assertEquals(innerEvents, rootEntries.subList(0, 4));
            assertEquals(dirEvents, rootEntries.subList(4, 7));
        }
        assertEquals(7, rootEntries.size());
        // Nothing extracted remains in the save folder once the walk ends.
        assertEquals(0, saveDir.list().length);
        for (Path open : openFiles()) {
            // toRealPath lets the comparison work where the temporary folder's path passes through
            // a link, since /proc shows resolved paths.
            assertFalse(open + " is still open", open.startsWith(tmp.getRoot().toPath().toRealPath()));
        }
    }

    @Test
    public void damagedArchiveEndsWithNoEntries() throws IOException {
        Path bad = tmp.getRoot().toPath().resolve("bad.zip");
        Files.write(bad, "not an archive".getBytes());
        File saveDir = tmp.newFolder("out");
        // Not even the root's pre and post events are sent.
        assertEquals(Collections.emptyList(), walk(bad, saveDir));
        assertEquals(0, saveDir.list().length);
    }
}
