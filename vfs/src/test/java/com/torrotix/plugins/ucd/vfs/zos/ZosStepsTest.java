package com.torrotix.plugins.ucd.vfs.zos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torrotix.plugins.ucd.vfs.Util;
import com.torrotix.plugins.ucd.vfs.zos.compare.CompareZosVersionsV2;
import com.torrotix.plugins.ucd.vfs.zos.download.DownloadZosVersionCommand;
import com.torrotix.ud.server.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each step's main in a child JVM, as the agent does, against a stand-in server.
 */
public class ZosStepsTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so versions and
     * working directories never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    /**
     * Working directory of the child JVM; its user.dir becomes this folder, so step base
     * directories are built under it.
     */
    private File work;
    private HttpServer server;
    private String serverUrl;
    /**
     * Combined stdout and stderr of the most recent run, used in assertions and failure messages.
     */
    private String output;

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder("root");
        work = tmp.newFolder("work");
        // Port 0 lets the system pick a free port; serverUrl is built from the port actually
        // bound.
        server = StandInServer.start(root, 0);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Publishes one version: a package.zip with three entries where only MEM1's text varies, a
     * manifest whose version attribute is manifestVersion, and a checksum file. withOld adds an
     * HLQ.OLD container, and every manifest lists HLQ.GONE as deleted.
     */
    private UUID addVersion(String version, String manifestVersion, String member, boolean withOld) throws IOException {
        File dir = new File(root, "comp/" + version);
        FileUtils.forceMkdir(dir);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "package.zip")))) {
            for (String[] entry : new String[][] {{"HLQ.SRC/MEM1", member}, {"HLQ.SRC/MEM2", "SAME\n"}, {"HLQ.JCL", "//JOB\n"}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        write(new File(dir, "packageManifest.xml"), "<manifest version=\"" + manifestVersion + "\">\n"
                + "<container name=\"HLQ.SRC\" type=\"PDS\" copyType=\"TEXT\"/>\n"
                + "<container name=\"HLQ.JCL\" type=\"sequential\" copyType=\"TEXT\"/>\n"
                + (withOld ? "<container name=\"HLQ.OLD\" type=\"PDS\" copyType=\"TEXT\"/>\n" : "")
                + "<deleted><container name=\"HLQ.GONE\" type=\"PDS\" copyType=\"TEXT\"/></deleted>\n</manifest>\n");
        // Written last because it hashes package.zip and packageManifest.xml as they now exist on
        // disk; writing it earlier would record hashes of missing or stale files.
        write(new File(dir, "versionChecksum.properties"), "package.zip=" + sha256(new File(dir, "package.zip"))
                + "\npackageManifest.xml=" + sha256(new File(dir, "packageManifest.xml")) + "\n");
        // The returned id is what tests pass as the versionId property.
        return StandInServer.setId("comp", version);
    }

    private static String sha256(File file) throws IOException {
        return DigestUtils.sha256Hex(FileUtils.readFileToByteArray(file));
    }

    private static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    /**
     * Runs a step with these input properties; the output goes to {@link #output}.
     */
    private int run(Class<?> main, String... properties) throws Exception {
        // The same input file is rewritten on every run, so only the latest properties reach the
        // child.
        File input = new File(tmp.getRoot(), "input.properties");
        FileUtils.writeLines(input, Arrays.asList(properties));
        // Reuses the current java.home and the class path that Maven Surefire puts in
        // surefire.test.class.path. Outside Surefire that property is absent.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path"), main.getName(),
                input.getPath(), new File(tmp.getRoot(), "output.properties").getPath()));
        // Merging stderr into stdout puts printed messages and stack traces from main into the
        // single output string.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true);
        pb.environment().put("AUTH_TOKEN", "token");
        pb.environment().put("AGENT_HOME", new File("../stubs/agent").getCanonicalPath());
        Process process = pb.start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it to exit.
        output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * directoryOffset is empty, so the base directory is work/res1/<version> with no
     * canonicalizing. An empty currentId reaches the linked path as null.
     */
    private int download(String version, UUID id, String type, String currentId) throws Exception {
        return run(DownloadZosVersionCommand.class, "repositoryType=CODESTATION", "versionName=" + version,
                "versionId=" + id, "resourceId=res1", "directoryOffset=", "serverUrl=" + serverUrl,
                "versionType=" + type, "compId=comp", "currentVersionId=" + currentId, "componentName=comp",
                "deployBasePath=" + new File(tmp.getRoot(), "deploy"));
    }

    private int compare(String version2) throws Exception {
        return run(CompareZosVersionsV2.class, "versionName1=1.0", "versionName2=" + version2, "compName=comp",
                "resourceId=res1", "serverUrl=" + serverUrl);
    }

    @Test
    public void downloadsAFullVersion() throws Exception {
        // Manifest version 2.0 with a package.zip present takes the extract-and-rename branch. The
        // deploy directory is created beforehand so the test can check that clean-up removed it.
        UUID id = addVersion("1.0", "2.0", "ONE\n", false);
        File deployed = new File(tmp.getRoot(), "deploy/comp/1.0");
        FileUtils.forceMkdir(deployed);

        assertEquals(output, 0, download("1.0", id, "full", ""));
        File base = new File(work, "res1/1.0");
        assertEquals("ONE\n", FileUtils.readFileToString(new File(base, "HLQ.SRC/MEM1"), StandardCharsets.UTF_8));
        assertTrue(new File(base, "HLQ.JCL").isFile());
        assertTrue(new File(base, "processed_package.zip").isFile());
        assertFalse(new File(base, "package.zip").exists());
        assertFalse(deployed.exists());
    }

    @Test
    public void oldManifestLeavesThePackageAsDownloaded() throws Exception {
        // The manifest version 1.0 keeps package.zip as downloaded, and no dataset folders are
        // extracted.
        UUID id = addVersion("1.0", "1.0", "ONE\n", false);

        assertEquals(output, 0, download("1.0", id, "full", ""));
        File base = new File(work, "res1/1.0");
        assertTrue(new File(base, "package.zip").isFile());
        assertFalse(new File(base, "HLQ.SRC").exists());
    }

    @Test
    public void downloadsALinkedVersionsChanges() throws Exception {
        UUID id1 = addVersion("1.0", "2.0", "ONE\n", false);
        UUID id2 = addVersion("2.0", "2.0", "TWO\n", false);

        // A linked download returns right after fetching, so the base directory holds exactly
        // package.zip and versionChecksum.properties, with no manifest and nothing extracted.
        assertEquals(output, 0, download("2.0", id2, "linked", id1.toString()));
        String[] files = new File(work, "res1/2.0").list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("package.zip", "versionChecksum.properties"), Arrays.asList(files));
    }

    @Test
    public void comparesTwoVersions() throws Exception {
        // Both versions share the SAME line and differ in the first line of MEM1. HLQ.OLD exists
        // only in 1.0.
        addVersion("1.0", "2.0", "ONE\nSAME\n", true);
        addVersion("2.0", "2.0", "TWO\nSAME\n", false);

        assertEquals(output, 0, compare("2.0"));
        // Splitting on runs of twenty or more asterisks leaves the report between the first two
        // separator lines at index 1.
        String diff = output.split("\\*{20,}")[1];
        assertTrue(output, diff.contains("! ONE") && diff.contains("! TWO"));
        assertTrue(output, diff.contains("Files ./1.0/HLQ.JCL and ./2.0/HLQ.JCL are identical"));
        assertTrue(output, diff.contains("Skipping comparison for PDS Dataset - HLQ.OLD as it does not exist in version - 2.0"));
        assertFalse(diff.contains("HLQ.GONE"));
        // The compare step is expected to remove both version directories it fetched.
        assertFalse(new File(work, "res1/1.0").exists());
        assertFalse(new File(work, "res1/2.0").exists());
    }

    @Test
    public void emptyVersionNameIsRejected() throws Exception {
        // repositoryType is valid, so the second check in validate fails first. Only its message
        // is printed, and the exit code is 1.
        assertEquals(1, download("", UUID.randomUUID(), "full", ""));
        assertEquals(" [ERROR] Version Name is empty." + System.lineSeparator(), output);
    }

    @Test
    public void checksumMismatchFailsTheDownload() throws Exception {
        UUID id = addVersion("1.0", "2.0", "ONE\n", false);
        // Replaces the checksum file with one listing a wrong hash for package.zip only.
        write(new File(root, "comp/1.0/versionChecksum.properties"), "package.zip=" + DigestUtils.sha256Hex("other") + "\n");

        assertEquals(1, download("1.0", id, "full", ""));
        assertTrue(output, output.contains("Checksum of " + new File(work, "res1/1.0/package.zip").getCanonicalPath()));
        // The failed step leaves package.zip in place because the checksum is checked before
        // anything is extracted or renamed.
        assertTrue(new File(work, "res1/1.0/package.zip").isFile());
    }

    @Test
    public void unknownVersionFailsTheCompare() throws Exception {
        addVersion("1.0", "2.0", "ONE\n", false);

        assertEquals(1, compare("9.9"));
        assertTrue(output, output.contains("Version 9.9 of component comp not found"));
    }

    @Test
    public void untrustedCertificateIsRefusedWhenVerificationIsNotSet() throws Exception {
        File keystore = new File(tmp.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults; only the key
        // managers matter for serving.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.start();
        CodestationClient client = Util.getCodestationClient("https://127.0.0.1:" + https.getAddress().getPort(),
                true, "user", "token");
        try {
            // Any request forces a TLS handshake. Reaching fail would mean the self-signed
            // certificate was accepted.
            client.getMetadata(UUID.randomUUID(), null);
            fail("a self-signed certificate was trusted");
        }
        catch (SSLException expected) {
            // the handshake fails before any credentials are sent
        }
        finally {
            // Stops both client and server whether the call failed as expected or not.
            client.stop();
            https.stop(0);
        }
    }
}
