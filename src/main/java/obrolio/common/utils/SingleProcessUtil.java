package obrolio.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class SingleProcessUtil {
    /**
     * The lock file "." + appName is created in the working directory. The check therefore only
     * covers processes started from the same directory.
     */
    public static void acquireOrExit(String appName) {

        final File f = new File("." + appName);

        try {
            if (!f.exists() && !f.createNewFile()) {
                System.exit(-1);
            }

            final FileChannel fc = new RandomAccessFile(f, "rw").getChannel();
            // tryLock returns null when another process holds the lock. A second call in the same
            // JVM throws OverlappingFileLockException instead, which the catch turns into exit.
            if (fc.tryLock() == null) {
                System.out.println("App " + appName + " has started");
                System.exit(-1);
            }
            // Only the holder of the lock removes the file, when its JVM exits normally.
            f.deleteOnExit();

            // file is now locked and will be kept open till process exits.
            // the fc.close() is called to cleanup the resources.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        fc.close();
                    } catch (IOException ex) {
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
