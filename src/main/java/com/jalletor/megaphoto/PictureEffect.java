/*
 * Composites the live camera into a still picture. The background photo is drawn across the whole
 * frame first. Then, for each hole from holeFirst to holeLast, the camera image is stretched
 * across that hole's faceRect and drawn only inside where faceRect and holeRect overlap, masked by
 * the picture texture. Taps, drags and pinches move and scale each faceRect, and adjustFaceRect
 * runs after every change. It keeps the face at the picture's aspect ratio, no smaller than its
 * hole and covering it. Drawing waits until both textures report loaded.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class PictureEffect extends StandardEffect {
    
    Texture texture;
    ThumbnailTexture baseTexture;
    int holeCount  = 1;
    /**
     * Pairs a camera placement with the picture region it shows through; both rects are in the
     * units of origWidth and origHeight, which the draw code divides by.
     */
    class hole {
        public CGRect faceRect, holeRect;
    }
    hole holes[];
    float color[];
    float landscapeScale, portraitScale;
    CGPoint dragPoint;
    float origWidth, origHeight;
    float cropY1, cropY2;
    float centerX, centerY;
    int holeFirst, holeLast;
    boolean adjusted;

    @Override
    boolean supportsHighResolution(boolean forWriting) {
        return false;
    }

    @Override
    void createShader() {
        // The camera pixel becomes gray (the sum of its channels) tinted by the color uniform. Its
        // alpha comes from the picture's red channel, sampled with y flipped, so red 0.25 gives
        // alpha 0.75 and red above .98 hides the camera entirely.
        shader = Shader.createShader("Picture",
                                     "Picture",
            // vertex shader
            "\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 tcoord;\n" +
            "uniform mat3 textureBaseMatrix;\n" +
            "uniform mat3 textureEffectMatrix;\n" +
            "uniform mat4 matrix;\n" +
            "\n" +
            "varying vec2 tcoordCameraVarying;\n" +
            "varying vec2 tcoordPictureVarying;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = matrix * position;\n" +
            "    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
            "    tcoordPictureVarying = tcoord;\n" +
            "}\n" +
            "\n",
            // fragment shader
            "\n" +
            "varying mediump vec2 tcoordCameraVarying;\n" +
            "varying mediump vec2 tcoordPictureVarying;\n" +
            "uniform samplerExternalOES s_texture;\n" +
            "uniform sampler2D s_picture;\n" +
            "\n" +
            "uniform mediump vec3 color;\n"+
            "\n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 col2 = texture2D(s_picture, vec2(tcoordPictureVarying.x, 1.-tcoordPictureVarying.y));\n"+
            "    \n"+
            "    // can't move texture fetch inside else, or will break in iPad 2 w/ iOS 5\n"+
            "    mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying);\n"+
            "\n" +
            "    col1.a = (col2.r > .98) ? 0. : 1.-col2.r;\n"+
            "    col1.rgb = color * (col1.r+col1.g+col1.b);\n"+
            "    gl_FragColor = col1;\n" +
            "}\n" +
            "\n");

        landscapeScale = portraitScale = 1.f;
    }
    
    /**
     * Both texture (sampled as s_picture) and baseTexture must be loaded; until then draw returns
     * before drawing anything.
     */
    boolean loadPicture() {
        return texture.loaded() && baseTexture.loaded();
    }
    
    @Override
    void setup() {
        super.setup();
        
        // color starts as zeros, which would render the camera black until it is filled in. The
        // holes start with null rects, which must be assigned before draw, dragToPoint or rotateBy
        // dereference them.
        color = new float[3];
        holes = new hole[holeCount];
        for (int i = 0; i != holeCount; i++)
            holes[i] = new hole();
    }
    
    @Override
    String directions() {
        if (SourceHandler.theHandler().mainSource instanceof CameraSource)
            return null;
        return NSLocalizedString("Tap and drag to adjust face alignment.  Use two-finger pinch to adjust size.", R.string.tap_and_drag_to_adjust_face_alignment___use_two_finger_pinch_to_adjust_size_);
    }
    
    @Override
    void tapAtPoint(CGPoint x) {
        dragPoint = x;
    }

    @Override
    void dragToPoint(CGPoint x) {
        // A drag with no earlier tap only records its start point, so the face does not jump on
        // the first move.
        if (dragPoint == null) {
            dragPoint = x;
            return;
        }

        for (int i = holeFirst; i <= holeLast; i++) {
            hole h = holes[i];
            // Drag deltas are scaled by a quarter of the picture size, so with origWidth 800 a
            // drag of 0.1 moves the face 20 units; y is applied with the opposite sign.
            h.faceRect.origin.x += (x.x-dragPoint.x)*origWidth/4;
            h.faceRect.origin.y -= (x.y-dragPoint.y)*origHeight/4;
            adjustFaceRect(h);
        }
            
        dragPoint = x;
    }

    @Override
    void rotateBy(float r, float rs) {
        // rs arrives as a log scale, so exp turns it into a factor: 0 keeps the size and ln 2
        // doubles it. r is not used.
        rs = (float) Math.exp((double) rs);
        for (int i = holeFirst; i <= holeLast; i++) {
            hole h = holes[i];
            CGRect faceRect = h.faceRect;
            CGRect holeRect = h.holeRect;
            // The factor is raised so the face never shrinks below its hole in either dimension:
            // face width 400, hole width 300 and factor 0.5 give 0.75. A raised factor carries
            // over to the later holes in the loop.
            if (faceRect.size.width*rs < holeRect.size.width)
                rs = holeRect.size.width/faceRect.size.width;
            if (faceRect.size.height*rs < holeRect.size.height)
                rs = holeRect.size.height/faceRect.size.height;
            faceRect.size.width  *= rs;
            faceRect.size.height *= rs;
            h.faceRect = faceRect;
            h.holeRect = holeRect;
            adjustFaceRect(h);
        }
    }

    @Override
    void returnToMenu() {
        // Clears the flag that draw copies onto baseTexture whenever fullScreen is on.
        baseTexture.fullScreen = false;
    }

    @Override
    CGSize sizeForLoadingTextureBaseMatrix() {
        return fullSize;
    }
    
    void adjustFaceRect(hole h) {
        // Works in place on the hole's rects: it forces the face to the picture's aspect ratio,
        // scales it up to cover the hole, then shifts it so it covers the hole.
        CGSize pictureSize = fullSize;
        CGRect faceRect = h.faceRect;
        CGRect holeRect = h.holeRect;

        float ar = faceRect.size.width/faceRect.size.height;
        float par = pictureSize.width/pictureSize.height;
        
        // Aspect differences up to .03 are tolerated. Beyond that the longer side is kept and the
        // other is recomputed from the picture ratio, around the same center.
        if (Math.abs(ar-par) > .03) {
                float cx = CGRect.GetMidX(faceRect);
                float cy = CGRect.GetMidY(faceRect);
                if (faceRect.size.width > faceRect.size.height)
                    faceRect.size.height = faceRect.size.width/par;
                else
                    faceRect.size.width = faceRect.size.height*par;
                faceRect.origin.x  = cx-faceRect.size.width/2;
                faceRect.origin.y = cy-faceRect.size.height/2;
        }
        
        float xr = faceRect.size.width/holeRect.size.width;
        float yr = faceRect.size.height/holeRect.size.height;
        // Growing both sides by the larger shortfall keeps the aspect ratio: a 200x300 face on a
        // 250x300 hole gives xr 0.8, yr 1, r 1.25 and a 250x375 face. The origin stays put, so
        // only the clamp below moves it.
        if (xr < 1 || yr < 1) {
            float r = 1/Math.min(xr, yr);
            faceRect.size.width *= r;
            faceRect.size.height *= r;
        }

        // make sure face overlaps hole
        faceRect.origin.x = Math.min(Math.max(faceRect.origin.x, CGRect.GetMaxX(holeRect)-faceRect.size.width), holeRect.origin.x);
        // Each origin is clamped between the hole's far edge minus the face size and the hole's
        // own origin. Because the face is now at least hole-sized, that range is never empty and
        // the face encloses the hole.
        faceRect.origin.y = Math.min(Math.max(faceRect.origin.y, CGRect.GetMaxY(holeRect)-faceRect.size.height), holeRect.origin.y);

        h.faceRect = faceRect;
        h.holeRect = holeRect;
    }
    
    // crop photo for current orientation
    void cropPhotoForPortrait(boolean portrait, float []pos) {
            // Fills pos with four x,y corners in strip order: left-bottom, left-top, right-bottom,
            // right-top. In landscape with a crop band, cropY1..cropY2 maps to -1..1 and the rest
            // overflows. With origHeight 1000 and a band of 400..600, cy is 500, top is 5, bot is
            // -5, and the half-width is 5 times width over height.
            if (!portrait && cropY1 > 0) {
                float cy = (cropY1+cropY2)/2;
                float top = cy/(cy-cropY1);
                float bot = -(origHeight-cy)/(cropY2-cy);
                float xleft = -origWidth/origHeight*(top-bot)/2;
                pos [0] = pos[2] = xleft;
                pos [4] = pos[6] = -xleft;
                pos[1] = pos[5] = bot;
                pos[3] = pos[7] = top;
            } else {
                if (portrait) {
                    // In portrait the height spans the inherited ±maxY and the width follows the
                    // picture aspect. centerX lands at x 0, and both axes are multiplied by
                    // portraitScale.
                    float cx = centerX;
                    float left = maxY*2*origWidth/origHeight;
                    float xleft = cx/origWidth*left;
                    pos[0] = pos[2] = -xleft*portraitScale;
                    pos[4] = pos[6] = (left-xleft)*portraitScale;
                          pos[1] = pos[5] = -maxY*portraitScale;
                    pos[3] = pos[7] = maxY*portraitScale;

                } else {
                    // In landscape without a crop the width spans ±maxX and the height follows the
                    // aspect. centerY lands at y 0, and its offset is measured from the bottom,
                    // hence 1 - cy/origHeight.
                    float cy = centerY;
                    float left = maxX*2*origHeight/origWidth;
                    float xleft = (1-cy/origHeight)*left;
                    pos[0] = pos[2] = -maxX;
                    pos[6] = maxX;
                    pos[4] = maxX;
                    pos[1] = pos[5] = -xleft;
                    pos[3] = pos[7] = (left-xleft);
                }
            }

    }

    @Override
    void draw() {
        
        texture.bitsPerPixel = 1;
        baseTexture.bitsPerPixel = 2;

        // Within this class only draw turns the background's fullScreen on, and only returnToMenu
        // turns it off.
        if (fullScreen) {
            baseTexture.fullScreen = true;
        }
        
        if (!loadPicture())
            return;

        // This runs once, on the first draw that gets past the load check, since adjusted is never
        // reset here.
        if (!adjusted) {
            for (int i = holeFirst; i <= holeLast; i++)
                adjustFaceRect(holes[i]);
            adjusted = true;
        }
        
        // The background photo goes through the simple texture shader on unit 1, with identity
        // matrices, on the quad from cropPhotoForPortrait.
        Shader shader2 = Shader.getSimpleTextureShader();
        loadAttribsForShader(shader2, false);
        glUniform1i(shader2.uniformWithName("s_texture"), 1);
        
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, baseTexture.getName());
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        
        glUniformMatrix3fv(shader2.uniformWithName("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
        glUniformMatrix3fv(shader2.uniformWithName("textureBaseMatrix"),   1, false, Mat3f.Identity, 0);

        float pos[] = new float[8];
        cropPhotoForPortrait(fullSize.width < fullSize.height, pos);

        float tcoord[] = { 0, 1, 0, 0, 1, 1, 1, 0 };
        loadPositionAndTcoord(pos, tcoord);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        for (int i = holeFirst; i <= holeLast; i++) {
            hole h = holes[i];
            CGRect faceRect = h.faceRect;
            CGRect holeRect = h.holeRect;

            // if we've rotated to landscape or portrait and the face rect is the wrong shape, rotate it
            if ((faceRect.size.width > faceRect.size.height) != (fullSize.width > fullSize.height)) {
                // Width and height swap around the same center, then adjustFaceRect restores the
                // aspect ratio and hole coverage.
                faceRect = CGRect.Make(CGRect.GetMidX(faceRect)-faceRect.size.height/2,
                                       CGRect.GetMidY(faceRect)-faceRect.size.width/2,
                                       faceRect.size.height, faceRect.size.width);
                h.faceRect = faceRect;
                adjustFaceRect(h);
            }

            // These are set before loadAttribs so that one camera frame spans faceRect: origWidth
            // 1000 with a face 500 wide at x 250 gives a scale of 2 and an offset of -0.25.
            tOffsetX = -faceRect.origin.x/origWidth;
            tOffsetY = -1+(CGRect.GetMaxY(faceRect))/origHeight;
            textureEffectMatrix[0] = origWidth/faceRect.size.width;
            textureEffectMatrix[4] = origHeight/faceRect.size.height;
            loadAttribs();
            
            
            // Blending is on only for the hole quads, so the shader's alpha fades the camera over
            // the background.
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            
            
            int pictureTexUniformNum = shader.uniformWithName("s_picture");
            
            glUniform1i(pictureTexUniformNum, 1);
            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, texture.getName());
            
            // Dividing color by the source's average rescales the gray sum that the shader
            // multiplies by color.
            float scale = 1/source().average;
            glUniform3f(shader.uniformWithNameQuiet("color"),scale*color[0], scale*color[1], scale*color[2]);

            // find intersection of hole and face
            float xleft = Math.max(CGRect.GetMinX(faceRect), CGRect.GetMinX(holeRect))/origWidth;
            // Bounds become 0..1 fractions of the picture, with y flipped. After adjustFaceRect
            // the face encloses the hole, so this is usually holeRect itself.
            float xright = Math.min(CGRect.GetMaxX(faceRect), CGRect.GetMaxX(holeRect))/origWidth;
            float ytop = 1-Math.min(CGRect.GetMaxY(faceRect), CGRect.GetMaxY(holeRect))/origHeight;
            float ybot = 1-Math.max(CGRect.GetMinY(faceRect), CGRect.GetMinY(holeRect))/origHeight;

            tcoord = new float[] { xleft, ytop, xleft, ybot, xright, ytop, xright, ybot };
            // Each corner is a linear blend between the background quad's left (pos[0]) and right
            // (pos[4]) edges, and its bottom (pos[1]) and top (pos[3]). For example, left -1,
            // right 1 and xleft .25 give x -0.5.
            float px1 = pos[4]*xleft+pos[0]*(1-xleft);
            float py1 = pos[3]*ytop+pos[1]*(1-ytop);
            float px2 = pos[4]*xleft+pos[0]*(1-xleft);
            float py2 = pos[3]*ybot+pos[1]*(1-ybot);
            float px3 = pos[4]*xright+pos[0]*(1-xright);
            float py3 = pos[3]*ytop+pos[1]*(1-ytop);
            float px4 = pos[4]*xright+pos[0]*(1-xright);
            float py4 = pos[3]*ybot+pos[1]*(1-ybot);

            float holePos[] = new float[] { px1, py1, px2, py2, px3, py3, px4, py4 };
            
            loadPositionAndTcoord(holePos, tcoord);
            
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            
            glDisable(GL_BLEND);
        }
    }

}
