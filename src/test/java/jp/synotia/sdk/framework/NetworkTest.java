/*
 * Checks the framework's request building, content loaders, async callbacks and image cache
 * against a loopback HttpServer on a free port. The handler shapes each reply from the request, so
 * a test can read back what it sent. /img is answered with a generated PNG and /missing with a
 * 404. imageHits counts /img requests so the cache test can prove that only one reached the
 * server. Async tests wait with the widget test's waitFor.
 */
package jp.synotia.sdk.framework;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jp.synotia.sdk.NoahWidgetActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.synotia.sdk.framework.network.HttpRequest;
import jp.synotia.sdk.framework.network.HttpRequestFactory;
import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.network.ImageDownloader;
import jp.synotia.sdk.framework.network.JsonContentLoader;
import jp.synotia.sdk.framework.network.StringContentLoader;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.Task;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The framework's HTTP classes against a local server that echoes what it gets. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpServer server;
    private String base;
    /**
     * Incremented on the server's thread and read on the test thread, so it is atomic.
     */
    private final AtomicInteger imageHits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        // A 30 by 20 PNG made once per test; the cache test checks these dimensions on the decoded
        // image.
        byte[] png = ImageUtil.createPNGImage(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        // Port 0 lets the system pick a free port; base is built from the bound port after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // GET answers the decoded query; POST answers the content type, a newline and the body
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            // A GET with no query gets an empty body instead of failing on null.
            byte[] body = "GET".equals(ex.getRequestMethod())
                    ? URLDecoder.decode(query == null ? "" : query, "UTF-8").getBytes(UTF_8)
                    : (ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                            + new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            // /img and /missing replace whatever body was computed, for either method.
            if (path.equals("/img")) {
                imageHits.incrementAndGet();
                body = png;
            }
            if (path.equals("/missing")) {
                body = "not found".getBytes(UTF_8);
            }
            // The length is sent with the headers, so the body must be final before this line.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Fails the test unless the status is 200, reads the body as a string, and closes the response
     * in finally even when the assert throws.
     */
    private static String send(HttpRequest request) throws IOException {
        HttpResponse response = request.request();
        try {
            assertEquals(200, response.getStatusCode());
            return response.getContent(new StringContentLoader());
        } finally {
            response.close();
        }
    }

    @Test
    public void getWithParamsPostFormAndUpload() throws Exception {
        HttpRequest get = HttpRequestFactory.create(base + "echo");
        get.addParam("a", "1 2");
        // The space goes out as %20 and the server decodes it back to "1 2"; url() afterwards
        // shows the encoded query.
        assertEquals("a=1 2", send(get));
        assertEquals(base + "echo?a=1%202", get.url());

        HttpRequest post = HttpRequestFactory.create(base + "echo");
        post.setMethod("post");
        post.addParam("a", "1 2&3");
        // The & in the value is sent as %26 so it can't split the form field.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8\na=1%202%263", send(post));

        HttpRequest upload = HttpRequestFactory.create(base + "echo");
        upload.addParam("k", "v");
        // Upload data turns the request into a POST, since the echo starts with a content type;
        // only the last part of the path, x.txt, goes into filename.
        upload.addUploadData("file", "/sdcard/dir/x.txt", new ByteArrayInputStream("hello".getBytes(UTF_8)), "text/plain");
        String body = send(upload);
        // The boundary is read from the echoed content type, between "boundary=" and the first
        // newline; the rest must match the expected multipart layout exactly, with CRLF line ends
        // and a closing boundary ending in --.
        String boundary = body.substring(body.indexOf("boundary=") + 9, body.indexOf('\n'));
        assertTrue(body.startsWith("multipart/form-data; boundary="));
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nv\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n", body.substring(body.indexOf('\n') + 1));
    }

    @Test
    public void jsonLoaderAndAsyncRequestsReportContentAndErrors() throws Exception {
        // The query is an encoded JSON array that the server decodes and returns; the loader's
        // result exposes that array under the key "array".
        HttpRequest request = HttpRequestFactory.create(base + "?" + Uri.encode("[1,2]"));
        HttpResponse response = request.request();
        assertEquals(2, response.getContent(new JsonContentLoader()).getJSONArray("array").length());
        response.close();

        // One slot per request; each callback fills only its own, so waitFor can wait for all
        // three in any order.
        Object[][] r = new Object[3][];
        HttpRequestFactory.create(base + "?" + Uri.encode("{\"a\":1}")).requestAsync(new JsonContentLoader(),
                (res, content, status) -> r[0] = new Object[] {content, status});
        HttpRequestFactory.create(base + "missing").requestAsync(new JsonContentLoader(),
                (res, content, status) -> r[1] = new Object[] {content, status});
        // Port 1 on loopback is used as an address with no server, to get a connection failure.
        HttpRequestFactory.create("http://127.0.0.1:1/").requestAsync(new JsonContentLoader(),
                (res, content, status) -> r[2] = new Object[] {res, status});
        waitFor(() -> r[0] != null && r[1] != null && r[2] != null);
        assertEquals(1, ((JSONObject) r[0][0]).getInt("a"));
        // A successful request passes a null status.
        assertNull(r[0][1]);
        assertNull(r[1][0]);
        // A 404 gives null content and the HTTP status as the error code.
        assertEquals(404, ((Task.ErrorStatus) r[1][1]).getErrorCode());
        assertNull(r[2][0]);
        // The connection failure passes a null response and error code -2.
        assertEquals(-2, ((Task.ErrorStatus) r[2][1]).getErrorCode());
    }

    @Test
    public void imageDownloaderDownloadsOnceThenServesFromCache() throws Exception {
        // Bytes that are not an image must then fail to decode instead of giving a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ImageDownloader downloader = ImageDownloader.getInstance();
        // The downloader is a shared instance, so its cache is cleared to start empty.
        downloader.clearCache();
        List<Bitmap> images = new ArrayList<Bitmap>();
        List<Task.ErrorStatus> errors = new ArrayList<Task.ErrorStatus>();
        downloader.downloadImage(base + "img", (url, image, status) -> images.add(image));
        downloader.downloadImage(base + "img", (url, image, status) -> images.add(image));
        downloader.downloadImage(base + "missing", (url, image, status) -> errors.add(status));
        waitFor(() -> images.size() == 2 && errors.size() == 1);
        assertEquals(30, images.get(0).getWidth());
        assertEquals(20, images.get(0).getHeight());
        // The missing image reports the server's 404 through the status.
        assertEquals(404, errors.get(0).getErrorCode());

        // Answered from the cache without waiting: the list grows at once, holds the same Bitmap
        // object, and the server saw /img only once for all three requests.
        downloader.downloadImage(base + "img", (url, image, status) -> images.add(image));
        assertEquals(3, images.size());
        assertSame(images.get(0), images.get(2));
        assertEquals(1, imageHits.get());
    }
}
