/*
 * Fills the background with a two-color gradient: the bottom edge gets color1, the top edge gets
 * color2, and GL interpolates between them. Colors are held as 0..1 floats. setColor converts from
 * packed RGB and saves both colors as six comma-separated numbers under a key built from the
 * gradient index, and setupWithArg reads them back. When no saved string exists, DEFAULT_TABLE
 * supplies the gradient for that index.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLES20;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class GradientBackground extends Background {
    /**
     * Each entry holds six numbers, color1 RGB then color2 RGB, selected by gradient index; entry
     * 0 equals what setup assigns.
     */
    private static final String DEFAULT_TABLE [] = {
            "1,0,0,1,1,0",
            "0,0,1,0,1,1",
            "0,0,1,0,1,0",
            "1,0,0,0,0,0",
            "0,0,1,0,0,0",
            "1,1,1,1,0,0",
            "1,1,1,0,0,1",
            "0.584653,0.422156,0.025334,0.316260,0.061276,0.083659",
            "0.976791,0.978058,0.873889,0.053077,0.268988,0.092338",
            "0.223442,0.214417,0.011986,0.868391,0.331787,0.536112",
            "0.749308,0.616629,0.534021,0.596770,0.595960,0.967628",
            "0.210011,0.042791,0.780078,0.744032,0.639562,0.376038",
            "0.209689,0.774230,0.878652,0.453314,0.121064,0.524662",
            "0.918172,0.863091,0.909100,0.796824,0.316405,0.030164",
            "0.660841,0.994180,0.724169,0.194823,0.037779,0.541872",
            "0.777113,0.837484,0.334186,0.060018,0.036170,0.380092",
            "0.892507,0.687967,0.050711,0.852906,0.068979,0.018384",
            "0.196356,0.146489,0.014028,0.876868,0.826993,0.014748",
            "0.336845,0.551479,0.612163,0.144613,0.096088,0.078694",
            "0.017668,0.074257,0.130232,0.132228,0.821381,0.758621",
            "0.823536,0.583895,0.073560,0.178105,0.023565,0.900008"
    };

    private float color1 [];
    private float color2 [];
    /**
     * Gradient number given to setupWithArg; it forms the preferences key and stays 0 if only
     * setup ran.
     */
    private int index;
    
    @Override
    public void createShader() {
        shader = Shader.plainColorShader();
    }

    public GradientBackground() {
        color1 = new float[3];
        color2 = new float[3];
    }

    @Override
    public void draw() {
       loadAttribs();
       float mx = maxX, my = maxY;
       // Strip order puts the two y = -my corners first, so they take color1, and the two y = my
       // corners take color2.
       float vertexMem [] = {
          -mx, -my,
           mx, -my,
          -mx,  my,
           mx,  my,
       };
       // Four vertices times three components: color1 twice, then color2 twice.
       float color[] = new float[12];
       System.arraycopy(color1, 0, color, 0, 3);
       System.arraycopy(color1, 0, color, 3, 3);
       System.arraycopy(color2, 0, color, 6, 3);
       System.arraycopy(color2, 0, color, 9, 3);
       int c = shader.attributeWithName("color");
       StandardEffect.pfEnableVertexAttribArray(c);
       loadPositionAndTcoord(vertexMem, null);
       StandardEffect.loadVertexFloatAttribBuffer(c, 3, 4, color);

       GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
       StandardEffect.pfDisableVertexAttribArray(c);
    }

    @Override
    public int getColorForIndex(int n) {
        // Only slot 1 returns color1; any other n returns color2. Channels are truncated, so 0.5
        // becomes 127.
        if (n == 1)
         return Color.rgb((int) (color1[0]*255), (int) (color1[1]*255), (int) (color1[2]*255));
        return Color.rgb((int) (color2[0]*255), (int) (color2[1]*255), (int) (color2[2]*255));
    }

    @Override
    public void setColor(int c, int index) {
       // Alpha bits are ignored; 0xFF336699 gives r = 51/255 = 0.2, g = 0.4 and b = 0.6.
       float r = ((c >> 16) & 255)/255f;
       float g = ((c >> 8) & 255)/255f;
       float b = (c & 255)/255f;
       if (index == 1) {
           color1[0] = r;
           color1[1] = g;
           color1[2] = b;
       } else {
           color2[0] = r;
           color2[1] = g;
           color2[2] = b;
       }

       // The key uses the gradient number in the index field, not the color slot passed in, so
       // both slots share one entry and each save rewrites both colors.
       String name = "gradientBackground" + this.index;
       SharedPreferences pref = PhotoBoothView.theView.activity.getSharedPreferences("GradientPrefs",
            Context.MODE_PRIVATE);
       // Locale.US keeps the decimal point a dot, so the comma split on reload stays unambiguous.
       String s = String.format(Locale.US, "%f,%f,%f,%f,%f,%f", color1[0], color1[1], color1[2],
               color2[0], color2[1], color2[2]);
       // apply writes asynchronously, so this returns before the preference reaches storage.
       pref.edit().putString(name, s).apply();
    }

    @Override
    void setup() {
        super.setup();
        color1[0] = 1;
        color1[1] = 0;
        color1[2] = 0;
        color2[0] = 1;
        color2[1] = 1;
        color2[2] = 0;
    }

    @Override
    public void setupWithArg(String arg) {
        // Calls the parent setup directly, skipping this class's default colors, because the
        // parsed string assigns all six values.
        super.setup();

        // A non-numeric arg throws NumberFormatException here, outside the try below, so the
        // exception reaches the caller.
        index = Integer.parseInt(arg);
        SharedPreferences pref = PhotoBoothView.theView.activity.getSharedPreferences("GradientPrefs",
                Context.MODE_PRIVATE);
        String string = pref.getString("gradientBackground" + index, null);
        // A saved string takes precedence over the table; with none saved, an index outside the
        // table is rejected.
        if (string == null) {
            // see if it's a default value
            if (index >= 0 && index < DEFAULT_TABLE.length)
                string = DEFAULT_TABLE[index];
            else throw new IllegalArgumentException("Invalid gradient index: " + index);
        }
        String[] values = string.split(",");
        try {
            // Checking the count first keeps the indexing below in bounds; a short string such as
            // 1,0,0 is handled the same way as an unparsable number.
            if (values.length != 6)
                throw new NumberFormatException("wrong count");
            color1[0] = Float.parseFloat(values[0]);
            color1[1] = Float.parseFloat(values[1]);
            color1[2] = Float.parseFloat(values[2]);
            color2[0] = Float.parseFloat(values[3]);
            color2[1] = Float.parseFloat(values[4]);
            color2[2] = Float.parseFloat(values[5]);
        } catch (NumberFormatException e) {
            // Malformed stored value: report it and fall back to a default gradient.
            String s = "1,0,0,1,1,0";
            // Colors parsed before the failure are overwritten, since all six are reassigned from
            // the fallback; indices outside the table, which reach this point only through a saved
            // string, get the first default pattern.
            if (index >= 0 && index < DEFAULT_TABLE.length)
                s = DEFAULT_TABLE[index];
            FirebaseCrashlytics.getInstance().recordException(e);

            values = s.split(",");
            color1[0] = Float.parseFloat(values[0]);
            color1[1] = Float.parseFloat(values[1]);
            color1[2] = Float.parseFloat(values[2]);
            color2[0] = Float.parseFloat(values[3]);
            color2[1] = Float.parseFloat(values[4]);
            color2[2] = Float.parseFloat(values[5]);
        }
    }

    @Override
    public int colorChangeCount() {
        // Matches the two slots that getColorForIndex and setColor address.
        return 2;
    }
}
