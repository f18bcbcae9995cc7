/*
 * Draws a cube whose six faces each show either this effect or a randomly chosen embeddable
 * effect, re-picked every two seconds or on a double tap. Each frame draws one face quad at z =
 * .75 six times, rotating a copy of the matrix between faces, with face culling on.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class SpinningCubeEffect extends Rotating3DEffect {
    StandardEffect effects[];
    float lastEffectPick;
    boolean requestPick = true;

    @Override
    void draw() {
        // force capture frame
        ((StandardEffect) parentEffect).flags |= 0x100000;

        // pick effects for each cube, change every 2 seconds
        if (requestPick)
            pickEffects();
        else {
            // if this cube is full-screen, don't pick
            if (fullScreen)
                lastEffectPick = t;
            else if (t - lastEffectPick > 2)
                pickEffects();
        }

        loadAttribs();
        flipYMatrix();
        float oldMat[] = new float[16];
        Mat4f.Copy(oldMat, mvpMatrix);
        // Four xyz vertices of a single face at z = .75; the other faces come from rotating the
        // matrix.
        float vertices[] = {-.75f, -.75f, .75f, -.75f, .75f, .75f, .75f, -.75f, .75f, .75f, .75f, .75f};
        if (preEffect != null) {
            // with a pre-effect, every face shows this effect
            for (int i = 0; i != 6; i++)
                effects[i] = this;
        }
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(needFlip() ? GLES20.GL_BACK : GLES20.GL_FRONT);
        float texc[] = new float[8];
        for (int i = 0; i != 6; i++) {
            selectTextureForEffect(effects[i], i, texc, 1);
            flipYMatrix(oldMat);
            effects[i].drawVertices(vertices, 3, texc, 5, 4, oldMat, this);
            flipYMatrix(oldMat);
            // After faces 0 to 2 the matrix turns a quarter around Y, giving four side faces.
            // After face 3 it turns a quarter around X, and after face 4 a half turn, so face 5
            // lands opposite face 4.
            switch (i) {
                case 0:
                case 1:
                case 2:
                    Mat4f.MultYRotationInPlace(oldMat, 1.5707964f);
                    break;
                case 3:
                    Mat4f.MultXRotationInPlace(oldMat, 1.5707964f);
                    break;
                case 4:
                    Mat4f.MultXRotationInPlace(oldMat, 3.1415927f);
                    break;
            }
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        update();
    }

    // choose effects for each cube
    void pickEffects() {
        effects = new StandardEffect[6];
        for (int i = 0; i != 6; i++)
            effects[i] = this;
        ArrayList<StandardEffect> shaders = StandardEffect.embeddableShaders;
        // With no embeddable shaders, every face keeps this effect and requestPick stays set, so
        // the next draw calls this again.
        if (shaders.size() == 0)
            return;
        for (int i = 0; i != 6; i++) {
            // 50 percent chance to use an embeddable effect
            if (StandardEffect.random() % 10 > 4)
                effects[i] = shaders.get(StandardEffect.random() % shaders.size());
        }
        lastEffectPick = t;
        requestPick = false;
    }

    @Override
    void tapAtPoint(CGPoint pt) {
        // double-tap to change effects
        if (tapCount > 1)
            requestPick = true;
        super.tapAtPoint(pt);
    }

    @Override
    boolean needInterFrames() {
        return true;
    }

    @Override
    boolean useCameraForPictureCount(int i) {
        // Only picture indices below six, one per face, use the camera.
        return i < 6;
    }

}
