/*
 * Receives zip walk events; cloneChild supplies the listener for a nested archive's walk.
 */
package obrolio.common.progress.filewalker;

public abstract class ZipListener{

    public abstract void dispatch(ZipWalkerEvent event);

    public abstract ZipListener cloneChild();
}
