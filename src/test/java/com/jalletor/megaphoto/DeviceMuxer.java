package com.jalletor.megaphoto;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's media framework for {@link DeviceHost}: Robolectric's muxer writes the samples, and a
 * file it has finished can be read back with MediaExtractor, track by track, as on a device.
 * Registered for every test in robolectric.properties.
 */
@Implements(MediaMuxer.class)
public class DeviceMuxer extends ShadowMediaMuxer {
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final Map<Long, List<MediaFormat>> formats = new ConcurrentHashMap<>();
    private static final Map<Long, List<ByteArrayOutputStream>> samples = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer real;

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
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
        if (formats.containsKey(id)) {
            formats.get(id).add(f);
            samples.get(id).add(new ByteArrayOutputStream());
        }
        return ShadowMediaMuxer.nativeAddTrack(id, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buf, int offset, int size, long timeUs, int flags) {
        if (samples.containsKey(id)) {
            byte[] b = new byte[size];
            ByteBuffer d = buf.duplicate();
            d.position(offset);
            d.get(b);
            samples.get(id).get(track).write(b, 0, size);
        }
        ShadowMediaMuxer.nativeWriteSampleData(id, track, buf, offset, size, timeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long id) {
        ShadowMediaMuxer.nativeStop(id);
        String path = paths.remove(id);
        if (path == null)
            return;
        List<MediaFormat> f = formats.remove(id);
        List<ByteArrayOutputStream> s = samples.remove(id);
        for (int i = 0; i < f.size(); i++)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f.get(i), s.get(i).toByteArray());
    }
}
