/*
 * run prepares the host and builds the activity, then loops every 100 ms of both real time and
 * main-looper time. On each pass it hosts newly started services, prints new toasts and screen
 * changes, and types the next card when its time comes. The loop's state is the last printed
 * screen, the toast count and the time of the next swipe. createPreviewSurface and swipe are
 * static so that KioskTest reuses them.
 */
package com.dravifen.camerasample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The kiosk's start: Robolectric plays Android and launches CameraActivity, the launcher activity.
 * It does the host's part only: the proxy setting towards the server, the device id, the preview's
 * surface, the card reader's keystrokes, media info for the voice files, and the services the
 * activity starts. It runs in real time and prints the screen whenever it changes.
 * mvn -q test -Dtest=KioskRun -Dkiosk.server=HOST:PORT -Dkiosk.device=ID -Dkiosk.cards=CARD,CARD
 *     [-Dkiosk.pause=SECONDS between cards, 8] [-Dkiosk.stay=SECONDS after the last card, 10]
 */
@RunWith(RobolectricTestRunner.class)
public class KioskRun {
    private CameraActivity activity;
    /**
     * Services the activity has started that have not yet stopped themselves; hostServices adds to
     * and removes from this list.
     */
    private final List<Service> services = new ArrayList<>();
    /**
     * Maps each voice file's media data source back to its file, so a playing MediaPlayer's data
     * source can be reported by file name and size.
     */
    private final Map<DataSource, File> voices = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The value must be host:port, since server[1] is read. The server becomes the JVM-wide
        // HTTP proxy, so clients that follow the default proxy settings send every plain-HTTP
        // request there, whatever host the URL names.
        String[] server = System.getProperty("kiosk.server", "127.0.0.1:8080").split(":");
        System.setProperty("http.proxyHost", server[0]);
        System.setProperty("http.proxyPort", server[1]);
        // Stored under android_id in the settings provider; KioskTest shows this value going out
        // as the o parameter of the kiosk's requests.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id",
                System.getProperty("kiosk.device", "kiosk-1"));
        // Robolectric's MediaPlayer needs media info for a data source before it can be prepared.
        // Each voice gets a 2000 ms duration and a preparation delay of 0, so the services'
        // players can play and finish.
        for (String voice : new String[] {"r.mp3", "r1.mp3"}) {
            DataSource source = DataSource.toDataSource(FileUtils.path + voice);
            voices.put(source, new File(FileUtils.path + voice));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Splitting an unset property gives one empty entry, and remove("") drops the first empty
        // entry, so no cards gives an empty list.
        List<String> cards = new ArrayList<>(Arrays.asList(System.getProperty("kiosk.cards", "").split(",")));
        cards.remove("");
        // Long.getLong reads the property as a number, defaulting to 8 and 10 seconds; the values
        // are kept in milliseconds.
        long pause = Long.getLong("kiosk.pause", 8) * 1000;
        long stay = Long.getLong("kiosk.stay", 10) * 1000;

        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        createPreviewSurface(activity);
        String screen = "";
        int toasts = 0;
        // The first card is swiped one pause after start.
        long next = System.currentTimeMillis() + pause;
        // next - pause is the time of the last swipe, or of the start, so the loop lasts stay
        // longer once the cards run out. With the defaults and one card, the swipe comes at 8 s,
        // next becomes 16 s, and the loop ends at 16 - 8 + 10 = 18 s.
        while (!cards.isEmpty() || System.currentTimeMillis() < next - pause + stay) {
            // Sleeping lets background threads such as HTTP calls progress in real time. idleFor
            // then advances the paused main looper by the same 100 ms, so posted and delayed UI
            // work that is due also runs.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            hostServices();
            // The toast count only grows, so a larger count means new toasts; only the latest
            // toast's text is printed, even if several appeared.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            String now = screen();
            if (!now.equals(screen)) {
                System.out.println(now);
                screen = now;
            }
            if (!cards.isEmpty() && System.currentTimeMillis() >= next) {
                String card = cards.remove(0);
                System.out.println("card swiped: " + card);
                swipe(activity, card);
                next = System.currentTimeMillis() + pause;
            }
        }
    }

    /** The host's part: Android creates the preview's surface once it is laid out. */
    static void createPreviewSurface(CameraActivity activity) {
        // The preview is taken as the first child of the camera_preview FrameLayout. Robolectric's
        // fake surface holder only records its callbacks, so each registered callback is told by
        // hand that the surface exists; this is what opens the camera and starts the preview.
        SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    /** The card reader types the card number into the hidden field, one key at a time. */
    static void swipe(CameraActivity activity, String card) {
        // Each append is a separate text change, as separate keystrokes would be.
        EditText field = (EditText) activity.findViewById(R.id.editText1);
        for (char c : card.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    private void hostServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so each started service is hosted
        // once. It is created and given one start command, as Android would do.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 0).get();
            // Every started service class must declare a field named player, or
            // NoSuchFieldException ends the run. A null or idle player reports no voice.
            MediaPlayer player = (MediaPlayer) type.getDeclaredField("player").get(service);
            // voices.get gives null for a data source not registered above, so only the two voice
            // files are ever named.
            File voice = player != null && player.isPlaying() ? voices.get(shadowOf(player).getDataSource()) : null;
            System.out.println("service started: " + type.getSimpleName()
                    + (voice != null ? ", playing " + voice + " (" + voice.length() + " bytes)" : ""));
            services.add(service);
        }
        // Iterating over a copy lets stopped services be removed from the list inside the loop
        // without ConcurrentModificationException.
        for (Service service : new ArrayList<>(services)) {
            if (shadowOf(service).isStoppedBySelf()) {
                System.out.println("service stopped itself: " + service.getClass().getSimpleName());
                // Robolectric does not destroy a service that stopped itself, so onDestroy is
                // called here as Android would.
                service.onDestroy();
                services.remove(service);
            }
        }
    }

    private String screen() {
        WebView web = (WebView) activity.findViewById(R.id.wv1);
        // The whole visible state is one string, so run detects any change by comparing it with
        // the last string printed.
        return "screen: data=[" + text(R.id.data) + "] vnameview=[" + text(R.id.vnameview) + "] shown:"
                + shown(R.id.iv_qr_image, " qr-code") + shown(R.id.advertising1, " advertising1")
                + shown(R.id.advertising2, " advertising2") + shown(R.id.advertising3, " advertising3")
                + shown(R.id.wv1, " wv1=" + shadowOf(web).getLastLoadedUrl());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String shown(int id, String name) {
        // isShown is true only when the view and all its ancestors are visible and the view is
        // attached to a window.
        return activity.findViewById(id).isShown() ? name : "";
    }
}
