/*
 * Unpacks an archive by opening it as a zip FileSystem and driving the inherited walker with a
 * visitor that recreates its directories and copies its files under saveDir, reporting each to a
 * ZipListener. The stage field decides what each doStep does. The visitor itself switches stage to
 * SUB when it copies out a nested archive, so the following steps drive the child logic until it
 * finishes. The listener must be set with setZipListener before the first NORMAL step, because
 * every visitor callback dispatches to it.
 */
package obrolio.common.progress.filewalker;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

import obrolio.common.utils.FileDeleteUtils;

/**
 * Extracts an archive into saveDir one step at a time. If recursive is set, it also descends into
 * extracted .jar/.zip files through a child logic. Stages run PREPARE, NORMAL (with SUB in between
 * for each nested archive), CLEANUP, DONE.
 */
public class ZipWalkerLogic extends FileWalkerLogic {

    protected Path zip;
    protected String saveDir;
    /**
     * One instance is reused and overwritten for every dispatch, so listeners must copy any values
     * they want to keep.
     */
    private ZipWalkerEvent event;
    /**
     * Child logic for the most recently copied nested archive; it is replaced on each new one.
     */
    private ZipWalkerLogic subLogic;
    private ZipListener ziplistener;
    private STAGE stage;
    private boolean recursive;
    /**
     * Opened by zipPrepare and closed in CLEANUP; it stays null if opening the archive failed.
     */
    private FileSystem fs;

    private enum STAGE {
        PREPARE, SUB, NORMAL, CLEANUP, DONE
    }

    public ZipWalkerLogic(Path zip, String saveDir, boolean recursive) {
        this.zip = zip;
        this.saveDir = saveDir;
        this.recursive = recursive;
        event = new ZipWalkerEvent();
        stage = STAGE.PREPARE;

        // The protected no-arg super constructor sets nothing, so this constructor builds the
        // walker and visitor itself; start is only set later by zipPrepare.
        walker = new FileTreeWalker(EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE);
        visitor = new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path newDir = resolveInSaveDir(dir);

                // The archive root "/" maps to saveDir itself, so no directory is created for it;
                // createDirectory throws if any other target directory already exists.
                if (!dir.toString().equals("/")) {
                    Files.createDirectory(newDir);
                }

                event.type = ZipWalkerEvent.TYPE.preVisitDirectory;
                event.zipPath = dir;
                event.zippedPath = newDir;

                ziplistener.dispatch(event);

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path local = resolveInSaveDir(file);
                // An existing file at the target is overwritten.
                Files.copy(file, local, StandardCopyOption.REPLACE_EXISTING);

                event.type = ZipWalkerEvent.TYPE.visitFile;
                event.zipPath = file;
                event.zippedPath = local;
                
                ziplistener.dispatch(event);

                // Only lower-case ".jar" and ".zip" endings match, because the check is
                // case-sensitive.
                if (recursive
                        && (local.getFileName().toString().endsWith(".jar")
                        || local.getFileName().toString().endsWith(".zip"))) {

                    Path tempPath = null;
                    try {
                        // Each nested archive gets its own temp directory, which the child's
                        // CLEANUP stage empties and SUB removes when the child is done.
                        tempPath = Files.createTempDirectory("mefiles");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        throw ex;
                    }

                    // The child reads the copied local file and is always recursive. After this
                    // visitor returns, FileWalkerLogic.doStep still fetches the parent's next
                    // event, so the parent resumes after this entry once the child is done.
                    subLogic = new ZipWalkerLogic(local, tempPath.toString(), true);
                    subLogic.setZipListener(ziplistener.cloneChild());

                    stage = STAGE.SUB;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                exc.printStackTrace();
                // A failure to read any single entry ends the whole walk.
                return FileVisitResult.TERMINATE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    exc.printStackTrace();
                    return FileVisitResult.TERMINATE;
                } else {
                    // This is the same target path that preVisitDirectory created, reported after
                    // all of the directory's entries.
                    Path newDir = Paths.get(saveDir, dir.toString());

                    event.type = ZipWalkerEvent.TYPE.postVisitDirectory;
                    event.zipPath = dir;
                    event.zippedPath = newDir;

                    ziplistener.dispatch(event);

                    return FileVisitResult.CONTINUE;
                }
            }
        };
    }

    public void setZipListener(ZipListener ziplistener) {
        this.ziplistener = ziplistener;
    }

    /**
     * Joins the entry path onto saveDir and rejects it if the normalized result leaves saveDir.
     * For example, with saveDir "/out", the entry "/a/b.txt" gives "/out/a/b.txt", while "/../x"
     * normalizes to "/x" and throws. The IOException propagates out of the visitor and out of
     * doStep.
     */
    private Path resolveInSaveDir(Path entry) throws IOException {
        Path base = Paths.get(saveDir).toAbsolutePath().normalize();
        Path target = Paths.get(saveDir, entry.toString());
        if (!target.toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("Zip entry is outside of the target dir: " + entry);
        }
        return target;
    }

    /**
     * Walks nothing: the PREPARE step opens the archive and starts the walk.
     */
    @Override
    public boolean doPrepare() {
        // ev stays null until the PREPARE step runs.
        return true;
    }

    @Override
    public boolean hasNextStep() {
        // The stage sequence, not the walker, decides when stepping ends.
        return (stage != STAGE.DONE);
    }

    @Override
    public FileLogicEvent constructStartOneStepEvent() {
        FileLogicEvent event;
        // During SUB the child's own start-step event is shown, prefixed with this archive's path.
        // Nested archives therefore chain, as in "/a/outer.zip>/tmp/x/inner.jar>/c.txt".
        if (stage == STAGE.SUB) {
            event = subLogic.startStepEvent;
        } else {
            event = super.constructStartOneStepEvent();
        }
        event.setValue(zip.toString() + ">" + event.getValue());
        return event;
    }

    @Override
    public void doStep() throws IOException {
        switch (stage) {
            case PREPARE:
                // The result of zipPrepare is ignored. On failure ev stays null, so the next
                // NORMAL step goes straight to CLEANUP.
                zipPrepare();
                stage = STAGE.NORMAL;
                break;
            case CLEANUP:
                super.cleanUp();
                try {
                    if (fs != null) {
                        fs.close();
                    }
                    // Empties saveDir and recreates it empty.
                    deleteTempDir();
                } catch (Exception ex) {
                    // Errors while closing or deleting are only printed, and the stage still
                    // reaches DONE.
                    ex.printStackTrace();
                }
                stage = STAGE.DONE;
                break;
            case NORMAL:
                // Each NORMAL step handles exactly one walker event.
                if (super.hasNextStep()) {
                    super.doStep();
                } else {
                    stage = STAGE.CLEANUP;
                }
                break;
            case SUB:
                if (subLogic.hasNextStep()) {
                    try {
                        subLogic.step();
                    } catch (Exception ex) {
                        // A failing child step is printed, and the parent keeps stepping the
                        // child.
                        ex.printStackTrace();
                    }   
                } else {
                    // The child's CLEANUP left its temp directory empty, so a plain delete can
                    // remove it.
                    new File(subLogic.saveDir).delete();
                    stage = STAGE.NORMAL;
                }
                break;
        }
    }

    private boolean zipPrepare() {
        // open the zip file as a file system and start walking from its root
        try {
            // Every path inside the zip file system is absolute from "/", which is why entries are
            // joined onto saveDir as strings.
            fs = FileSystems.newFileSystem(zip, null);
            start = fs.getPath("/");
            ev = walker.walk(start);

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Deletes saveDir with everything under it, then recreates it as an empty directory. For a
     * child logic this is its temp directory; for the top-level logic it is the extraction target
     * itself.
     */
    private void deleteTempDir() throws IOException {
        // delete the temp folder
        File rootDir = new File(saveDir);
        if (rootDir.exists()) {
            FileDeleteUtils.delete(rootDir);
        }
        rootDir.mkdir();
    }
}
