/*
 * Encrypts a string's bytes with a private key loaded from a JKS keystore, and decrypts them with
 * the public key read from an X.509 certificate. encrypt and decrypt route through the private
 * helpers, which load the key and then run a Cipher named after the key's algorithm. Every helper
 * closes the stream it is given after reading it, so each stream can be used only once.
 */
package obrolio.common.utils;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.crypto.Cipher;

public class CertUtil {

    /**
     * Keystore password and entry alias used by encrypt; encryptByPrivateKey takes its own pair.
     */
    private static String password = "KEYSTORE_PASSWORD";
    private static String alias = "obrolio";

    public static final String KEY_STORE = "JKS";
    public static final String X509 = "X.509";

    public static byte[] encrypt(String str, InputStream keyStoreIS) throws Exception {
        // getBytes uses the platform default charset, so the decrypting side must decode with the
        // same charset to get the same text back.
        byte[] data = str.getBytes();
        byte[] encodedData = encryptByPrivateKey(data, keyStoreIS, alias, password);
        return encodedData;
    }

    public static byte[] decrypt(byte[] encodedData, InputStream certIS) throws Exception {
        byte[] decodedData = decryptByPublicKey(encodedData, certIS);
        return decodedData;
    }

    private static Certificate getCertificate(InputStream certIS) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance(X509);
        Certificate certificate = certificateFactory.generateCertificate(certIS);
        // The stream is closed here, even though the caller opened it.
        certIS.close();
        return certificate;
    }

    private static PublicKey getPublicKey(InputStream certIS) throws Exception {
        Certificate certificate = getCertificate(certIS);
        PublicKey key = certificate.getPublicKey();
        return key;
    }

    public static byte[] decryptByPublicKey(byte[] data, InputStream certIS) throws Exception {
        PublicKey publicKey = getPublicKey(certIS);
        // Only the algorithm name is given, so the provider's default mode and padding apply;
        // encryptByPrivateKey must use the same ones.
        Cipher cipher = Cipher.getInstance(publicKey.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    public static byte[] encryptByPrivateKey(byte[] data, InputStream keyStoreIS, String alias, String password) throws Exception {
        PrivateKey privateKey = getPrivateKey(keyStoreIS, alias, password);
        Cipher cipher = Cipher.getInstance(privateKey.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    private static PrivateKey getPrivateKey(InputStream keyStoreIS, String alias, String password) throws Exception {
        KeyStore ks = getKeyStore(keyStoreIS, password);
        // KeyStore.getKey returns null when the alias is absent, and encryptByPrivateKey then
        // fails when it reads the algorithm.
        PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
        return key;
    }

    private static KeyStore getKeyStore(InputStream keyStoreIS, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEY_STORE);
        ks.load(keyStoreIS, password.toCharArray());
        keyStoreIS.close();
        return ks;
    }

    /**
     * Round-trip check: it encrypts a sample string with the classpath keystore, prints the result
     * as Base64, decodes and decrypts it with the classpath certificate, and prints Passed or
     * Error.
     */
    public static void main(String[] args) throws Exception {
        String inputStr = "product:Datum;version:1.0;user:UserName;";

        InputStream keyStoreInputStream = CertUtil.class.getResourceAsStream("/me.keystore");
        InputStream certInputStream = CertUtil.class.getResourceAsStream("/me.cer");

        byte[] magic = encrypt(inputStr, keyStoreInputStream);
        String strMagic = Base64.getEncoder().encodeToString(magic);
        System.out.println(strMagic);

        magic = Base64.getDecoder().decode(strMagic);
        byte[] demagic = decrypt(magic, certInputStream);
        String outputStr = new String(demagic);

        if (!inputStr.equals(outputStr)) {
            System.out.println("Error");
        } else {
            System.out.println("Passed");
        }
    }
}
