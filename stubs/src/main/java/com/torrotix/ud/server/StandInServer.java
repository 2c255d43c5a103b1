/*
 * Stand-in for the deployment server, on the JDK's HttpServer: the Codestation artifact protocol
 * and the version id lookup, over ROOT/<component>/<version>/<files>. A set's id is the name UUID
 * of "<component>/<version>"; each set keeps its files' charsets in a .charsets properties file,
 * which is not served. The root is read on every request, so a new folder is a new set.
 * Usage: StandInServer ROOT PORT
 */
package com.torrotix.ud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StandInServer {

    private static final String ARTIFACTS = "/codestation/v1/artifacts/";
    private static final String DIGEST_HEADER = "X-Codestation-Digest-Algorithm";
    private static final String FILE_HEADER = "X-Codestation-File";
    private static final String CHARSETS = ".charsets";

    private final File root;

    private StandInServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args[0]);
        HttpServer server = start(root, Integer.parseInt(args[1]));
        for (File set : new StandInServer(root).sets()) {
            System.out.println(setId(set.getParentFile().getName(), set.getName()) + " "
                    + set.getParentFile().getName() + "/" + set.getName());
        }
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Start serving ROOT on a port of the loopback address (0 for a free one).
     */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer handler = new StandInServer(root);
        server.createContext(ARTIFACTS, handler::artifacts);
        server.createContext("/versions/id", handler::versionId);
        server.start();
        return server;
    }

    public static UUID setId(String component, String version) {
        return UUID.nameUUIDFromBytes((component + "/" + version).getBytes(StandardCharsets.UTF_8));
    }

    private List<File> sets() {
        List<File> sets = new ArrayList<>();
        for (File component : listDirs(root)) {
            sets.addAll(listDirs(component));
        }
        return sets;
    }

    private static List<File> listDirs(File dir) {
        File[] dirs = dir.listFiles(File::isDirectory);
        return dirs == null ? new ArrayList<>() : Arrays.asList(dirs);
    }

    private void versionId(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String component = query.get("component");
        String version = query.get("version");
        if (component == null || version == null || !new File(new File(root, component), version).isDirectory()) {
            respond(ex, HttpStatus.SC_NOT_FOUND, null, null, null);
            return;
        }
        respond(ex, HttpStatus.SC_OK, "text/plain", setId(component, version).toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private void artifacts(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(ARTIFACTS.length()).split("/");
        File set = sets().stream()
                .filter(s -> setId(s.getParentFile().getName(), s.getName()).toString().equals(path[0]))
                .findFirst().orElse(null);
        if (set == null) {
            respond(ex, HttpStatus.SC_NOT_FOUND, null, null, null);
            return;
        }
        boolean meta = path.length > 1 && path[1].equals("meta");
        String algorithm = ex.getRequestHeaders().getFirst(DIGEST_HEADER);
        try {
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            if (algorithm != null && body.length > 0) {
                // the request body ends with the digest of the bytes before it
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                int length = body.length - digest.getDigestLength();
                if (length < 0 || !MessageDigest.isEqual(digest.digest(Arrays.copyOf(body, length)),
                        Arrays.copyOfRange(body, length, body.length))) {
                    respond(ex, HttpStatus.SC_BAD_REQUEST, null, null, null);
                    return;
                }
                body = Arrays.copyOf(body, length);
            }
            Properties charsets = new Properties();
            File charsetsFile = new File(set, CHARSETS);
            if (charsetsFile.isFile()) {
                try (InputStream in = new FileInputStream(charsetsFile)) {
                    charsets.load(in);
                }
            }
            String text = new String(body, StandardCharsets.UTF_8);
            if (ex.getRequestMethod().equals("PUT")) {
                if (meta) {
                    JSONArray files = new JSONArray(text);
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.getJSONObject(i);
                        if (new File(set, file.getString("path")).isFile()) {
                            setCharset(charsets, file);
                        }
                    }
                }
                else {
                    JSONObject file = new JSONObject(ex.getRequestHeaders().getFirst(FILE_HEADER));
                    FileUtils.writeByteArrayToFile(new File(set, file.getString("path")), body);
                    setCharset(charsets, file);
                }
                try (OutputStream out = new FileOutputStream(charsetsFile)) {
                    charsets.store(out, null);
                }
                respond(ex, HttpStatus.SC_NO_CONTENT, null, null, null);
                return;
            }
            JSONObject filter = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            List<String> includes = strings(filter.optJSONArray("includes"));
            List<String> excludes = strings(filter.optJSONArray("excludes"));
            List<String> files;
            try (Stream<Path> walk = Files.walk(set.toPath())) {
                files = walk.filter(Files::isRegularFile)
                        .map(p -> set.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                        .filter(p -> !p.equals(CHARSETS))
                        .filter(p -> (includes.isEmpty() || matches(p, includes)) && !matches(p, excludes))
                        .sorted().collect(Collectors.toList());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JSONArray metadata = new JSONArray();
            String boundary = UUID.randomUUID().toString();
            for (String name : files) {
                File file = new File(set, name);
                JSONObject fileMeta = new JSONObject().put("path", name).put("hash", DigestUtils.md5Hex(FileUtils.readFileToByteArray(file)));
                if (charsets.getProperty(name) != null) {
                    fileMeta.put("charset", charsets.getProperty(name));
                }
                metadata.put(fileMeta);
                if (!meta) {
                    out.write(("--" + boundary + "\r\n" + FILE_HEADER + ": " + fileMeta + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    FileUtils.copyFile(file, out);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            if (meta) {
                respond(ex, HttpStatus.SC_OK, "application/json; charset=UTF-8", metadata.toString().getBytes(StandardCharsets.UTF_8), algorithm);
            }
            else {
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                respond(ex, HttpStatus.SC_OK, "multipart/mixed; boundary=" + boundary, out.toByteArray(), algorithm);
            }
        }
        catch (JSONException | GeneralSecurityException e) {
            respond(ex, HttpStatus.SC_BAD_REQUEST, null, null, null);
        }
    }

    private static void setCharset(Properties charsets, JSONObject file) throws JSONException {
        if (file.has("charset")) {
            charsets.setProperty(file.getString("path"), file.getString("charset"));
        }
        else {
            charsets.remove(file.getString("path"));
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static boolean matches(String path, List<String> globs) {
        return globs.stream().anyMatch(glob ->
                FileSystems.getDefault().getPathMatcher("glob:" + glob).matches(Paths.get(path)));
    }

    /**
     * Send a response; with a digest algorithm, the body ends with its digest.
     */
    private static void respond(HttpExchange ex, int code, String contentType, byte[] body, String algorithm)
            throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body != null && algorithm != null) {
            ex.getResponseHeaders().set(DIGEST_HEADER, algorithm);
            try {
                byte[] digest = MessageDigest.getInstance(algorithm).digest(body);
                body = Arrays.copyOf(body, body.length + digest.length);
                System.arraycopy(digest, 0, body, body.length - digest.length, digest.length);
            }
            catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
