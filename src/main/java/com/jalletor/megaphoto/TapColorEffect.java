/*
 * Recolors the camera image by sending each pixel's hue through a 64-entry lookup table, which is
 * uploaded every frame as a 64x1 luminance texture. A tap, or when not full screen a randomly
 * chosen colorful pixel about every 1.25 time units, stores tapPoint and sets tapped. The next
 * loadAttribs reads that pixel's hue, rewrites the table entries around it to a shifted hue, and
 * clears the flag. The fragment shader converts each pixel to hue, saturation and value, looks the
 * hue up in the table and converts back. A double tap restores the identity table.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;

import java.nio.ByteBuffer;

public class TapColorEffect extends StandardEffect {
    /**
     * Created in setup; loadAttribs binds it on texture unit 1 and writeTexture refills it each
     * frame.
     */
    Texture hueMapTexture;
    /**
     * Value of t at the last automatic pick, compared with t in loadAttribs.
     */
    float lastAutoRun;
    /**
     * In view coordinates, -maxX..maxX and -maxY..maxY, as given to tapAtPoint.
     */
    CGPoint tapPoint;
    /**
     * Set by a tap or autoRun and consumed once by the next loadAttribs.
     */
    boolean tapped;
    final int HUE_COUNT = 64;
    /**
     * Entry i holds the output hue, as a fraction in [0,1), for input hues in bucket i of 64.
     */
    float hueMap[];

    public TapColorEffect() {
        hueMap = new float[HUE_COUNT];
    }

    /**
     * Tries up to 20 random texture positions and keeps the first whose channel spread (max minus
     * min) is at least 0.1. If none qualifies, tapPoint and tapped are left unchanged.
     */
    void autoRun() {
        // pick a random point with a colorful pixel
        byte pix[];
        for (int i = 0; i != 20; i++) {
            float x = randomFloat(), y = randomFloat();
            // Both corners are the same point, and the first three bytes are used as R, G, B.
            pix = readTextureRect(x, y, x, y);
            float r = (pix[0] & 255) / 255f, g = (pix[1] & 255) / 255f, b = (pix[2] & 255) / 255f;
            float minval = Math.min(r, Math.min(g, b));
            float maxval = Math.max(r, Math.max(g, b));
            float colorful = maxval - minval;
            if (colorful < .1)
                continue;
            // Inverse of the mapping in loadAttribs. For example, x = 0.75 becomes 0.5*maxX, which
            // loadAttribs turns back into 0.75.
            tapPoint = CGPoint.Make((x*2-1)*maxX, (y*2-1)*maxY);
            tapped=true;
            break;
        }
    }

    @Override
    void createShader() {
        // The fragment shader computes the hue sector h in [-1,6) as loadAttribs does, takes v as
        // the max channel and boosts saturation by 1.5 clamped to 1. It then reads the new hue
        // from s_hueMap at fract(h/6), rescales it to [0,6) and rebuilds RGB from the sector it
        // falls in.
        shader = Shader.createShader("SimpleTexture", "TapColor",
                // vertex shader
                "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform mat4 matrix;\n" +
                        "\n" +
                        "varying vec2 tcoordVarying;\n" +
                        "varying vec2 baseTcoordVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    baseTcoordVarying = tcoord;\n" +
                        "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "}\n\n",
                // fragment shader
                "\n" +
                        "varying mediump vec2 tcoordVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "uniform sampler2D s_hueMap;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                        "    mediump float minval = min(col.r, min(col.g, col.b));\n" +
                        "    mediump float maxval = max(col.r, max(col.g, col.b));\n" +
                        "    mediump float c = maxval-minval;\n" +
                        "    mediump float h = 0.;\n" +
                        "    if (c == 0.) {\n" +
                        "        h = 0.;\n" +
                        "    } else if (maxval == col.r) {\n" +
                        "        h = (col.g-col.b)/c;\n" +
                        "    } else if (maxval == col.g)\n" +
                        "        h = (col.b-col.r)/c + 2.;\n" +
                        "    else if (maxval == col.b)\n" +
                        "        h = (col.r-col.g)/c + 4.;\n" +
                        "    mediump float v = maxval;\n" +
                        "    mediump float s = clamp(c/v * 1.5, 0., 1.);\n" +
                        "    \n" +
                        "    h = texture2D(s_hueMap, vec2(fract(h*.16666667), .5)).r;\n" +
                        "    // convert to mediump before doing this\n" +
                        "    h *= 6.;\n" +
                        "    \n" +
                        "    mediump float f = fract(h);\n" +
                        "    mediump float p = 1.0-s;\n" +
                        "    mediump float q = 1.0-s*f;\n" +
                        "    mediump float t = 1.0-s*(1.-f);\n" +
                        "    \n" +
                        "    if (h < 1.)\n" +
                        "        gl_FragColor = v*vec4(1., t, p, 1.);\n" +
                        "    else if (h < 2.)\n" +
                        "        gl_FragColor = v*vec4(q, 1., p, 1.);\n" +
                        "    else if (h < 3.)\n" +
                        "        gl_FragColor = v*vec4(p, 1., t, 1.);\n" +
                        "    else if (h < 4.)\n" +
                        "        gl_FragColor = v*vec4(p, q, 1., 1.);\n" +
                        "    else if (h < 5.)\n" +
                        "        gl_FragColor = v*vec4(t, p, 1., 1.);\n" +
                        "    else\n" +
                        "        gl_FragColor = v*vec4(1., p, q, 1.);\n" +
                        "}\n\n");
    }
    @Override
    String directions() {
        return NSLocalizedString("Tap a brightly colored object to change its color.  Double-tap to start over.", R.string.tap_a_brightly_colored_object_to_change_its_color___double_tap_to_start_over_);
    }

    @Override
    void loadAttribs() {
        // Automatic picks run only outside full screen, and at most once per 1.25 units of t.
        if (t-lastAutoRun > 1.25 && !fullScreen) {
            lastAutoRun = t;
            autoRun();
        }
        if (tapped) {
            // Maps -maxX..maxX to texture 0..1; a tap at x = 0 reads the horizontal center, 0.5.
            float x = (tapPoint.x / maxX + 1) * .5f;
            float y = (tapPoint.y / maxY + 1) * .5f;
            byte pix[] = readTextureRect(x, y, x, y);
            float r = (pix[0] & 255) / 255f, g = (pix[1] & 255) / 255f, b = (pix[2] & 255) / 255f;
            float minval = Math.min(r, Math.min(g, b));
            float maxval = Math.max(r, Math.max(g, b));
            float colorfulness = maxval - minval;
            // Hue in sectors: red gives around 0, green 2, blue 4. For r=1, g=.5, b=0: c=1 and max
            // is r, so hue = .5, and after division by 6 it is about .083. A red-dominant pixel
            // with b > g gives a negative value.
            float hue = 0f;
            if (colorfulness == 0)
                hue = 0f;
            else if (maxval == r)
                hue = (g - b) / colorfulness;
            else if (maxval == g)
                hue = (b - r) / colorfulness + 2.f;
            else if (maxval == b)
                hue = (r - g) / colorfulness + 4.f;
            hue /= 6.f;
            
            // Adding 10 keeps negative hues positive before taking the fraction. For hue .083,
            // .083*64 = 5.3 gives bucket 5.
            int huei = (int) (fmodf(hue+10, 1)*HUE_COUNT);
            
            // amount to change colors
            float colorDist = randomFloat()+10;
            
            // remap the hues around the tapped one
            for (int i = HUE_COUNT-6; i <= HUE_COUNT+6; i++) {
                int ii = (huei+i) % HUE_COUNT;
                hueMap[ii] = fmodf(hue+colorDist+i/(float)HUE_COUNT, 1);
            }
            // Cleared so the remap happens once per tap instead of every frame.
            tapped = false;
        }
        super.loadAttribs();
        
        // The shader's s_hueMap sampler reads texture unit 1.
        int tu = shader.uniformWithName("s_hueMap");
        GLES20.glUniform1i(tu, 1); /* tex unit 1 */
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, hueMapTexture.getName());
        // Nearest filtering so each pixel reads exactly one table entry, without blending with
        // neighboring hues.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        // Must follow the bind above, since writeTexture uploads into whatever texture is bound to
        // GL_TEXTURE_2D on the active unit.
        writeTexture();
    }

    /**
     * Identity table: bucket i maps to i/64, so hues come back unchanged apart from quantization
     * to 64 steps.
     */
    void resetHueMap() {
        for (int i = 0; i != HUE_COUNT; i++)
            hueMap[i] = i / (float) HUE_COUNT;
    }
    
    @Override
    void setup() {
        super.setup();
        hueMapTexture = Texture.cachedTexture();
        resetHueMap();
    }

    @Override
    void tapAtPoint(CGPoint p) {
        // A double tap only resets the table and does not pick a new color.
        if (tapCount == 2) {
            resetHueMap();
            return;
        }
        tapPoint = p;
        tapped = true;
        dismissDirections();
    }

    /**
     * Empty override so drags have no effect here.
     */
    @Override
    void dragToPoint(CGPoint p) {
    }
    
    /**
     * Converts each hue fraction to a byte. Values stay below 1, so every byte is at most 254, and
     * the whole table is sent as one row of 64 texels.
     */
    void writeTexture() {
        byte arr[] = new byte[HUE_COUNT];
        for (int i = 0; i != HUE_COUNT; i++)
            arr[i] = (byte) (hueMap[i]*255);
        // Rows are tightly packed at one byte per texel.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, HUE_COUNT, 1, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(arr));
    }

}
