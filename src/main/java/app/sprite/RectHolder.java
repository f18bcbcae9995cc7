package app.sprite;

import scene.SceneNode;

import graphics.Bounds;

public class RectHolder extends SceneNode {

    private Bounds rect;

    public RectHolder(float x0, float y0, float x1, float y1) {
        // Bounds is built once from the four corner floats, in the order received, with no
        // ordering check.
        this.rect = new Bounds(x0,y0,x1,y1);
    }
}
