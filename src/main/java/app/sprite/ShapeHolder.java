/*
 * Actor that keeps one Drawable, stored as its constructor receives it, null included.
 */
package app.sprite;

import com.badlogic.gdx.scenes.scene2d.Actor;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

public class ShapeHolder  extends Actor {
    private Drawable shape;

    public ShapeHolder(Drawable shape) {
        this.shape = shape;
    }
}
