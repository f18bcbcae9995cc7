/*
 * Abstract scene2d Actor that holds an optional TextureRegion and keeps its own copies of
 * position, scale and rotation. Each overriding setter stores the value in its private field and
 * then passes it to the Actor setter, so both copies hold the same value after the call.
 */
package app.sprite;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.scenes.scene2d.Actor;

public abstract class BaseSprite extends Actor {

    private float x = 0.0f;
    private float y = 0.0f;
    private float originX = 0.0f;
    private float originY = 0.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float rotation = 0.0f;
    private TextureRegion region;

    public BaseSprite() {
        // Delegates with a null region, so getRegion returns null until setRegion is called.
        this(null);
    }

    public TextureRegion getRegion() {
        return region;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        super.setRotation(rotation);
    }

    public void setScaleX(float scale) {
        this.scaleX = scale;
        super.setScaleX(scale);
    }

    public void setScaleY(float scale) {
        this.scaleY = scale;
        super.setScaleY(scale);
    }

    public void setRegion(TextureRegion region) {
        this.region = region;
    }

    public void setX(float x) {
        this.x = x;
        super.setX(x);
    }

    public void setY(float y) {
        this.y = y;
        super.setY(y);
    }

    public BaseSprite(TextureRegion region) {
        this.region = region;
    }
}
