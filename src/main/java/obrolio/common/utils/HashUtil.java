package obrolio.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    public static String computeSHA1(File file)
            throws NoSuchAlgorithmException, FileNotFoundException,
            IOException {
        // "SHA1" is accepted as an alias for SHA-1 by the standard providers.
        MessageDigest mdSHA1 = MessageDigest.getInstance("SHA1");
        return compute(file, mdSHA1);
    }

    public static String computeMD5(File file)
            throws NoSuchAlgorithmException, FileNotFoundException,
            IOException {
        MessageDigest mdMD5 = MessageDigest.getInstance("MD5");
        return compute(file, mdMD5);
    }

    /**
     * Returns lowercase hex, two digits per byte: 40 characters for SHA-1, 32 for MD5. An empty
     * file still yields the digest of no input.
     */
    private static String compute(File file, MessageDigest md)
            throws NoSuchAlgorithmException, FileNotFoundException,
            IOException {
        try (FileInputStream fis = new FileInputStream(file)) {

            //Creating byte array to store new data
            byte[] dataBytes = new byte[1024];

            //read function read bytes from input stream and returns
            //it as int value
            int nread = 0;

            //Read bytes from stream , process them and store them in 
            //byte data array
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }

            //Get the hash's bytes
            byte[] mdbytes = md.digest();

            //Convert the hash's bytes to hexadecimal format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero.
                // Example: byte 0x0a becomes "10a", then "0a".
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
    }

}
