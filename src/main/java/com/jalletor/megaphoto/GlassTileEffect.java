package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * The image seen through a wall of glass blocks: each pane shows its own part of the picture
 * twice over. Panes are square, gridSize wide in texture units.
 */
public class GlassTileEffect extends StandardEffect {

    float gridSize;
    CGPoint gridOffset, dragPoint;
    
    @Override
    void createShader() {
	shader = Shader.createShader("GlassTile", "GlassTile", Shader.GlassTile_vsh, Shader.GlassTile_fsh);
    }

    @Override
    void setup() {
	super.setup();
	gridSize = .1f;
	gridOffset = CGPoint.Zero();
    }

    void loadAttribs() {
	super.loadAttribs();
	// Texture coordinates span 0..1 on both axes, so the height is scaled to keep panes square.
	GLES20.glUniform2f(shader.uniformWithName("grid"), gridSize, gridSize*size.width/size.height);
	GLES20.glUniform2f(shader.uniformWithName("gridOffset"), gridOffset.x, gridOffset.y);
    }
    
    @Override
    void tapAtPoint(CGPoint p) {
	dragPoint = CGPoint.Make(p.x, p.y);
    }

    /**
     * The glass follows the finger: a move of the whole view width shifts it by one texture unit.
     */
    @Override
    void dragToPoint(CGPoint p) {
	// A drag with no earlier tap only records the point. So does a drag before the size is known,
	// where maxX = 0 would divide by zero.
	if (dragPoint == null || maxX == 0) {
	    tapAtPoint(p);
	    return;
	}
	// A move of maxX, half the view width, shifts the offset by .5.
	gridOffset.x -= (p.x-dragPoint.x)/(2*maxX);
	gridOffset.y -= (p.y-dragPoint.y)/(2*maxY);
	dragPoint = CGPoint.Make(p.x, p.y);
    }

    @Override
    void rotateBy(float x, float y) {
	// Spreading the fingers enlarges the panes, kept between 1/50 and the whole width.
	gridSize *= (float) Math.exp(y);
	// exp(y) makes pinches compound; the clamp keeps the pane size in .02..1.
	gridSize = Math.max(.02f, Math.min(gridSize, 1));
    }

    @Override
    String directions() {
	return NSLocalizedString("Tap and drag to move glass, or use two-finger pinch to adjust panel size.",
		AppResources.string.tap_and_drag_to_move_glass__or_use_two_finger_pinch_to_adjust_panel_size_);
    }
}
