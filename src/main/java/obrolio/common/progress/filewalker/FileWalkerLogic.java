/*
 * Runs a FileVisitor over a file tree one event per step instead of in a single walk call.
 * doPrepare fetches the first event from the FileTreeWalker. hasNextStep reports whether an event
 * is pending and snapshots it for the step event. doStep hands the event to the matching visitor
 * method, applies the returned FileVisitResult to the walker and fetches the next event. A null
 * current event ends the walk.
 */
package obrolio.common.progress.filewalker;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Objects;

import obrolio.common.progress.Logic;
import obrolio.common.utils.Tuple;

public class FileWalkerLogic extends Logic {

    protected Path start;
    protected FileVisitor<? super Path> visitor;
    protected FileTreeWalker walker;
    /**
     * The pending event; it is null once the walk is exhausted or was terminated.
     */
    protected FileTreeWalker.Event ev;
    /**
     * Type and path of the pending event, captured by hasNextStep for the step event.
     */
    protected Tuple<FileTreeWalker.EventType, Path> tuple;
    /**
     * A single object serves as both the start event and the finish event of every step.
     */
    protected FileLogicEvent startStepEvent = new FileLogicEvent(EVENT_START_ONESTEP);

    public FileWalkerLogic(Path start,
            FileVisitor<? super Path> visitor) {
        // No visit options and unlimited depth.
        walker = new FileTreeWalker(EnumSet.noneOf(FileVisitOption.class),
                Integer.MAX_VALUE);
        this.visitor = visitor;
        this.start = start;
    }

    /**
     * Leaves start, visitor and walker null; a subclass must assign them before doPrepare and
     * doStep run.
     */
    protected FileWalkerLogic() {

    }

    @Override
    public boolean doPrepare() {
        ev = walker.walk(start);
        return true;
    }

    @Override
    public boolean hasNextStep() {
        if (ev != null) {
            // The snapshot is taken before doStep replaces ev, so the step event names the entry
            // being handled.
            tuple = new Tuple<>(ev.type(), ev.file());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doStep() throws IOException {
        FileVisitResult result = null;
        // invoke visitor
        try {
            switch (ev.type()) {
                case ENTRY:
                    IOException ioe = ev.ioeException();
                    if (ioe == null) {
                        // An entry without an exception is expected to carry its attributes.
                        assert ev.attributes() != null;
                        result = visitor.visitFile(ev.file(), ev.attributes());
                    } else {
                        result = visitor.visitFileFailed(ev.file(), ioe);
                    }
                    break;

                case START_DIRECTORY:
                    result = visitor.preVisitDirectory(ev.file(), ev.attributes());

                    // if SKIP_SIBLINGS and SKIP_SUBTREE is returned then
                    // there shouldn't be any more events for the current
                    // directory.
                    if (result == FileVisitResult.SKIP_SUBTREE
                            || result == FileVisitResult.SKIP_SIBLINGS) {
                        // pop drops the directory that was just opened, so none of its entries are
                        // walked.
                        walker.pop();
                    }
                    break;

                case END_DIRECTORY:
                    // The walker's exception is passed on, so the visitor sees any failure that
                    // occurred while listing the directory.
                    result = visitor.postVisitDirectory(ev.file(), ev.ioeException());

                    // SKIP_SIBLINGS is a no-op for postVisitDirectory
                    if (result == FileVisitResult.SKIP_SIBLINGS) {
                        result = FileVisitResult.CONTINUE;
                    }
                    break;

                default:
                    throw new AssertionError("Should not get here");
            }

        } catch (Exception ex) {
            // The walk moves on to the next event, and onException gets the visitor's exception.
            ev = walker.next();
            throw ex;
        }

        // result is null when the visitor returned null. In that case this throws
        // NullPointerException out of doStep.
        switch (Objects.requireNonNull(result)) {
            case CONTINUE:
                break;
            case TERMINATE:
                // ev becomes null without advancing the walker, so hasNextStep returns false from
                // here on.
                ev = null;
                return;
            case SKIP_SIBLINGS:
                // After SKIP_SIBLINGS from preVisitDirectory, the directory has already been
                // popped, and now its siblings are skipped as well.
                walker.skipRemainingSiblings();
                break;
            case SKIP_SUBTREE:
                // nothing to do
                break;
        }
        // get next event and continue
        ev = walker.next();
    }

    @Override
    public void doCleanUp() {
        walker.close();
    }

    @Override
    public boolean isSuccess() {
        // Always true; failures surface only as exceptions from doStep.
        return true;
    }

    @Override
    public boolean isProgressSupported() {
        // Callers must check this before calling getProgressPercent, which throws.
        return false;
    }

    @Override
    public int getProgressPercent() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected FileLogicEvent constructStartOneStepEvent() {
        if (tuple != null) {
            // tuple.y is the entry path. Until hasNextStep first runs, the value keeps whatever it
            // held before.
            startStepEvent.setValue(tuple.y.toString());
        }
        return startStepEvent;
    }

    @Override
    protected FileLogicEvent constructFinishOneStepEvent() {
        // Because this is the same object, the finish event carries the same path as the start
        // event.
        return startStepEvent;
    }

    @Override
    public boolean onException(Exception ex) {
        // Every exception is printed, and the method always returns true.
        ex.printStackTrace();
        return true;
    }

}
