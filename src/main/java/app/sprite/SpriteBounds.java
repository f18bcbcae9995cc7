package app.sprite;

import scene.SceneNode;

import graphics.Rectangle;

public class SpriteBounds extends SceneNode {

    private Rectangle rect;

    public SpriteBounds(float x0, float y0, float x1, float y1) {
        // The four floats are passed to Rectangle in the order received, with no check that x0 is
        // at most x1 or y0 at most y1.
        this.rect = new Rectangle(x0,y0,x1,y1);
    }
}
