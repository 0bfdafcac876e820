/*
 * Drives CameraActivity under Robolectric against replies looked up by URL fragment. setUp starts
 * a MockWebServer, makes it the JVM's HTTP proxy and sets the device id. Each test fills replies
 * and calls start, then polls with await until the screen shows the expected text; await keeps
 * both real time and the main looper moving. Requests are read back from the server to check what
 * the kiosk sent. tearDown pauses the activity, stops the server and clears the proxy settings.
 */
package com.dravifen.camerasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The kiosk screen against the attendance server, played by a MockWebServer used as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * The base of every URL in the replies; with the proxy in place these requests reach
     * MockWebServer and the name itself is never resolved.
     */
    private static final String HOST = "http://jm.attendance.example/";
    private final MockWebServer server = new MockWebServer();
    /**
     * Keys are substrings of a request line and values are the replies to send. The map is
     * concurrent because the dispatcher runs on the server's threads while tests add entries.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The first matching key wins and the map's order is not fixed, so no two keys
                // should both match one request; a request with no matching key gets a 404.
                for (Map.Entry<String, MockResponse> reply : replies.entrySet()) {
                    if (request.getRequestLine().contains(reply.getKey())) {
                        return reply.getValue();
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // dev1 is the id the tests later expect as the o parameter of each request.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "dev1");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause();
        }
        server.shutdown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void start() {
        // setup runs create, start and resume and makes the views visible; the surface is then
        // created by hand so the camera preview starts.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        KioskRun.createPreviewSurface(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls every 20 ms for up to 8 s. Each round checks the condition, then sleeps so background
     * threads such as HTTP calls can finish, then runs whatever those threads posted to the main
     * looper.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitText(final int id, final String expected) throws Exception {
        await(() -> expected.equals(text(id)));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    private static String bound(String p, String v) {
        return "{\"code\":\"1\",\"n\":\"实验小学\",\"v\":\"" + v + "\",\"p\":\"" + p + "\",\"u\":\"" + HOST
                + "ad.html\",\"a1\":\"" + HOST + "a1.png\",\"a3\":\"" + HOST + "a3.png\",\"r\":\"" + HOST
                + "r.mp3\",\"r1\":\"" + HOST + "r1.mp3\"}";
    }

    /**
     * Checks only the view's own visibility, unlike KioskRun's isShown, so a visible view inside a
     * hidden parent still counts.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Throws ClassCastException if the ImageView holds something other than a BitmapDrawable.
     */
    private Bitmap image(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Waits until the file under its final name exists. When DownloadUtils writes it, the bytes
     * are complete by then, because a finished .tmp file is renamed to that name.
     */
    private byte[] saved(String name) throws Exception {
        final File file = new File(FileUtils.path, name);
        await(file::exists);
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Changes the state of the active network info in place; OtherUtils.isNetworkConnected reads
     * that state through isConnected.
     */
    private static void network(NetworkInfo.State state) {
        shadowOf(((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo()).setConnectionStatus(state);
    }

    @Test
    public void startsFullScreenWithPreviewVersionAndMenu() {
        start();
        // FLAG_FULLSCREEN is one bit of the window flags, so it is tested with a mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(null, activity.getActionBar());
        assertTrue(((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraSurfacePreview);
        // The app's own version is 1.0; the other tests announce the same server version when no
        // update should be reported.
        assertEquals("v 1.0", text(R.id.vnameview));
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void unboundDeviceShowsItsBindingQrCode() throws Exception {
        // A code 0 reply to init is expected to leave the device unbound, showing the 002 message
        // and the binding QR code.
        replies.put("t=init", json("{\"code\":\"0\"}"));
        start();
        awaitText(R.id.data, "设备未绑定, 错误码:002");
        RecordedRequest request = server.takeRequest();
        // The trailing space puts o=dev1 at the end of the query, just before the HTTP version, so
        // an id that merely starts with dev1 does not match.
        assertTrue(request.getRequestLine().contains("t=init&o=dev1 "));
        // The form body is URL-encoded, so the space after Android becomes %20.
        assertEquals("v=Android%20" + Build.VERSION.RELEASE + "&av=1.0", request.getBody().readUtf8());
        Bitmap qr = image(R.id.iv_qr_image);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The bitmap's ARGB pixels are decoded with ZXing's reader to prove that the code holds
        // the binding URL built from HOST and the device id.
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(HOST + "wx_oauth.php?t=34&n=dev1", new QRCodeReader().decode(bits).getText());
        assertTrue(shown(R.id.iv_qr_image) && shown(R.id.code) && shown(R.id.gBH));
        // While unbound, advertising1 is expected to keep its built-in asd drawable.
        assertEquals(R.drawable.asd, shadowOf(((ImageView) activity.findViewById(R.id.advertising1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void boundDeviceShowsSchoolAdsAndSavesVoices() throws Exception {
        replies.put("t=init", json(bound("1", "1.0")));
        // PNGs of distinct sizes, 7x5 and 3x9, let the test tell which image landed in which view.
        replies.put("a1.png", new MockResponse().setBody(new Buffer().write(png(7, 5))));
        replies.put("a3.png", new MockResponse().setBody(new Buffer().write(png(3, 9))));
        replies.put("/r.mp3", json("voice r"));
        replies.put("/r1.mp3", json("voice r1"));
        start();
        awaitText(R.id.vnameview, "v 1.0 实验小学");
        // The ads arrive after the name, so their views are awaited separately.
        await(() -> !shown(R.id.code) && shown(R.id.advertising3));
        assertTrue(!shown(R.id.iv_qr_image) && !shown(R.id.gBH) && !shown(R.id.wv1));
        assertEquals(7, image(R.id.advertising1).getWidth());
        assertEquals(9, image(R.id.advertising3).getHeight());
        assertEquals("voice r", new String(saved("r.mp3"), "UTF-8"));
        assertEquals("voice r1", new String(saved("r1.mp3"), "UTF-8"));
        // 1.5 s of looper time lets a delayed reset run; the data text is then expected back at
        // its idle greeting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("启航教育欢迎您", text(R.id.data));
        // a retry fetches both ad images off the main thread, before its looper runs again
        while (server.takeRequest(200, TimeUnit.MILLISECONDS) != null) {
        }
        activity.jxt_init();
        int ads = 0;
        // Reads requests, waiting up to 8 s for each, and counts those whose line holds .png
        // followed by a space, which is the end of the URL. It stops at two, or when no request
        // arrives in time.
        for (RecordedRequest request; ads < 2 && (request = server.takeRequest(8, TimeUnit.SECONDS)) != null; ) {
            ads += request.getRequestLine().contains(".png ") ? 1 : 0;
        }
        assertEquals(2, ads);
    }

    @Test
    public void webAdLoadsItsPage() throws Exception {
        replies.put("t=init", json(bound("2", "1.0")));
        start();
        await(() -> shown(R.id.wv1));
        assertEquals(HOST + "ad.html", shadowOf((android.webkit.WebView) activity.findViewById(R.id.wv1)).getLastLoadedUrl());
        assertTrue(!shown(R.id.advertising1));
    }

    @Test
    public void newerServerVersionIsAnnouncedAndDownloaded() throws Exception {
        // Segments compare as numbers, so 1.10 is newer than 1.9 because 10 > 9, where a plain
        // string comparison would say the opposite.
        assertTrue(OtherUtils.checkVer("1.0", "1.1"));
        assertTrue(!OtherUtils.checkVer("1.0", "1.0"));
        assertTrue(!OtherUtils.checkVer("1.2", "1.1"));
        assertTrue(OtherUtils.checkVer("1.9", "1.10"));
        replies.put("t=init", json(bound("1", "1.10")));
        // The app file is matched by name only, so this reply is found whichever host the kiosk
        // uses for it.
        replies.put("/jxt.apk", json("apk"));
        start();
        // The announced 1.10 is newer than the app's 1.0. The version line, a toast and the data
        // text are all expected to name it, and jxt.apk is expected to be saved.
        awaitText(R.id.vnameview, "v 1.0 实验小学 已有新版本: 1.10");
        assertEquals("有新版本: v1.10", ShadowToast.getTextOfLatestToast());
        assertEquals("有新版本: v1.10", text(R.id.data));
        assertEquals("apk", new String(saved("jxt.apk"), "UTF-8"));
    }

    @Test
    public void offlineNoAnswerAndUnreadableRepliesRetry() throws Exception {
        // With the network down, no request should be sent and the 301 message is expected as soon
        // as start returns.
        network(NetworkInfo.State.DISCONNECTED);
        start();
        assertEquals("请检查网络连接, 错误码:301", text(R.id.data));
        assertEquals(0, server.getRequestCount());
        // Back online, the kiosk is expected to retry init on its own, without jxt_init being
        // called here, and to get text that is not JSON, giving 401.
        network(NetworkInfo.State.CONNECTED);
        replies.put("t=init", json("not json"));
        awaitText(R.id.data, "返回数据异常, 错误码:401");
        // Clearing the text first makes the next await prove a fresh 401 rather than the earlier
        // one.
        activity.setTextNew("");
        // An empty body is also expected to give 401.
        replies.put("t=init", json(""));
        activity.jxt_init();
        awaitText(R.id.data, "返回数据异常, 错误码:401");
        // With the server shut down, connections to the proxy fail. The 301 message is expected
        // even though the network state still says connected.
        server.shutdown();
        activity.jxt_init();
        awaitText(R.id.data, "请检查网络连接, 错误码:301");
    }

    private String cardRequest() throws Exception {
        RecordedRequest request;
        // Skips other requests, such as init or downloads, until the card request for dev1
        // arrives; takeRequest has no timeout here, so it blocks until one comes.
        do {
            request = server.takeRequest();
        } while (!request.getRequestLine().contains("t=card&o=dev1 "));
        return request.getBody().readUtf8();
    }

    private void startBound() throws Exception {
        replies.put("t=init", json(bound("1", "1.0")));
        start();
        awaitText(R.id.vnameview, "v 1.0 实验小学");
    }

    private void awaitService(Class<?> service) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The one-element array lets the lambda keep the intent it took; each
        // getNextStartedService call removes the intent it returns.
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = app.getNextStartedService()) != null);
        assertEquals(service.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void swipedCardArrivesThenLeavesWithItsVoice() throws Exception {
        startBound();
        replies.put("t=card", json("{\"code\":\"1\",\"n\":\"张三\",\"g\":\"1\"}"));
        // The field should show the card number at once, before any reply.
        KioskRun.swipe(activity, "0001234567");
        assertEquals("0001234567", text(R.id.data));
        // The body is cid=...&pic=..., with the photo as URL-encoded Base64; the MIME decoder also
        // accepts line breaks inside it.
        String[] form = cardRequest().split("&pic=");
        assertEquals("cid=0001234567", form[0]);
        byte[] photo = java.util.Base64.getMimeDecoder().decode(URLDecoder.decode(form[1], "UTF-8"));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the photo sent is a JPEG.
        assertTrue(photo[0] == (byte) 0xFF && photo[1] == (byte) 0xD8);
        awaitText(R.id.data, "张三 [已到校]");
        // The first reply is expected to start MusicService; the second, differing only in g, is
        // expected to start MusicR1Service.
        awaitService(MusicService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("启航教育欢迎您", text(R.id.data));
        replies.put("t=card", json("{\"code\":\"1\",\"n\":\"张三\",\"g\":\"2\"}"));
        KioskRun.swipe(activity, "0001234567");
        awaitText(R.id.data, "张三 [已离校]");
        awaitService(MusicR1Service.class);
    }

    @Test
    public void swipeShowsServerMessageBadDataUnboundAndOffline() throws Exception {
        startBound();
        // Each swipe checks one kind of reply. A code 0 reply shows its msg as is, an unknown g
        // gives 003, code 2 returns to the unbound screen with the QR code, and a network that is
        // down gives 301.
        replies.put("t=card", json("{\"code\":\"0\",\"msg\":\"卡号未登记\"}"));
        KioskRun.swipe(activity, "9999999999");
        awaitText(R.id.data, "卡号未登记");
        replies.put("t=card", json("{\"code\":\"1\",\"n\":\"张三\",\"g\":\"3\"}"));
        KioskRun.swipe(activity, "0001234567");
        awaitText(R.id.data, "数据异常, 错误码:003");
        replies.put("t=card", json("{\"code\":\"2\"}"));
        KioskRun.swipe(activity, "0001234567");
        awaitText(R.id.data, "设备未绑定, 错误码:002");
        assertTrue(shown(R.id.iv_qr_image) && shown(R.id.code));
        network(NetworkInfo.State.DISCONNECTED);
        KioskRun.swipe(activity, "0001234567");
        awaitText(R.id.data, "请检查网络连接, 错误码:301");
    }

    /**
     * Blank images of the given size; only their dimensions matter to the tests.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
