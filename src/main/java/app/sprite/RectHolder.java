package app.sprite;

import com.badlogic.gdx.scenes.scene2d.Actor;

import com.badlogic.gdx.math.Rectangle;

public class RectHolder extends Actor {

    private Rectangle rect;

    public RectHolder(float x0, float y0, float x1, float y1) {
        // Rectangle is built once from the four corner floats, in the order received, with no
        // ordering check.
        this.rect = new Rectangle(x0,y0,x1,y1);
    }
}
