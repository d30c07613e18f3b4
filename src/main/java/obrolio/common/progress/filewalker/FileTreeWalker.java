package obrolio.common.progress.filewalker;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;

/**
 * Walks a file tree one event at a time, in the order that Files.walkFileTree visits it: a
 * directory gives START_DIRECTORY, then its entries, then END_DIRECTORY; anything else, or a
 * directory that can't be opened or lies deeper than maxDepth, gives ENTRY.
 */
public class FileTreeWalker {

    public enum EventType {
        START_DIRECTORY, END_DIRECTORY, ENTRY
    }

    public static class Event {

        private final EventType type;
        private final Path file;
        private final BasicFileAttributes attributes;
        private final IOException ioe;

        Event(EventType type, Path file, BasicFileAttributes attributes, IOException ioe) {
            this.type = type;
            this.file = file;
            this.attributes = attributes;
            this.ioe = ioe;
        }

        public EventType type() {
            return type;
        }

        public Path file() {
            return file;
        }

        public BasicFileAttributes attributes() {
            return attributes;
        }

        /**
         * The failure to read the entry, or the one that ended the reading of a directory.
         */
        public IOException ioeException() {
            return ioe;
        }
    }

    /**
     * An open directory. skipped ends its reading before the stream runs out.
     */
    private static class OpenDirectory {

        final Path dir;
        final DirectoryStream<Path> stream;
        final Iterator<Path> iterator;
        boolean skipped;

        OpenDirectory(Path dir, DirectoryStream<Path> stream) {
            this.dir = dir;
            this.stream = stream;
            this.iterator = stream.iterator();
        }
    }

    private final LinkOption[] linkOptions;
    private final int maxDepth;
    private final Deque<OpenDirectory> stack = new ArrayDeque<>();

    public FileTreeWalker(Set<FileVisitOption> options, int maxDepth) {
        this.linkOptions = options.contains(FileVisitOption.FOLLOW_LINKS)
                ? new LinkOption[0] : new LinkOption[]{LinkOption.NOFOLLOW_LINKS};
        this.maxDepth = maxDepth;
    }

    /**
     * Starts the walk at start and returns its first event.
     */
    public Event walk(Path start) {
        return visit(start);
    }

    /**
     * Returns the event after the last one, or null when the walk is over.
     */
    public Event next() {
        OpenDirectory top = stack.peek();
        if (top == null) {
            return null;
        }
        IOException ioe = null;
        if (!top.skipped) {
            try {
                if (top.iterator.hasNext()) {
                    return visit(top.iterator.next());
                }
            } catch (DirectoryIteratorException ex) {
                ioe = ex.getCause();
            }
        }
        stack.pop();
        try {
            top.stream.close();
        } catch (IOException ex) {
            if (ioe == null) {
                ioe = ex;
            }
        }
        return new Event(EventType.END_DIRECTORY, top.dir, null, ioe);
    }

    /**
     * Drops the directory just opened: nothing more comes from it, not even its END_DIRECTORY.
     */
    public void pop() {
        closeQuietly(stack.pop());
    }

    /**
     * Ends the reading of the directory being read; its END_DIRECTORY still comes.
     */
    public void skipRemainingSiblings() {
        OpenDirectory top = stack.peek();
        if (top != null) {
            top.skipped = true;
        }
    }

    /**
     * Closes the directories still open. A second call does nothing.
     */
    public void close() {
        while (!stack.isEmpty()) {
            closeQuietly(stack.pop());
        }
    }

    private Event visit(Path file) {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(file, BasicFileAttributes.class, linkOptions);
        } catch (IOException ex) {
            return new Event(EventType.ENTRY, file, null, ex);
        }
        // The start is at depth 0, so a directory is opened while its depth is below maxDepth.
        if (!attrs.isDirectory() || stack.size() >= maxDepth) {
            return new Event(EventType.ENTRY, file, attrs, null);
        }
        try {
            stack.push(new OpenDirectory(file, Files.newDirectoryStream(file)));
        } catch (IOException ex) {
            return new Event(EventType.ENTRY, file, attrs, ex);
        }
        return new Event(EventType.START_DIRECTORY, file, attrs, null);
    }

    private static void closeQuietly(OpenDirectory directory) {
        try {
            directory.stream.close();
        } catch (IOException ex) {
            // nothing more can be read from it either way
        }
    }
}
