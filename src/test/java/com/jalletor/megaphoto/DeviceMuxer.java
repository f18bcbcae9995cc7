package com.jalletor.megaphoto;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's media framework for {@link DeviceHost}: Robolectric's muxer writes the samples, and a
 * file it has finished can be read back with MediaExtractor ({@link Extractor}), sample by sample with
 * their times, as on a device; MediaPlayer knows its duration. An encoder takes frames through its
 * input surface ({@link Codec}). A file is known by its content, so a copy
 * reads the same and a file written again at a path reads as the new one.
 * Registered for every test in robolectric.properties.
 */
@Implements(MediaMuxer.class)
public class DeviceMuxer extends ShadowMediaMuxer {
    /**
     * These three maps are keyed by the muxer's mNativeObject id and hold entries only from the
     * constructor until nativeStop.
     */
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final Map<Long, List<MediaFormat>> formats = new ConcurrentHashMap<>();
    private static final Map<Long, List<List<Sample>>> samples = new ConcurrentHashMap<>();
    /** the tracks of each finished file, by its content */
    private static final Map<String, List<Track>> written = new ConcurrentHashMap<>();

    static class Sample {
        byte[] data;
        long timeUs;
        int flags;
    }

    static class Track {
        MediaFormat format;
        List<Sample> samples;
    }

    @RealObject
    private MediaMuxer real;

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        // This is read after super.__constructor__ has run, since that is what sets the id the
        // static native calls later receive.
        long id = DeviceHost.<Long>field(real, "mNativeObject");
        paths.put(id, path);
        formats.put(id, new ArrayList<>());
        samples.put(id, new ArrayList<>());
    }

    @Implementation
    protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
        MediaFormat f = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            Object v = values[i];
            if (v instanceof Integer)
                f.setInteger(keys[i], (Integer) v);
            else if (v instanceof Long)
                f.setLong(keys[i], (Long) v);
            else if (v instanceof Float)
                f.setFloat(keys[i], (Float) v);
            else if (v instanceof String)
                f.setString(keys[i], (String) v);
            else if (v instanceof ByteBuffer)
                f.setByteBuffer(keys[i], (ByteBuffer) v);
        }
        // A muxer with no entry, one not made through this constructor, still gets Robolectric's
        // track but nothing is recorded for it.
        if (formats.containsKey(id)) {
            formats.get(id).add(f);
            samples.get(id).add(new ArrayList<>());
        }
        // Samples are filed by the track number this returns, so the local lists must grow in the
        // same order tracks are added.
        return ShadowMediaMuxer.nativeAddTrack(id, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buf, int offset, int size, long timeUs, int flags) {
        Sample s = new Sample();
        s.data = new byte[size];
        // A duplicate, so the caller's buffer keeps its position; exactly size bytes are copied,
        // starting at offset.
        ByteBuffer d = buf.duplicate();
        d.position(offset);
        d.get(s.data);
        s.timeUs = timeUs;
        s.flags = flags;
        if (samples.containsKey(id))
            samples.get(id).get(track).add(s);
        // the sample's bytes from their offset (Robolectric's muxer would take size - offset bytes at the position)
        ShadowMediaMuxer.nativeWriteSampleData(id, track, ByteBuffer.wrap(s.data), 0, size, timeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long id) {
        // Robolectric's stop runs first, so the file at the path holds what was written before it
        // is read for its key.
        ShadowMediaMuxer.nativeStop(id);
        // A second stop, or an unknown id, finds no path and returns here.
        String path = paths.remove(id);
        if (path == null)
            return;
        List<MediaFormat> f = formats.remove(id);
        List<List<Sample>> s = samples.remove(id);
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < f.size(); i++) {
            Track t = new Track();
            t.format = f.get(i);
            t.samples = s.get(i);
            if (!t.samples.isEmpty())
                t.format.setLong(MediaFormat.KEY_DURATION, t.samples.get(t.samples.size() - 1).timeUs);
            tracks.add(t);
        }
        // An unreadable file records no tracks, so an extractor on it sees none.
        String key = key(path);
        if (key != null)
            written.put(key, tracks);
    }

    /** the file's content as a key, or null if it cannot be read */
    static String key(String path) {
        try {
            byte[] b = Files.readAllBytes(new File(path.startsWith("file://") ? path.substring(7) : path).toPath());
            // Files with equal length and equal hash share one entry. For the bytes {1, 2, 3} the
            // key is "3:30817".
            return b.length + ":" + Arrays.hashCode(b);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static List<Track> tracks(String path) {
        String key = key(path);
        List<Track> t = key == null ? null : written.get(key);
        // An unknown file gives an empty list, never null.
        return t == null ? new ArrayList<>() : t;
    }

    /** MediaPlayer's media info: a file the muxer wrote plays for its longest track */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // It stays -1 only when there are no tracks, which gives null; a track without a duration
        // counts as 0.
        long us = -1;
        for (Track t : tracks(DeviceHost.<String>field(source, "dataSource")))
            us = Math.max(us, t.format.containsKey(MediaFormat.KEY_DURATION) ? t.format.getLong(MediaFormat.KEY_DURATION) : 0);
        // Microseconds are truncated to whole milliseconds, so 66666 us gives 66 ms.
        return us < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) (us / 1000), 0);
    }

    /** MediaExtractor over the files the muxer wrote: the selected tracks' samples in time order */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private List<Track> tracks = new ArrayList<>();
        /**
         * next[i] is the index of track i's next unread sample; all three arrays are empty until
         * setDataSource.
         */
        private int[] next = new int[0];
        private boolean[] selected = new boolean[0];

        @Implementation
        protected void setDataSource(String path) {
            tracks = tracks(path);
            next = new int[tracks.size()];
            selected = new boolean[tracks.size()];
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) {
            setDataSource(path);
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int i) {
            // A copy, so changes by the caller leave the stored format as written.
            return new MediaFormat(tracks.get(i).format);
        }

        @Implementation
        protected void selectTrack(int i) {
            selected[i] = true;
        }

        @Implementation
        protected void unselectTrack(int i) {
            selected[i] = false;
        }

        /** the selected track whose next sample comes first, or -1 (none selected, or all read) */
        @Implementation
        protected int getSampleTrackIndex() {
            // Ties go to the lower track index because the comparison is strict.
            int best = -1;
            for (int i = 0; i < tracks.size(); i++)
                if (selected[i] && next[i] < tracks.get(i).samples.size()
                        && (best < 0 || sample(i).timeUs < sample(best).timeUs))
                    best = i;
            return best;
        }

        private Sample sample(int i) {
            return tracks.get(i).samples.get(next[i]);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buf, int offset) {
            int i = getSampleTrackIndex();
            if (i < 0)
                return -1;
            byte[] b = sample(i).data;
            // The buffer needs room for offset plus the sample's length; afterwards it reads from
            // offset to the sample's end.
            buf.clear();
            buf.position(offset);
            buf.put(b);
            buf.limit(offset + b.length);
            buf.position(offset);
            return b.length;
        }

        @Implementation
        protected long getSampleTime() {
            int i = getSampleTrackIndex();
            return i < 0 ? -1 : sample(i).timeUs;
        }

        @Implementation
        protected int getSampleFlags() {
            int i = getSampleTrackIndex();
            // Only the key-frame bit is passed on; any other flags the muxer got are dropped.
            return i < 0 ? -1 : sample(i).flags & MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }

        @Implementation
        protected long getSampleSize() {
            int i = getSampleTrackIndex();
            return i < 0 ? -1 : sample(i).data.length;
        }

        @Implementation
        protected boolean advance() {
            int i = getSampleTrackIndex();
            if (i < 0)
                return false;
            next[i]++;
            // This is false once the sample just passed was the last of every selected track.
            return getSampleTrackIndex() >= 0;
        }

        /** each selected track to its last sample at or before the time */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int i = 0; i < tracks.size(); i++)
                if (selected[i]) {
                    List<Sample> s = tracks.get(i).samples;
                    int n = 0;
                    // The mode is ignored, and sample 0 is kept even if it comes after the time.
                    // Times 0, 100, 200 with a seek to 150 give index 1.
                    while (n + 1 < s.size() && s.get(n + 1).timeUs <= timeUs)
                        n++;
                    next[i] = n;
                }
        }
    }

    /**
     * MediaCodec with an input surface, as an encoder has one: a frame swapped on an EGL window surface made
     * from it ({@link DeviceGL.Egl}) is one input frame, and signalEndOfInputStream ends the output.
     */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        /** the encoder each input surface feeds */
        private static final Map<Surface, MediaCodec> inputs = java.util.Collections.synchronizedMap(new WeakHashMap<>());

        @RealObject
        private MediaCodec real;

        @Implementation
        protected Surface createInputSurface() {
            // The surface is the map key; the weak map lets a dropped surface release its codec.
            Surface s = new Surface(new SurfaceTexture(0));
            inputs.put(s, real);
            return s;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(real, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** a frame drawn on the surface at the time: the encoder gets a small record of it */
        static void frame(Surface s, long timeUs) {
            MediaCodec c = inputs.get(s);
            // A surface not made by createInputSurface is ignored.
            if (c != null)
                queue(c, timeUs, 0);
        }

        private static void queue(MediaCodec c, long timeUs, int flags) {
            // waits for a free input buffer as a surface's queue does; a codec that frees none drops the frame
            int i = c.dequeueInputBuffer(1000000);
            if (i < 0)
                return;
            ByteBuffer b = c.getInputBuffer(i);
            // A frame's record is its 8-byte time, so its size is 8; end of stream is queued empty
            // with size 0.
            if (flags == 0)
                b.putLong(timeUs);
            c.queueInputBuffer(i, 0, b.position(), timeUs, flags);
        }
    }
}
