/*
 * Drives the app through DeviceHost to take photos and record videos. The tests check the files
 * that land in Pictures/MegaPhoto by their first bytes or by the track count the device's
 * extractor reports. The helpers look files up by extension in the sorted list of saved names. The
 * video tests switch process-wide statics, which the @After method puts back after every test.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.io.IOException;
import java.util.List;

/** Photos (with and without the self-timer) and videos with a voice filter, music or no soundtrack. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Without this reset, a test that runs after a video test would start in video mode with its
     * soundtrack choice.
     */
    @After
    public void photoMode() {
        // photo/video mode and the soundtrack are statics of the process
        MainActivity.inVideoMode = false;
        SourceHandler.theHandler().audioSource = 0;
    }

    static boolean saved(String ext) {
        for (String f : DeviceHost.savedFiles())
            if (f.endsWith(ext))
                return true;
        return false;
    }

    /**
     * Picks the last matching name in sorted order and fails the test if none matches.
     */
    static File file(String ext) {
        List<String> l = DeviceHost.savedFiles();
        for (int i = l.size() - 1; i >= 0; i--)
            if (l.get(i).endsWith(ext))
                return new File(DeviceHost.saveDir(), l.get(i));
        throw new AssertionError("no " + ext);
    }

    /**
     * A single read must return all n bytes, or the assertion fails.
     */
    static byte[] head(File f, int n) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[n];
            assertEquals(n, in.read(b));
            return b;
        }
    }

    /**
     * A file the extractor cannot open counts as 0 tracks; the extractor is released either way.
     */
    static int tracks(File f) {
        MediaExtractor x = new MediaExtractor();
        try {
            x.setDataSource(f.getPath());
            return x.getTrackCount();
        } catch (IOException e) {
            return 0;
        } finally {
            x.release();
        }
    }

    @Test
    public void takeAPhoto() throws IOException {
        DeviceHost d = DeviceHost.start();
        assertTrue(d.openEffect("MosaicEffect"));
        ImageButton gallery = (ImageButton) d.view("galleryButton");
        Object icon = gallery.getDrawable();
        assertTrue(d.click("takePictureButton"));
        // Waits up to 600 frames for both the saved JPEG and a new gallery icon, compared by
        // identity with the one before.
        assertTrue(d.until(() -> saved(".jpg") && gallery.getDrawable() != icon, 600));
        byte[] b = head(file(".jpg"), 3);
        // A JPEG file starts with the bytes 0xFF 0xD8.
        assertEquals((byte) 0xFF, b[0]);
        assertEquals((byte) 0xD8, b[1]);
        assertEquals(72, ((BitmapDrawable) gallery.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theSelfTimerDelaysThePhoto() {
        DeviceHost d = DeviceHost.start();
        assertTrue(d.openEffect("MosaicEffect"));
        d.click("expandButton");
        d.frames(10);
        assertTrue(d.click("timerButton"));
        assertTrue(d.clickText("2"));
        // The chosen duration is stored as a string preference.
        assertEquals("2", d.prefs().getString("selfTimerDuration", null));
        assertTrue(d.click("takePictureButton"));
        d.until(() -> false, 45);           // 1.5 s: still counting down
        assertFalse(saved(".jpg"));
        // The rest of the countdown, up to 600 more frames.
        assertTrue(d.until(() -> saved(".jpg"), 600));
    }

    @Test
    public void recordAVideoWithAVoiceFilter() throws IOException {
        DeviceHost d = DeviceHost.start();
        assertTrue(d.openEffect("MosaicEffect"));
        d.click("expandButton");
        d.frames(10);
        // In photo mode the audio button is disabled; after movieButton, clicking it succeeds.
        assertFalse(d.view("audioButton").isEnabled());
        assertTrue(d.click("movieButton"));
        assertTrue(MainActivity.inVideoMode);
        assertTrue(d.click("audioButton"));
        assertTrue(d.clickText("Robot"));
        // The "Robot" item selects audio filter 6.
        assertEquals(6, SourceHandler.theHandler().audioFilter);
        assertTrue(d.click("takePictureButton"));
        assertTrue(SourceHandler.theHandler().recording);
        d.frames(30);
        assertTrue(d.click("takePictureButton"));
        assertTrue(d.until(() -> !SourceHandler.theHandler().recording, 1000));   // at most; ends when muxed
        // the device reads back a video track and the filtered sound track
        assertEquals(2, tracks(file(".mp4")));

        // with no soundtrack, the video track has a sample for each frame, on the wall clock over the recording
        SourceHandler.theHandler().audioSource = 1;
        assertTrue(d.click("takePictureButton"));
        // The writer is taken while this recording runs, so its clock and frame count can be read
        // during and after it.
        VideoWriter vw = SourceHandler.theHandler().mainSource.videoWriter;
        d.frames(15);
        // the recording's clock read between two frames, after the frames drawn so far
        double mid = vw.getTimestamp() * 1e6;
        int before = vw.videoFrameCount;
        d.frames(15);
        assertTrue(d.click("takePictureButton"));
        assertTrue(d.until(() -> !SourceHandler.theHandler().recording, 1000));
        MediaExtractor x = new MediaExtractor();
        x.setDataSource(file(".mp4").getPath());
        assertEquals(1, x.getTrackCount());
        x.selectTrack(0);
        List<Long> times = new java.util.ArrayList<>();
        // Walks the single track until getSampleTime turns negative, asserting strictly rising
        // times.
        for (long last = -1; x.getSampleTime() >= 0; x.advance()) {
            assertTrue(x.getSampleTime() > last);
            times.add(last = x.getSampleTime());
        }
        assertEquals(vw.videoFrameCount, times.size());
        // Sample before - 1 is the last frame drawn before mid and sample before the first after
        // it; the next assertion requires each to lie within 1000 us of mid on its side.
        assertTrue(times.size() >= 30);
        // each frame carries the clock's time when it was drawn (to the clock's millisecond), whatever the machine's speed
        assertTrue(times.get(before - 1) <= mid + 1000 && times.get(before) >= mid - 1000);
    }

    @Test
    public void pauseAndResumeARecordingWithMusic() throws IOException {
        // the music the user picked: 10 s of a mono AAC track, as a muxer writes it
        File music = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music.m4a");
        // Sample i is stamped i * 2048 / 44100 s, so sample 1 is at 46439 us and the 216 samples
        // cover about 10.03 s.
        MediaMuxer m = new MediaMuxer(music.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = m.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        m.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 216; i++) {
            info.set(0, 4096, i * 1000000L * 2048 / 44100, 0);
            m.writeSampleData(track, ByteBuffer.allocate(4096), info);
        }
        m.stop();
        m.release();
        DeviceHost d = DeviceHost.start();
        d.prefs().edit().putString("soundtrack", "2").putString("musicPath", music.getPath()).apply();
        // The static is set as well as the preference; the @After method resets it to 0.
        SourceHandler.theHandler().audioSource = 2;
        assertTrue(d.openEffect("MosaicEffect"));
        d.click("expandButton");
        d.frames(10);
        assertTrue(d.click("movieButton"));
        assertTrue(d.click("takePictureButton"));
        d.frames(15);
        assertTrue(d.click("settingsButton"));   // pauses while recording
        d.frames(15);
        // The recording is still on while paused.
        assertTrue(SourceHandler.theHandler().recording);
        // A second click on the settings button, then 15 more frames of recording before stopping.
        assertTrue(d.click("settingsButton"));
        d.frames(15);
        assertTrue(d.click("takePictureButton"));
        assertTrue(d.until(() -> !SourceHandler.theHandler().recording, 1000));
        // The muxed file holds a video track and the music track.
        assertEquals(2, tracks(file(".mp4")));
    }
}
