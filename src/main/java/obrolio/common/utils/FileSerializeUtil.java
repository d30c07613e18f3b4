/*
 * Writes one object to a file with Java serialization and reads it back; the caller casts the
 * result.
 */
package obrolio.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileSerializeUtil {

    /**
     * Closing the ObjectOutputStream also flushes and closes the buffered and file streams beneath
     * it, so the data reaches the file.
     */
    public static void serialize(Object object, File file)
            throws IOException {
        ObjectOutput output = null;
        try {
            OutputStream outStream = new FileOutputStream(file);
            OutputStream buffer = new BufferedOutputStream(outStream);
            output = new ObjectOutputStream(buffer);
            output.writeObject(object);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Throws ClassNotFoundException when the stored object's class is not on the classpath. The
     * buffer is closed in the finally block, and this also closes the file stream.
     */
    public static Object deserialize(File file)
            throws IOException, ClassNotFoundException {
        Object object = null;
        InputStream inputStream = new FileInputStream(file);
        InputStream buffer = new BufferedInputStream(inputStream);

        try {
            ObjectInput input = new ObjectInputStream(buffer);
            object = input.readObject();
        } finally {
            buffer.close();
        }
        return object;
    }
}
