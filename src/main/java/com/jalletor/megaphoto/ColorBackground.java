/*
 * Fills the background with one color chosen by the index passed to setupWithArg. Indices 0 and 1
 * are fixed. For higher indices the color can be changed, and it is saved in the default shared
 * preferences under colorBackground<index>. A saved value is read back ahead of the built-in
 * table.
 */
package com.jalletor.megaphoto;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.opengl.GLES20;
import android.preference.PreferenceManager;

import java.util.Locale;

public class ColorBackground extends Background {

    /**
     * Default "r,g,b" strings with values in 0..1, one per index.
     */
    private static final String colorTable[] = new String[] {
	"0,0,0",
	"1,1,1",
	"1,0,0",
	"0,0,1",
	"0,.5,0",
	".75,.75,.75",
	".5,.5,.5",
	".5,0,.5",
	"0,.5,.5",
	"0,0,.5",
    };
    private float color[] = new float[3];
    private int colorIndex = 0;

    @Override
    public int colorChangeCount() {
	// Returns 0 for the fixed indices 0 and 1; any other index has one editable color.
	return (colorIndex < 2) ? 0 : 1;
    }

    @Override
    public void createShader() {
	shader = Shader.plainColorShader();
    }

    public float[] getColor() {
	return color;
    }

    @Override
    public int getColorForIndex(int n) {
	// n is ignored, and channels are truncated, so .5 gives 127.
	return Color.rgb((int) (color[0]*255), (int) (color[1]*255), (int) (color[2]*255));
    }

    public int getColorIndex() {
	return colorIndex;
    }

    @Override
    public void loadAttribs() {
	super.loadAttribs();
	int colorAttrib = shader.attributeWithName("color");
	GLES20.glVertexAttrib4f(colorAttrib, color[0], color[1], color[2], 0);
	// With the array disabled, GL uses the constant value just set for every vertex.
	GLES20.glDisableVertexAttribArray(shader.attributeWithName("color"));
    }

    @Override
    public void setColor(int newcolor, int n) {
	if (colorIndex < 2)
	    return;
	float r = Color.red(newcolor)/255f;
	float g = Color.green(newcolor)/255f;
	float b = Color.blue(newcolor)/255f;
	color[0] = r;
	color[1] = g;
	color[2] = b;
	String propName = String.format(Locale.US, "colorBackground%d", colorIndex);
	// Locale.US keeps the decimal point a '.', so the ',' split in setupWithArg still yields three
	// parts.
	String propVal = String.format(Locale.US, "%f,%f,%f", color[0], color[1], color[2]);
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoBoothView.theView.activity);
	Editor edit = prefs.edit();
	edit.putString(propName, propVal);
	edit.apply();
    }

    @Override
    public void setup() {
	super.setup();
	color[0] = 0;
	color[1] = 0;
	color[2] = 1;
    }

    @Override
    public void setupWithArg(String arg) {
	super.setup();
	// arg must be a valid colorTable index unless a saved value exists for it.
	colorIndex = Integer.parseInt(arg);
	String propName = String.format(Locale.US, "colorBackground%d", colorIndex);
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoBoothView.theView.activity);
	String colorStr = prefs.getString(propName, null);
	if (colorStr == null)
	    colorStr = colorTable[colorIndex];
	String c[] = colorStr.split(",");
	color[0] = Float.parseFloat(c[0]);
	color[1] = Float.parseFloat(c[1]);
	color[2] = Float.parseFloat(c[2]);
    }
}
