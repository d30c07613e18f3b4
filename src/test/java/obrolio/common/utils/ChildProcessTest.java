/*
 * Runs jobs in child processes: two JVMs competing for the single-instance lock, a source-file run
 * of the archive example with an unusable temporary folder, and keytool making a key pair that
 * CertUtil then encrypts and decrypts with. Each child runs in the test's temporary folder with
 * stderr merged into stdout. The run helper fails the test on any exit code other than 0 and shows
 * the output. Children get a class path of the main classes, the test classes and the temporary
 * folder.
 */
package obrolio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obrolio.common.progress.filewalker.ZipWalkerLogicTest;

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
        // A second JVM that calls this while the first still holds the lock gets no further; the
        // test expects it to exit with 255 and a message instead of printing acquired.
        SingleProcessUtil.acquireOrExit(args[0]);
        System.out.println("acquired");
        // Blocks on stdin, so the lock is held until the parent closes this process's input.
        System.in.read();
    }

    private static String tool(String name) {
        // Uses the tools of the running Java installation, so the children run the same Java as
        // the test.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
    }

    /**
     * The main classes and the test classes, then the extra folder.
     */
    private static String classpath(File extra) throws Exception {
        // Each code source location is a URL turned into a file, giving the folder or jar that the
        // class was loaded from.
        return new File(SingleProcessUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(ChildProcessTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + extra;
    }

    private Process start(String... command) throws IOException {
        // redirectErrorStream merges stderr into the one stream that output reads, so a failing
        // child's message appears in the assertion.
        return new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
    }

    private static String output(Process process) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads until end of stream, which comes only when the child closes its output,
            // normally when it exits.
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString();
    }

    private String run(String... command) throws Exception {
        Process process = start(command);
        // Closing stdin first stops a child that reads it from waiting forever.
        process.getOutputStream().close();
        String output = output(process);
        // The output is the assertion message, so a nonzero exit shows what the child printed.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void secondProcessOfSameAppExits() throws Exception {
        String classpath = classpath(tmp.getRoot());
        Process first = start(tool("java"), "-cp", classpath, ChildProcessTest.class.getName(), "demo");
        // A single read of exactly the length of acquired; the assertion fails if fewer bytes
        // arrive, and the first child keeps running.
        byte[] acquired = new byte["acquired".length()];
        assertEquals(acquired.length, first.getInputStream().read(acquired));
        assertEquals("acquired", new String(acquired));

        // A later process is refused too: the one that exits leaves the lock file to the first.
        for (int i = 0; i < 2; i++) {
            Process second = start(tool("java"), "-cp", classpath, ChildProcessTest.class.getName(), "demo");
            second.getOutputStream().close();
            String output = output(second);
            // The refused process is expected to exit with 255.
            assertEquals(255, second.waitFor());
            assertEquals("App demo has started", output.trim());
        }

        first.getOutputStream().close();
        assertEquals(0, first.waitFor());
        // A different app name takes its own lock, so this child acquires it and, with stdin
        // closed, exits 0 at once; line separators are normalized before comparing.
        assertEquals("acquired\n", run(tool("java"), "-cp", classpath, ChildProcessTest.class.getName(), "other")
                .replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void archiveWalkGoesOnWhenNoTempFolderCanBeMade() throws Exception {
        byte[] inner = ZipWalkerLogicTest.zip("b.txt", "bee".getBytes());
        // The outer archive holds only a nested archive; the child's java.io.tmpdir below names a
        // folder that doesn't exist.
        Files.write(tmp.getRoot().toPath().resolve("outer.zip"), ZipWalkerLogicTest.zip("inner.zip", inner));
        File out = tmp.newFolder("out");
        // Passing a .java file makes the launcher run it from source; outer.zip and out are
        // relative to the child's working folder, the temporary root.
        String output = run(tool("java"), "-Djava.io.tmpdir=" + new File(tmp.getRoot(), "missing"), "-cp",
                classpath(tmp.getRoot()), new File("example/WalkArchive.java").getAbsolutePath(), "outer.zip", "out");
        // The root's post event still arrives, with the save folder as its extracted path, so the
        // walk ran to the end.
        assertTrue(output, output.contains("postVisitDirectory / -> out"));
        assertEquals(0, out.list().length);
    }

    @Test
    public void certificateReadsBackWhatTheKeystoreSigned() throws Exception {
        // Arguments shared by both keytool runs: the keystore file in the working folder, the JKS
        // type, the store password and the alias.
        List<String> keytool = new ArrayList<>(Arrays.asList(tool("keytool"), "-keystore", "me.keystore",
                "-storetype", "JKS", "-storepass", "KEYSTORE_PASSWORD", "-alias", "obrolio"));
        List<String> generate = new ArrayList<>(keytool);
        generate.addAll(Arrays.asList("-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-keypass", "KEYSTORE_PASSWORD", "-dname", "CN=test"));
        // Generates a 2048-bit RSA key pair with a self-signed certificate for CN=test.
        run(generate.toArray(new String[0]));
        // The export reuses the shared arguments and writes the certificate to me.cer.
        keytool.addAll(Arrays.asList("-exportcert", "-file", "me.cer"));
        run(keytool.toArray(new String[0]));

        File keystore = new File(tmp.getRoot(), "me.keystore");
        File cert = new File(tmp.getRoot(), "me.cer");
        // Encrypts with what the keystore holds and decrypts with the exported certificate, so the
        // round trip shows the two files hold matching keys.
        byte[] encrypted = CertUtil.encrypt("user:someone;", new FileInputStream(keystore));
        assertEquals("user:someone;", new String(CertUtil.decrypt(encrypted, new FileInputStream(cert))));

        // CertUtil's own main runs in a child and must end its output with Passed.
        String output = run(tool("java"), "-cp", classpath(tmp.getRoot()), CertUtil.class.getName());
        assertTrue(output, output.trim().endsWith("Passed"));
    }
}
