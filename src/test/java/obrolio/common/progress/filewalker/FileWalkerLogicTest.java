/*
 * Tests FileWalkerLogic against Files.walkFileTree: the same RecordingVisitor setup is run through
 * both walkers, and their call logs must match. The fixture is a small tree under a temporary
 * root, with a nested folder and five files. The tests cover a plain walk and the step events it
 * sends, each of SKIP_SUBTREE, SKIP_SIBLINGS and TERMINATE answered at several points, an
 * exception thrown by the visitor, and a start that is missing or is a single file.
 */
package obrolio.common.progress.filewalker;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obrolio.common.progress.Logic;

public class FileWalkerLogicTest {

    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so makeTree
     * always starts from empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path root;

    /**
     * Records each call, and answers `answer` for the file or directory named `at`.
     */
    static class RecordingVisitor extends SimpleFileVisitor<Path> {
        /**
         * Each entry holds the call kind and the file name only, so logs from the two walkers can
         * be compared directly.
         */
        final List<String> calls = new ArrayList<>();
        final String at;
        final FileVisitResult answer;

        RecordingVisitor(String at, FileVisitResult answer) {
            this.at = at;
            this.answer = answer;
        }

        /**
         * Matching is by file name, so at can name a file or folder anywhere in the tree; a null
         * at never matches, so the walk always continues.
         */
        private FileVisitResult record(String call, Path file) {
            calls.add(call + " " + file.getFileName());
            return file.getFileName().toString().equals(at) ? answer : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            return record("pre", dir);
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            return record("file", file);
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // The exception's simple class name goes into the log, so a failure must be of the
            // same class in both walks for the logs to match.
            return record("failed " + exc.getClass().getSimpleName(), file);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            return record("post", dir);
        }
    }

    @Before
    public void makeTree() throws IOException {
        root = tmp.newFolder("root").toPath();
        for (String dir : new String[] { "a", "a/sub", "b" }) {
            Files.createDirectories(root.resolve(dir));
        }
        // Each file holds its own relative name as bytes; no test reads the contents.
        for (String file : new String[] { "a/1.txt", "a/2.txt", "a/sub/3.txt", "b/4.txt", "5.txt" }) {
            Files.write(root.resolve(file), file.getBytes());
        }
    }

    /**
     * Runs the logic under test with a new visitor and returns that visitor's log.
     */
    private List<String> walk(Path start, String at, FileVisitResult answer) {
        RecordingVisitor visitor = new RecordingVisitor(at, answer);
        new FileWalkerLogic(start, visitor).run();
        return visitor.calls;
    }

    /**
     * The reference log: the same visitor setup handed to the library walker.
     */
    private List<String> expected(Path start, String at, FileVisitResult answer) throws IOException {
        RecordingVisitor visitor = new RecordingVisitor(at, answer);
        Files.walkFileTree(start, visitor);
        return visitor.calls;
    }

    @Test
    public void walkCallsVisitorInWalkFileTreeOrderAndReportsEachPath() throws IOException {
        // A null target and answer: every visit continues.
        RecordingVisitor visitor = new RecordingVisitor(null, null);
        FileWalkerLogic logic = new FileWalkerLogic(root, visitor);
        List<String> stepValues = new ArrayList<>();
        // Only events named EVENT_START_ONESTEP are kept, with their value as text.
        logic.addIEventNotifier(event -> {
            if (event.getName().equals(Logic.EVENT_START_ONESTEP)) {
                stepValues.add(event.getValue().toString());
            }
        });
        logic.run();

        List<String> expected = expected(root, null, null);
        // Thirteen calls: a pre and a post for each of the four folders root, a, sub and b, plus
        // one file call for each of the five files.
        assertEquals(13, expected.size());
        assertEquals(expected, visitor.calls);
        // The finish event of a step is the same object as its start event, so each path comes twice.
        assertEquals(2 * expected.size(), stepValues.size());
        assertEquals(root.toString(), stepValues.get(0));
        // Each visitor call is one step, so the call at index i in the log has its two values at
        // 2i and 2i + 1.
        assertEquals(root.resolve("5.txt").toString(), stepValues.get(2 * expected.indexOf("file 5.txt")));
        assertEquals(root.resolve("5.txt").toString(), stepValues.get(2 * expected.indexOf("file 5.txt") + 1));
    }

    @Test
    public void skipAndTerminateAreHonoured() throws IOException {
        for (FileVisitResult answer : new FileVisitResult[] { FileVisitResult.SKIP_SUBTREE,
                FileVisitResult.SKIP_SIBLINGS, FileVisitResult.TERMINATE }) {
            // a is a folder holding a subfolder, 1.txt is a file with a sibling, and sub is a
            // folder one level down, so each answer is tried on each of these three kinds of
            // place.
            for (String at : new String[] { "a", "1.txt", "sub" }) {
                assertEquals(answer + " at " + at, expected(root, at, answer), walk(root, at, answer));
            }
        }
        // SKIP_SIBLINGS is also checked on the start folder itself, which has no siblings.
        assertEquals(expected(root, "root", FileVisitResult.SKIP_SIBLINGS),
                walk(root, "root", FileVisitResult.SKIP_SIBLINGS));
    }

    /**
     * The timeout turns a walk that never ends after the exception into a failure rather than a
     * hang.
     */
    @Test(timeout = 10000)
    public void visitorExceptionGoesToOnExceptionAndTheWalkGoesOn() {
        List<String> calls = new ArrayList<>();
        new FileWalkerLogic(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                calls.add(file.getFileName().toString());
                // Only 1.txt throws; every other file continues, so visitFile is reached for all
                // five.
                if (file.endsWith("1.txt")) {
                    throw new IOException("cannot copy 1.txt");
                }
                return FileVisitResult.CONTINUE;
            }
        }) {
            @Override
            public boolean onException(Exception ex) {
                calls.add(ex.getMessage());
                return true;
            }
        }.run();
        // Five file names plus the one message recorded by onException.
        assertEquals(6, calls.size());
        // onException runs right after the failing visit, before the next file is visited.
        assertEquals("cannot copy 1.txt", calls.get(calls.indexOf("1.txt") + 1));
    }

    @Test
    public void unreadableStartGoesToVisitFileFailed() throws IOException {
        Path missing = root.resolve("missing");
        // A missing start is reported to visitFileFailed as NoSuchFileException rather than
        // thrown.
        assertEquals(Arrays.asList("failed NoSuchFileException missing"), walk(missing, null, null));
        // A file given as the start gives a single visitFile and no directory calls.
        assertEquals(Arrays.asList("file 5.txt"), walk(root.resolve("5.txt"), null, null));
    }
}
