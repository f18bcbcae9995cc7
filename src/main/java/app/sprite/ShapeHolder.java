package app.sprite;

import scene.SceneNode;

import graphics.Drawable2;

public class ShapeHolder  extends SceneNode {
    private Drawable2 shape;

    /**
     * The shape is stored as given, so a null is accepted and kept.
     */
    public ShapeHolder(Drawable2 shape) {
        this.shape = shape;
    }
}
