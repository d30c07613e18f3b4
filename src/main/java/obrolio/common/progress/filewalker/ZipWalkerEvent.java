/*
 * Holds what a zip walk reports: the visitor step, the entry path inside the archive and the path
 * it was extracted to.
 */
package obrolio.common.progress.filewalker;

import java.nio.file.Path;

import obrolio.common.progress.LogicEvent;

public class ZipWalkerEvent extends LogicEvent{

    public enum TYPE {
        preVisitDirectory, visitFile, postVisitDirectory
    }

    /**
     * ZipWalkerLogic writes these package-private fields directly and reuses one instance, so
     * values change with every dispatch.
     */
    TYPE type;
    Path zipPath;
    Path zippedPath;

    public ZipWalkerEvent(TYPE type, Path zipPath, Path zippedPath) {
        this.type = type;
        this.zipPath = zipPath;
        this.zippedPath = zippedPath;
    }
    
    /**
     * Leaves every field null until it is filled in.
     */
    public ZipWalkerEvent() {
        
    }
    
    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public Path getZipPath() {
        return zipPath;
    }

    public void setZipPath(Path zipPath) {
        this.zipPath = zipPath;
    }

    public Path getZippedPath() {
        return zippedPath;
    }

    public void setZippedPath(Path zippedPath) {
        this.zippedPath = zippedPath;
    }

}
