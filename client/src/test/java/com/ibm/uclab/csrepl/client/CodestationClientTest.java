/*
 * Runs the client against a StandInServer started on a temporary folder: setUp writes version 1.0
 * of component comp with a UTF-8 text member and a binary file, then starts the server and a
 * client that tearDown stops. Tests cover metadata and content reads with filters, uploads with
 * and without content, downloads with charset conversion or only the files changed since another
 * version, the message for an unknown set, a response whose digest is wrong, and calls before
 * start or after stop.
 */
package com.ibm.uclab.csrepl.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.client.ops.Download;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.ud.server.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodestationClientTest {

    /**
     * Six bytes in UTF-8 but five in ISO-8859-1, since é takes two bytes in one and one in the
     * other, so the download test can tell converted text from copied bytes.
     */
    private static final byte[] TEXT = "caf\u00e9\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Holds 0xff and CR LF, so any text decoding or line-ending change would alter it.
     */
    private static final byte[] BINARY = {0, 1, (byte) 0xff, 13, 10};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private HttpServer server;
    private CodestationClient client;
    private UUID v1;

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder("root");
        v1 = addSet("1.0", "HLQ.SRC/MEM1", TEXT, "HLQ.BIN", BINARY);
        server = StandInServer.start(root, 0);
        // The port is taken from the running server, so the client needs no fixed port.
        client = newClient("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        client.start();
    }

    @After
    public void tearDown() {
        client.stop();
        server.stop(0);
    }

    private UUID addSet(String version, String path1, byte[] content1, String path2, byte[] content2) throws IOException {
        File set = new File(root, "comp/" + version);
        FileUtils.writeByteArrayToFile(new File(set, path1), content1);
        FileUtils.writeByteArrayToFile(new File(set, path2), content2);
        // Only MEM1 is listed, so readsASet expects UTF-8 for it and no charset for HLQ.BIN;
        // readsASet also expects only two files, so this file is not listed as one.
        FileUtils.writeStringToFile(new File(set, ".charsets"), "HLQ.SRC/MEM1=UTF-8\n", StandardCharsets.ISO_8859_1);
        return StandInServer.setId("comp", version);
    }

    private static CodestationClient newClient(String url) {
        HttpClientWrapper wrapper = new HttpClientWrapper(new HttpClientBuilder2().buildClientPackage());
        // Five-second connect and socket timeouts make a server that never answers fail the test
        // instead of hanging it.
        wrapper.setTimeout(5000, 5000);
        return new CodestationClient(url, wrapper);
    }

    private static Filter includes(String... globs) {
        return new Filter(Arrays.asList(globs), Collections.<String>emptyList());
    }

    /**
     * Copies the current file, so a call to next must come first.
     */
    private static byte[] content(ArtifactSetReader reader) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        reader.copyTo(out);
        return out.toByteArray();
    }

    @Test
    public void readsASet() throws IOException {
        List<FileMetadata> all = client.getMetadata(v1, null);
        assertEquals(2, all.size());
        // The test expects HLQ.BIN before HLQ.SRC/MEM1 in the list.
        assertEquals("HLQ.BIN", all.get(0).getPath());
        assertEquals(DigestUtils.md5Hex(BINARY), all.get(0).getHash());
        assertNull(all.get(0).getCharset());
        assertEquals("UTF-8", all.get(1).getCharset());

        List<FileMetadata> filtered = client.getMetadata(v1, includes("HLQ.SRC/*"));
        assertEquals(1, filtered.size());
        assertEquals("HLQ.SRC/MEM1", filtered.get(0).getPath());

        try (ArtifactSetReader reader = client.openArtifactSet(v1, includes("HLQ.SRC/*"))) {
            assertEquals("HLQ.SRC/MEM1", reader.next().getPath());
            assertArrayEquals(TEXT, content(reader));
            // The filter left one file, so the second next ends the set.
            assertNull(reader.next());
        }
    }

    @Test
    public void uploadsFiles() throws IOException {
        // A separate set 2.0 with two empty files, a and b, which the include patterns below leave
        // out.
        UUID id = addSet("2.0", "a", new byte[0], "b", new byte[0]);
        client.createBuilder(id).add(new FileMetadata("NEW.BIN", DigestUtils.md5Hex(BINARY), null),
                new ByteArrayInputStream(BINARY));
        client.createBuilder(id).add(new FileMetadata("NEW.SRC/MEM2", DigestUtils.md5Hex(TEXT), "UTF-8"),
                new ByteArrayInputStream(TEXT));

        // The two patterns select NEW.BIN and NEW.SRC/MEM2, expected in that order.
        List<FileMetadata> meta = client.getMetadata(id, includes("NEW*", "NEW*/*"));
        assertEquals(DigestUtils.md5Hex(BINARY), meta.get(0).getHash());
        assertNull(meta.get(0).getCharset());
        assertEquals(DigestUtils.md5Hex(TEXT), meta.get(1).getHash());
        assertEquals("UTF-8", meta.get(1).getCharset());
        try (ArtifactSetReader reader = client.openArtifactSet(id, includes("NEW*", "NEW*/*"))) {
            reader.next();
            assertArrayEquals(BINARY, content(reader));
            reader.next();
            assertArrayEquals(TEXT, content(reader));
        }
    }

    @Test
    public void updatesMetadataOnly() throws IOException {
        // Both the hash and the content are null: the metadata-only builder never reads the
        // content, and the stored hash is expected to stay the MD5 of BINARY.
        client.createMetadataOnlyBuilder(v1).add(new FileMetadata("HLQ.BIN", null, "IBM-1047"), null);

        FileMetadata meta = client.getMetadata(v1, includes("HLQ.BIN")).get(0);
        assertEquals("IBM-1047", meta.getCharset());
        assertEquals(DigestUtils.md5Hex(BINARY), meta.getHash());
    }

    @Test
    public void downloadsIncludedFilesInTheOutputCharset() throws IOException {
        // Added after setUp and outside the includes, so it must not be downloaded.
        FileUtils.writeByteArrayToFile(new File(root, "comp/1.0/OTHER"), BINARY);
        File dir = tmp.newFolder("out");
        Download download = new Download(client, dir, v1);
        download.setIncludes(Arrays.asList("HLQ.SRC/MEM1", "HLQ.BIN"));
        // Only MEM1 has a charset, so only it is re-encoded; HLQ.BIN must come out byte for byte.
        download.setOutputCharset(StandardCharsets.ISO_8859_1);
        download.run();

        assertArrayEquals("caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1),
                FileUtils.readFileToByteArray(new File(dir, "HLQ.SRC/MEM1")));
        assertArrayEquals(BINARY, FileUtils.readFileToByteArray(new File(dir, "HLQ.BIN")));
        assertFalse(new File(dir, "OTHER").exists());
    }

    @Test
    public void downloadsLinkedVersionChanges() throws IOException {
        // Version 2.0 changes MEM1 and keeps HLQ.BIN identical, so only MEM1 differs by hash from
        // 1.0.
        UUID v2 = addSet("2.0", "HLQ.SRC/MEM1", "changed\n".getBytes(StandardCharsets.UTF_8), "HLQ.BIN", BINARY);
        // MEM2 exists only in 2.0; having no hash in 1.0, it counts as new.
        FileUtils.writeByteArrayToFile(new File(root, "comp/2.0/HLQ.SRC/MEM2"), TEXT);

        File changed = tmp.newFolder("changed");
        new Download(client, changed, v2).downloadLinkedVersionFiles("comp", v2.toString(), v1.toString());
        assertEquals("changed\n", FileUtils.readFileToString(new File(changed, "HLQ.SRC/MEM1"), StandardCharsets.UTF_8));
        assertTrue(new File(changed, "HLQ.SRC/MEM2").isFile());
        // Same hash in both versions, so HLQ.BIN is skipped.
        assertFalse(new File(changed, "HLQ.BIN").exists());

        File all = tmp.newFolder("all");
        new Download(client, all, v2).downloadLinkedVersionFiles("comp", v2.toString(), null);
        // With no from-version every file of 2.0 is new: MEM1, MEM2 and HLQ.BIN.
        assertEquals(3, FileUtils.listFiles(all, null, true).size());
    }

    @Test
    public void unknownSetIsNamed() {
        UUID unknown = UUID.randomUUID();
        try {
            client.getMetadata(unknown, null);
            fail();
        }
        catch (IOException e) {
            // Any status the server answers with must produce a message naming the id.
            assertTrue(e.getMessage(), e.getMessage().contains(unknown.toString()));
        }
    }

    @Test(expected = IOException.class)
    public void wrongResponseDigestFails() throws IOException {
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", ex -> {
            // valid JSON without the check: the trailer is 16 spaces, not the digest of "[]"
            byte[] body = "[]                ".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set(CodestationClient.DIGEST_HEADER, "MD5");
            // Eighteen bytes with the digest header set, so the client is expected to treat the
            // last bytes as an MD5 and fail the call with an IOException.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        // Closed by try-with-resources even when getMetadata throws; the server is stopped in
        // finally.
        try (CodestationClient badClient = newClient("http://127.0.0.1:" + bad.getAddress().getPort())) {
            badClient.start();
            badClient.getMetadata(v1, null);
        }
        finally {
            bad.stop(0);
        }
    }

    @Test
    public void callsOutsideTheLifecycleFail() throws IOException {
        CodestationClient other = newClient("http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Never started, so the call must throw IllegalStateException rather than reach the
            // server.
            other.getMetadata(v1, null);
            fail("before start");
        }
        catch (IllegalStateException expected) {
            // not started
        }
        other.start();
        // Started and stopped once; the stopped client must refuse calls as an unstarted one does.
        other.stop();
        try {
            other.openArtifactSet(v1, null);
            fail("after stop");
        }
        catch (IllegalStateException expected) {
            // stopped
        }
    }
}
