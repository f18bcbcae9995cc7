package com.jalletor.megaphoto;

/**
 * The source image blurred behind the effect: type 0 lightly, any other type heavily.
 */
public class BlurBackground extends Background {
    private GaussianBlurEffect blur;

    /**
     * The argument is the blur type as a string: "0" for light, any other integer for heavy.
     */
    public void setupWithArg(String type) {
        super.setup();
        // Throws NumberFormatException if the argument is not an integer.
        final boolean heavy = Integer.parseInt(type) != 0;
        blur = new GaussianBlurEffect() {
            // CircleBlurEffect's radius and reduction for the light blur, GaussianBlurEffect's
            // own for the heavy one.
            public int blurRadius() { return heavy ? 6 : 3; }
            public int blurReduction() { return heavy ? 4 : 2; }

            // Without s_blurTexture the combine pass draws only the blurred image.
            public void createCombineShader() {
                combineShader = Shader.createShader("BlurBackground", "BlurBackground",
                        "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform mat4 matrix;\n" +
                        "varying vec2 tcoordVarying;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    tcoordVarying = tcoord;\n" +
                        "}\n",
                        "varying mediump vec2 tcoordVarying;\n" +
                        "uniform sampler2D s_texture;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_FragColor = texture2D(s_texture, tcoordVarying);\n" +
                        "}\n");
            }
        };
        // Set up after the overrides above exist, so the blur is built with this radius, reduction
        // and combine shader.
        blur.setup();
    }

    /**
     * This background builds no shader of its own; only the blur's is built.
     */
    protected void createShader() {
        blur.createShader();
    }

    public void draw() {
        // Copied every frame so the blur follows size changes.
        blur.copySizeFrom(this);
        // All drawing is done by the blur.
        blur.draw();
    }
}
