/*
 * Builds and runs a separable Gaussian blur. Two static generators emit GLSL vertex and fragment
 * shaders for a radius and sigma, combining pairs of neighbouring taps into one linearly filtered
 * sample each. createShader derives an even radius from blurRadius() as sigma and compiles the
 * pair, and draw renders the source at reduced size, blurs it horizontally then vertically between
 * two scratch render textures, and optionally draws a combine shader that reads the blurred
 * result. The combine shader stays null unless createCombineShader assigns it.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.Locale;

import com.jalletor.megaphoto.texture.RenderTexture;

public class GaussianBlurEffect extends StandardEffect {
    
    // precompute weights and offsets.
    public static String vertexShaderForOptimizedBlurOfRadius(int radius, float sigma) {
        // The vertex shader works out every sample coordinate so the fragment shader can read them
        // as varyings.
        if (radius < 1) { throw new IllegalArgumentException("Blur radius must be >= 1"); }
        
        // Only one side of the symmetric kernel is stored: index 0 is the centre, and index i
        // stands for both +i and -i.
        int standardGaussianWeights = radius + 1;
        float[] standardWeights = new float[standardGaussianWeights];
        
        float sumOfWeights = 0.0f;
        
        for (int i = 0; i < standardGaussianWeights; i++)
        {
            double m = sigma;
            // Normal density at distance i for standard deviation sigma.
            standardWeights[i] = (float)(1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(m, 2.0)) * Math.exp(-Math.pow(i, 2.0) / (2.0 * Math.pow(m, 2.0))));
            
            // Each off-centre weight is counted twice because it is used on both sides of the
            // centre.
            if (i == 0)
                sumOfWeights += standardWeights[i];
            else
                sumOfWeights += 2.0 * standardWeights[i];
        }

        for (int i = 0; i < standardGaussianWeights; i++)
        {
            // After division the centre weight plus twice every other weight sums to 1.
            standardWeights[i] = standardWeights[i] / sumOfWeights;
        }
        
        // Each offset stands for two neighbouring taps, and at most 7 pairs (15 varyings counting
        // the centre) are passed from the vertex shader. createShader passes an even radius, so
        // the last pair reads index radius.
        int numberOfOptimizedOffsets = Math.min(radius / 2 + (radius % 2), 7);
        float[] optimizedGaussianOffsets = new float[numberOfOptimizedOffsets];
        
        for (int i = 0; i < numberOfOptimizedOffsets; i++)
        {
            float firstWeight = standardWeights[i*2 + 1];
            float secondWeight = standardWeights[i*2 + 2];
            
            float optimizedWeight = firstWeight + secondWeight;
            
            // The weighted mean of taps 2i+1 and 2i+2 is where one linear-filtered read returns
            // both taps blended in the ratio of their weights.
            optimizedGaussianOffsets[i] = (firstWeight * (i*2+1) + secondWeight * (i*2+2)) / optimizedWeight;
        }
        
        StringBuilder src = new StringBuilder();
        src.append("attribute vec4 position;\n");
        src.append("attribute vec2 tcoord;\n");
        src.append("uniform mat3 textureBaseMatrix;\n");
        src.append("uniform mat4 matrix;\n");
        src.append("uniform float texelWidthOffset;\n");
        src.append("uniform float texelHeightOffset;\n");
        // Slot 0 holds the centre, and slots 2i+1 and 2i+2 hold the +offset and -offset samples of
        // pair i.
        src.append(String.format("varying vec2 blurCoordinates[%d];\n", numberOfOptimizedOffsets * 2 + 1));
        
        src.append("void main() {\n");
        src.append("    vec2 inputTextureCoordinate = tcoord;\n");
        src.append("    gl_Position = matrix * position;\n");
        src.append("    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n");
        src.append("    blurCoordinates[0] = (textureBaseMatrix * vec3(inputTextureCoordinate.xy,1.)).xy;\n");
        for (int i = 0; i < numberOfOptimizedOffsets; i++)
        {
            // Locale.US keeps the decimal point a dot in the GLSL literals whatever the device
            // locale.
            src.append(String.format(Locale.US, "    blurCoordinates[%d] = (textureBaseMatrix * vec3(inputTextureCoordinate.xy + singleStepOffset * %f,1.)).xy;\n", (i*2)+1, optimizedGaussianOffsets[i]));
            src.append(String.format(Locale.US, "    blurCoordinates[%d] = (textureBaseMatrix * vec3(inputTextureCoordinate.xy - singleStepOffset * %f,1.)).xy;\n", (i*2)+2, optimizedGaussianOffsets[i]));
        }
        src.append("}\n");
        return src.toString();
    }
        
    /**
     * Weights and pair count must match the vertex shader built from the same radius and sigma,
     * since both index the same blurCoordinates slots.
     */
    public static String fragmentShaderForOptimizedBlurOfRadius(int radius, float sigma) {
        if (radius < 1) { throw new IllegalArgumentException("Blur radius must be >= 1"); }
        
        // First, generate the normal Gaussian weights for a given sigma
        int standardGaussianWeights = radius + 1;
        float[] standardWeights = new float[standardGaussianWeights];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < standardGaussianWeights; i++)
        {
            double m = sigma;
            standardWeights[i] = (float)(1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(m, 2.0)) * Math.exp(-Math.pow(i, 2.0) / (2.0 * Math.pow(m, 2.0))));
            
            if (i == 0)
                sumOfWeights += standardWeights[i];
            else
                sumOfWeights += 2.0 * standardWeights[i];
        }
        
        // Next, normalize these weights to prevent the clipping of the Gaussian curve at the end of the discrete samples from reducing luminance
        for (int i = 0; i < standardGaussianWeights; i++)
        {
            standardWeights[i] = standardWeights[i] / sumOfWeights;
        }

        // From these weights we calculate the offsets to read interpolated values from

        int numberOfOptimizedOffsets = Math.min(radius / 2 + (radius % 2), 7);
                
        StringBuilder src = new StringBuilder();
        src.append("uniform sampler2D s_texture;\n");
        src.append("uniform highp float texelWidthOffset;\n");
        src.append("uniform highp float texelHeightOffset;\n");
        // The array size here must equal the vertex shader's varying array.
        src.append(String.format("varying highp vec2 blurCoordinates[%d];\n", numberOfOptimizedOffsets * 2 + 1));
        src.append("void main() {\n");
        src.append("    lowp vec4 sum = vec4(0.0);\n");
        // The centre tap gets its own weight, and each merged read below gets the sum of the two
        // weights it stands for.
        src.append(String.format(Locale.US, "    sum += texture2D(s_texture, blurCoordinates[0]) * %f;\n", standardWeights[0]));
        for (int i = 0; i < numberOfOptimizedOffsets; i++)
        {
            float firstWeight = standardWeights[i*2 + 1];
            float secondWeight = standardWeights[i*2 + 2];
            
            float optimizedWeight = firstWeight + secondWeight;
            src.append(String.format(Locale.US, "    sum += texture2D(s_texture, blurCoordinates[%d]) * %f;\n", i*2+1, optimizedWeight));
            src.append(String.format(Locale.US, "    sum += texture2D(s_texture, blurCoordinates[%d]) * %f;\n", i*2+2, optimizedWeight));
        }
        
        // If the number of required samples exceeds the amount we can pass in via varyings, we have to do dependent texture reads in the fragment shader
        if (numberOfOptimizedOffsets < (radius / 2 + (radius % 2))) {
            // Pairs beyond the 7 that fit in varyings are sampled by offsetting blurCoordinates[0]
            // in the fragment shader.
            src.append("    highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n");
            
            for (int i = numberOfOptimizedOffsets; i < (radius / 2 + (radius % 2)); i++)
            {
                float firstWeight = standardWeights[i*2 + 1];
                float secondWeight = standardWeights[i*2 + 2];
                float optimizedWeight = firstWeight + secondWeight;
                float optimizedOffset = (firstWeight * (i*2+1) + secondWeight * (i*2+2)) / optimizedWeight;
                
                // Offset and weight are computed exactly as in the vertex shader's loop, so these
                // reads extend the same kernel.
                src.append(String.format(Locale.US, "    sum += texture2D(s_texture, blurCoordinates[0] + singleStepOffset * %f) * %f;\n", optimizedOffset, optimizedWeight));
                src.append(String.format(Locale.US, "    sum += texture2D(s_texture, blurCoordinates[0] - singleStepOffset * %f) * %f;\n", optimizedOffset, optimizedWeight));
            }
        }
        src.append("    gl_FragColor = sum;\n");
        src.append("}\n");
        return src.toString();
    }
    
    
    /**
     * Shader used in the final step of draw to read the blurred texture. It stays null unless
     * createCombineShader sets it, and when null that step is skipped.
     */
    protected Shader combineShader;

    public void setTouchTime() {}
    /**
     * Downscale factor applied to each dimension before blurring.
     */
    public int blurReduction() { return 4; };
    /**
     * Used by createShader as sigma, and the kernel radius is derived from it.
     */
    public int blurRadius() { return 6; };
    /**
     * Empty here, so combineShader is not set by this class.
     */
    public void createCombineShader() {}

    public void createShader() {
        int radius = blurRadius();
        // Solves density = 0.00390625 for the distance x, giving x = sqrt(-2σ²
        // ln(0.00390625·sqrt(2πσ²))). For σ = 6 this is about 14.29, floored to 14.
        int optRadius = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(radius, 2.0) * Math.log(0.00390625 * Math.sqrt(2.0 * Math.PI * Math.pow(radius, 2.0)))));
        // Rounds an odd radius up to even so every sample pair has both weights. 14 stays 14,
        // giving 7 pairs and 15 varyings with no extra reads.
        optRadius += optRadius % 2;
        
        // Both shaders take the same arguments, so their varying arrays and sample slots agree.
        shader = Shader.createShader("GaussianBlurShader", "GaussianBlurShader",
                                     vertexShaderForOptimizedBlurOfRadius(optRadius, radius),
                                     fragmentShaderForOptimizedBlurOfRadius(optRadius, radius));
        
        createCombineShader();
    }

    // draw the source downscaled into a temp buffer, blur it horizontally
    // and then vertically, and optionally combine the result with the source
    public void draw() {
        
        loadAttribs();
        
        int reduction = blurReduction();
        
        // Each dimension is divided by the reduction, for example 800x600 with a reduction of 4
        // gives 200x150.
        CGSize newSize = new CGSize(size.width/reduction, size.height/reduction);
        // Two same-sized scratch targets let the passes ping-pong, since a pass cannot read the
        // texture it renders into.
        RenderTexture halfSizedTex = RenderTexture.getScratchRenderTexture(newSize, 4, false);
        RenderTexture halfSizedTex2 = RenderTexture.getScratchRenderTexture(newSize, 4, false);

        // draw to temp buffer
        halfSizedTex.saveAndBind();

        // The first pass only copies the source at reduced size through the plain texture shader.
        loadAttribsForShader(Shader.getSimpleTextureShader());

        standardDraw();
        halfSizedTex.restore();
        
        // draw to 2nd temp buffer
        halfSizedTex2.saveAndBind();
        
        // The horizontal pass reads the reduced copy, and step offsets are in texture units, so
        // one texel across is 1/width.
        loadAttribsForShader(shader);
        readFromRenderTexture(halfSizedTex, shader);
                
        GLES20.glUniform1f(shader.uniformWithName("texelWidthOffset"), 1/newSize.width);
        GLES20.glUniform1f(shader.uniformWithName("texelHeightOffset"), 0);

        // Linear filtering is what makes a read between two texels return their weighted blend,
        // which the merged offsets rely on.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        
        standardDraw();
        halfSizedTex2.restore();
        
        // draw to temp buffer
        halfSizedTex.saveAndBind();

        // The vertical pass reads the horizontal result and writes back into the first texture, so
        // halfSizedTex ends up holding the full blur.
        readFromRenderTexture(halfSizedTex2, shader);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Only the y step is set for this pass, one texel being 1/height.
        GLES20.glUniform1f(shader.uniformWithName("texelWidthOffset"), 0);
        GLES20.glUniform1f(shader.uniformWithName("texelHeightOffset"), 1/newSize.height);

        standardDraw();
        halfSizedTex.restore();

        // With a combine shader, the blur is drawn into whatever target is bound after the passes.
        if (combineShader != null) {
            loadAttribsForCombineShader();
            // A combine shader without s_blurTexture reads the blur through s_texture. Otherwise
            // s_texture reads the source unit and s_blurTexture reads the blur.
            if (combineShader.uniformWithNameQuiet("s_blurTexture") < 0) {
                GLES20.glUniform1i(combineShader.uniformWithName("s_texture"), 1);
            } else {
                GLES20.glUniform1i(combineShader.uniformWithName("s_texture"), sourceTextureUnit);
                GLES20.glUniform1i(combineShader.uniformWithName("s_blurTexture"), 1);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            // The blurred texture goes on unit 1, matching the sampler values set above.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, halfSizedTex.getName());
            standardDraw();
        }
        
        // Scratch textures are released only after the combine draw, which still reads
        // halfSizedTex.
        RenderTexture.releaseScratchRenderTexture(halfSizedTex);
        RenderTexture.releaseScratchRenderTexture(halfSizedTex2);
    }
    
    /**
     * Loads attributes for the combine shader before its sampler uniforms are set.
     */
    protected void loadAttribsForCombineShader() {
        loadAttribsForShader(combineShader);
    }
}
