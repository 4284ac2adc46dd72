package com.quanenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Downloads and uploads against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private static final String BODY = "hello";
    private static final String BODY_MD5 = "5d41402abc4b2a76b9719d911017c592";

    private final MockWebServer server = new MockWebServer();
    private File dir;

    @Before
    public void setUp() throws Exception {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        Robolectric.buildActivity(AppActivity.class).setup();
        dir = new File(NativeHelper.getAbsolutePath());
        Js.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String unreachableUrl() throws Exception {
        MockWebServer closed = new MockWebServer();
        closed.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String url = closed.url("/x").toString();
        closed.shutdown();
        return url;
    }

    private String download(String path, String url, String md5) {
        Js.clear();
        NativeHelper.downloadFile(path, url, md5);
        return Js.result("downloadFile");
    }

    @Test
    public void downloadChecksTheDigest() throws Exception {
        String url = server.url("/res.bin").toString();
        File target = new File(dir, "res.bin");
        server.enqueue(new MockResponse().setBody(BODY));
        assertEquals("1", download(target.getPath(), url, BODY_MD5));
        assertEquals(BODY, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        assertEquals("1", download(target.getPath(), url, BODY_MD5));
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("tampered"));
        assertEquals("0", download(new File(dir, "tampered.bin").getPath(), url, BODY_MD5));
        assertEquals("0", download(new File(dir, "other.bin").getPath(), unreachableUrl(), ""));

        // An error page or a cut-off body is no download, and leaves no file to be taken later.
        File missing = new File(dir, "missing.bin");
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        assertEquals("0", download(missing.getPath(), url, ""));
        assertTrue(!missing.exists());
        File cut = new File(dir, "cut.bin");
        server.enqueue(new MockResponse().setBody(BODY + BODY).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertEquals("0", download(cut.getPath(), url, ""));
        assertEquals("0", download(cut.getPath(), unreachableUrl(), ""));
    }

    @Test
    public void formUploadSendsFieldsAndFileAndGivesTheStatus() throws Exception {
        File file = new File(dir, "avatar.jpg");
        Files.write(file.toPath(), BODY.getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setResponseCode(201));
        NativeHelper.uploadFileOSS(server.url("/oss").toString(), file.getPath(), "{\"key\":\"u/1.jpg\",\"policy\":\"p\"}");
        assertEquals("201", Js.result("uploadFileOSS"));
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("name=\"key\"") && body.contains("u/1.jpg"));
        assertTrue(body, body.contains("name=\"file\"; filename=\"avatar.jpg\"") && body.contains(BODY));

        Js.clear();
        NativeHelper.uploadFileOSS(server.url("/oss").toString(), new File(dir, "none.jpg").getPath(), "{}");
        assertEquals("-1", Js.result("uploadFileOSS"));
    }

    @Test
    public void multipartUploadSendsNamesHeadersAndFormAndGivesTheBody() throws Exception {
        File file = new File(dir, "shot.jpg");
        Files.write(file.toPath(), BODY.getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"url\":\"u\"}"));
        NativeHelper.uploadMultipartFile(server.url("/up").toString(), file.getPath(), "image", "me.jpg",
                "{\"uid\":\"7\"}", "{\"Authorization\":\"Bearer t\"}");
        assertEquals("{\"code\":0,\"url\":\"u\"}", Js.text("uploadMultipartFile"));
        RecordedRequest request = server.takeRequest();
        assertEquals("Bearer t", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"image\"; filename=\"me.jpg\"") && body.contains("name=\"uid\""));

        Js.clear();
        NativeHelper.uploadMultipartFile(server.url("/up").toString(), new File(dir, "none.jpg").getPath(), "", "", "{}", "{}");
        assertEquals(3, new JSONObject(Js.text("uploadMultipartFile")).getInt("code"));
        Js.clear();
        NativeHelper.uploadMultipartFile(unreachableUrl(), file.getPath(), "", "", "{}", "{}");
        assertEquals(2, new JSONObject(Js.text("uploadMultipartFile")).getInt("code"));
    }
}
