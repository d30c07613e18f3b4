import java.nio.file.Paths;

import obrolio.common.progress.filewalker.ZipListener;
import obrolio.common.progress.filewalker.ZipWalkerEvent;
import obrolio.common.progress.filewalker.ZipWalkerLogic;

/**
 * Walks the archive named first, extracting into the empty folder named second, and prints what
 * the listener gets; the entries of an archive inside are indented.
 */
public class WalkArchive {

    static class PrintingListener extends ZipListener {
        private final String indent;

        PrintingListener(String indent) {
            this.indent = indent;
        }

        @Override
        public void dispatch(ZipWalkerEvent event) {
            System.out.println(indent + event.getType() + " " + event.getZipPath() + " -> " + event.getZippedPath());
        }

        @Override
        public ZipListener cloneChild() {
            return new PrintingListener(indent + "    ");
        }
    }

    public static void main(String[] args) {
        ZipWalkerLogic logic = new ZipWalkerLogic(Paths.get(args[0]), args[1], true);
        logic.setZipListener(new PrintingListener(""));
        logic.run();
    }
}
