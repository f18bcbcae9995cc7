/*
 * Turns a 3D textured surface with an accumulated 4x4 rotation matrix that spins at a constant
 * rate on each update and can be dragged by hand. tapAtPoint stops the spin and starts a drag,
 * dragToPoint rotates by each pointer step, and dragDone turns the release speed into the new
 * spin. loadMvpMatrix folds perspective, eye offset and rotation into mvpMatrix, while
 * loadModelMatrixAndEye hands the rotation and eye position to the shader.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class Rotating3DEffect extends PlainEffect
{
    static final String TAG = "Rotating3DEffect";
    float xRotationSpeed;
    float yRotationSpeed;
    boolean dragging;
    CGPoint lastPoint;
    float[] rotationMatrix;
    float farZ;
    
    boolean canSelectEmbeddedEffects() {
        return false;
    }
    
    void dragDone(float xSpeed, float ySpeed) {
	if (!dragging)
	    return;
	// Horizontal speed drives rotation about Y and vertical speed about X with its sign flipped,
	// the same axis swap that dragToPoint uses.
	yRotationSpeed = xSpeed;
 	xRotationSpeed = -ySpeed;

	dragging = false;
    }
    
    void dragToPoint(CGPoint point) {
	if (!dragging)
	    return;
	float dx = point.x - lastPoint.x;
	float dy = point.y - lastPoint.y;
	lastPoint = point;

	rotate(-dy, dx);
    }
    
    float eyePositionForPortrait(boolean portrait) {
        return portrait ? -4.5f :  -3.5f;
    }
    
    void loadModelMatrixAndEye()
    {
	// set uniforms
	boolean isPortrait = maxX < maxY;

	float eyeZPos = eyePositionForPortrait(isPortrait);

	GLES20.glUniformMatrix4fv(shader.uniformWithName("modelMatrix"), 1, false, rotationMatrix, 0);
	// eyeZPos is negative, so the shader gets a positive z: 4.5 in portrait or 3.5 in landscape.
	GLES20.glUniform3f(shader.uniformWithName("eyePosition"), 0, 0, -eyeZPos);	
    }

    void loadMvpMatrix() {
        boolean isPortrait = fullSize.height > fullSize.width;

        float eyeZPos = eyePositionForPortrait(isPortrait);

	Mat4f.LoadPerspective((float)(Math.PI/4), maxX/maxY, 1, farZ, mvpMatrix);
	Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, eyeZPos);
	Mat4f.MultiplyMat4fInPlace(mvpMatrix, rotationMatrix);
	
     	flipYMatrix();
    }

    void rotate(float xAngle, float yAngle) {
		float[] newMatrix = new float[16];

		Mat4f.LoadXRotation(xAngle, newMatrix);
		Mat4f.MultYRotationInPlace(newMatrix, yAngle);
		// Each step's X and Y rotation is multiplied with the accumulated matrix into a fresh
		// array, which then replaces rotationMatrix.
		Mat4f.MultiplyMat4fInPlace(newMatrix, rotationMatrix);

		rotationMatrix = newMatrix;
    }

    void setup()
    {
	super.setup();
        rotationMatrix = new float[16];
	Mat4f.LoadIdentity(rotationMatrix);
        xRotationSpeed = 1.0f;
	farZ = 10;
	posDimension = 3;
    }

    void tapAtPoint(CGPoint point)
    {
	lastPoint = point;
	xRotationSpeed = yRotationSpeed = 0;
	dragging = true;
    }
    
    void update()
    {
	rotate(xRotationSpeed * dt, yRotationSpeed * dt);
    }
}
