package obrolio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs that need a second JVM or the JDK's keytool.
 */
public class ChildProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Main of the child JVMs of the single instance test: takes the lock, then holds it until its
     * input closes.
     */
    public static void main(String[] args) throws IOException {
        SingleProcessUtil.acquireOrExit(args[0]);
        System.out.println("acquired");
        System.in.read();
    }

    private static String tool(String name) {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
    }

    /**
     * The main classes and the test classes, then the extra folder.
     */
    private static String classpath(File extra) throws Exception {
        return new File(SingleProcessUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(ChildProcessTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + extra;
    }

    private Process start(String... command) throws IOException {
        return new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
    }

    private static String output(Process process) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString();
    }

    private String run(String... command) throws Exception {
        Process process = start(command);
        process.getOutputStream().close();
        String output = output(process);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void secondProcessOfSameAppExits() throws Exception {
        String classpath = classpath(tmp.getRoot());
        Process first = start(tool("java"), "-cp", classpath, ChildProcessTest.class.getName(), "demo");
        byte[] acquired = new byte["acquired".length()];
        assertEquals(acquired.length, first.getInputStream().read(acquired));
        assertEquals("acquired", new String(acquired));

        Process second = start(tool("java"), "-cp", classpath, ChildProcessTest.class.getName(), "demo");
        String output = output(second);
        assertEquals(255, second.waitFor());
        assertEquals("App demo has started", output.trim());

        first.getOutputStream().close();
        assertEquals(0, first.waitFor());
        assertEquals("acquired\n", run(tool("java"), "-cp", classpath, ChildProcessTest.class.getName(), "other")
                .replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void certificateReadsBackWhatTheKeystoreSigned() throws Exception {
        List<String> keytool = new ArrayList<>(Arrays.asList(tool("keytool"), "-keystore", "me.keystore",
                "-storetype", "JKS", "-storepass", "KEYSTORE_PASSWORD", "-alias", "obrolio"));
        List<String> generate = new ArrayList<>(keytool);
        generate.addAll(Arrays.asList("-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-keypass", "KEYSTORE_PASSWORD", "-dname", "CN=test"));
        run(generate.toArray(new String[0]));
        keytool.addAll(Arrays.asList("-exportcert", "-file", "me.cer"));
        run(keytool.toArray(new String[0]));

        File keystore = new File(tmp.getRoot(), "me.keystore");
        File cert = new File(tmp.getRoot(), "me.cer");
        byte[] encrypted = CertUtil.encrypt("user:someone;", new FileInputStream(keystore));
        assertEquals("user:someone;", new String(CertUtil.decrypt(encrypted, new FileInputStream(cert))));

        String output = run(tool("java"), "-cp", classpath(tmp.getRoot()), CertUtil.class.getName());
        assertTrue(output, output.trim().endsWith("Passed"));
    }
}
