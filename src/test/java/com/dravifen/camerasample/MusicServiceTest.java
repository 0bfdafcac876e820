/*
 * Tests the two voice services directly with Robolectric. Each service is expected to play its own
 * file from the download folder and stop itself once playback ends. With CameraActivity.rUrl null
 * it should stop at once, and it should release its player when the file cannot be opened.
 * Robolectric's media player needs media info or an exception registered for a data source before
 * that source is used.
 */
package com.dravifen.camerasample;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    @Test
    public void voiceServicesPlayTheirFileAndStopWhenDone() {
        // rUrl is static and shared between tests, so each test sets it first; the services play
        // the local copies under FileUtils.path, not this URL.
        CameraActivity.rUrl = "http://jm.attendance.example/r.mp3";
        // An 800 ms duration with no preparation delay, so idling the looper for 800 ms reaches
        // the end of playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.path + "r.mp3"), new ShadowMediaPlayer.MediaInfo(800, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.path + "r1.mp3"), new ShadowMediaPlayer.MediaInfo(800, 0));
        MusicService r = Robolectric.setupService(MusicService.class);
        MusicR1Service r1 = Robolectric.setupService(MusicR1Service.class);
        assertPlaying(r, r.player, "r.mp3");
        assertPlaying(r1, r1.player, "r1.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(shadowOf(r).isStoppedBySelf() && shadowOf(r1).isStoppedBySelf());
    }

    private static void assertPlaying(Service service, MediaPlayer player, String file) {
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(player).getDataSource().equals(DataSource.toDataSource(FileUtils.path + file)));
        assertTrue(!shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void voiceServiceStopsAtOnceWithoutVoiceUrl() {
        // A null URL is expected to make MusicService stop itself without ever creating a player.
        CameraActivity.rUrl = null;
        MusicService service = Robolectric.setupService(MusicService.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.player);
    }

    @Test
    public void voiceServicesReleaseTheirPlayerWhenTheFileIsMissing() {
        CameraActivity.rUrl = "http://jm.attendance.example/r.mp3";
        // ASSERT makes any player call in an invalid state throw, so a service that kept using its
        // player after the failed setDataSource would fail the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // setDataSource on these sources throws IOException, as it would for a missing file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FileUtils.path + "r.mp3"), new IOException("missing"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(FileUtils.path + "r1.mp3"), new IOException("missing"));
        MusicService r = Robolectric.setupService(MusicService.class);
        MusicR1Service r1 = Robolectric.setupService(MusicR1Service.class);
        assertTrue(shadowOf(r).isStoppedBySelf() && shadowOf(r1).isStoppedBySelf());
        assertNull(r.player);
        assertNull(r1.player);
    }
}
