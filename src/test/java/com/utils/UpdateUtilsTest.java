/*
 * Tests UpdateUtils against an in-process JDK HTTP server, so no network or real upgrade server is
 * needed. Before each call, a test puts path-to-bytes answers into replies. The handler serves
 * those answers and stores the last request body in posted, so the request format can be checked.
 * The server is started before each test and stopped after it, and files live in a
 * TemporaryFolder, so nothing carries over between tests.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /** 路径 -> 回复内容；没有的路径回复 404 */
    private final Map<String, byte[]> replies = new HashMap<>();
    /**
     * Overwritten on every request, so it holds only the most recent body; a GET leaves it as an
     * empty string.
     */
    private String posted;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base then reads the real one back, so no
        // fixed port has to be free.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read before replying, so posted is already set when the UpdateUtils call
            // under test returns.
            posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = replies.get(exchange.getRequestURI().getPath());
            // A length of -1 means no body, so a missing path gets a bare 404; otherwise the exact
            // Content-Length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private File write(String name, byte[] content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void getBundleVersion() throws Exception {
        File json = write("package.json", "{\"android\":{\"version\":\"1.2.3\"}}".getBytes());
        assertEquals("1.2.3", UpdateUtils.getBundleVersion(json.getPath()));
        // A missing file and a broken file get different defaults, "1.0.0" and "0.0.0", so both
        // cases are asserted.
        assertEquals("1.0.0", UpdateUtils.getBundleVersion(tmp.getRoot() + "/none.json"));
        File bad = write("bad.json", "not json".getBytes());
        assertEquals("0.0.0", UpdateUtils.getBundleVersion(bad.getPath()));
    }

    @Test
    public void queryServerVersion() throws Exception {
        replies.put("/version", "{\"code\":\"0000\",\"response\":{\"version\":\"1.2.5\"}}".getBytes());
        JSONObject response = UpdateUtils.queryServerVersion("demo", base + "/version");
        assertEquals("1.2.5", response.getString("version"));
        // The query is sent as a form field: the first 12 characters are "requestData=" and the
        // rest is URL-encoded JSON, decoded below to check the query code and the APPID nested
        // under "request".
        assertEquals("requestData=", posted.substring(0, 12));
        JSONObject request = new JSONObject(URLDecoder.decode(posted.substring(12), "UTF-8"));
        assertEquals("Q0100", request.getString("code"));
        assertEquals("demo", request.getJSONObject("request").getString("APPID"));

        // The same version with code "9999" must give null, so the reply code, not the presence of
        // a version, decides success.
        replies.put("/version", "{\"code\":\"9999\",\"response\":{\"version\":\"1.2.5\"}}".getBytes());
        assertNull(UpdateUtils.queryServerVersion("demo", base + "/version"));
    }

    @Test
    public void updateMethod() {
        // The first two cases raise the major or minor version and need an APK. In the third,
        // 1.2.3 to 1.2.5 changes only the patch over a 1.2.0 app, so a bundle is enough. In the
        // last, the server is older than the app, so nothing is done.
        assertEquals("updateApk", UpdateUtils.updateMethod("1.0.0", "1.0.0", "2.0.0"));
        assertEquals("updateApk", UpdateUtils.updateMethod("1.2.0", "1.2.0", "1.3.0"));
        assertEquals("updateBundle", UpdateUtils.updateMethod("1.2.0", "1.2.3", "1.2.5"));
        assertEquals("", UpdateUtils.updateMethod("2.0.0", "1.0.0", "1.0.0"));
    }

    @Test
    public void downloadApk() throws Exception {
        byte[] apk = {1, 2, 3, 4};
        replies.put("/app.apk", apk);
        // The apk/ folder does not exist yet, so downloadApk must create it.
        String path = tmp.getRoot() + "/apk/";
        UpdateUtils.downloadApk(base + "/app.apk", path, "app.apk");
        assertArrayEquals(apk, Files.readAllBytes(new File(path, "app.apk").toPath()));

        // A 404 must leave no file at all behind, not an empty one.
        UpdateUtils.downloadApk(base + "/missing.apk", path, "missing.apk");
        assertFalse(new File(path, "missing.apk").exists());
    }

    @Test
    public void downloadBundleZip() throws Exception {
        byte[] zip = {5, 6, 7};
        replies.put("/bundle.zip", zip);
        // The target already has content, so the assertion shows the download replaces the file
        // rather than appending to it.
        File target = write("bundle.zip", "old content".getBytes());
        UpdateUtils.downloadBundleZip(base + "/bundle.zip", target.getPath());
        assertArrayEquals(zip, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unzip() throws Exception {
        File zip = new File(tmp.getRoot(), "bundle.zip");
        // Entry names are encoded in GB2312, so the Chinese path only round-trips if Unzip reads
        // names in a compatible charset.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("GB2312"))) {
            for (String name : new String[]{"a/b.txt", "资源/图片.txt", "../outside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // 目标目录含中文；"../outside.txt" 落到名字以 "out" 开头的兄弟文件
        File dir = tmp.newFolder("目标", "out");
        UpdateUtils.Unzip(zip.getPath(), dir + "/");
        // Each entry holds its own name as content, so a wrong name-to-file mapping shows up as a
        // content mismatch.
        assertEquals("a/b.txt", new String(Files.readAllBytes(new File(dir, "a/b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("资源/图片.txt", new String(Files.readAllBytes(new File(dir, "资源/图片.txt").toPath()), StandardCharsets.UTF_8));
        // The climbing entry must not be written next to out; a plain string-prefix check on the
        // target path would let it through.
        assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
    }
}
