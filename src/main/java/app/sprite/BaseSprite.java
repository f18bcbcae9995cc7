package app.sprite;

import com.badlogic.gdx.graphics.g2d.i_2;

import scene.SceneNode;

public abstract class BaseSprite extends SceneNode {

    /**
     * Position and origin start at zero, scale at one and rotation at zero, so a new sprite has an
     * identity transform.
     */
    private float x = 0.0f;
    private float y = 0.0f;
    private float originX = 0.0f;
    private float originY = 0.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float rotation = 0.0f;
    private i_2 region;

    public BaseSprite() {
        // Delegates to the region constructor, leaving the sprite with a null region until
        // setRegion is called.
        this(null);
    }

    public i_2 getRegion() {
        return region;
    }

    /**
     * Setters store values unchecked, so a zero or negative scale is kept as given.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setScaleX(float scale) {
        this.scaleX = scale;
    }

    public void setScaleY(float scale) {
        this.scaleY = scale;
    }

    public void setRegion(i_2 region) {
        this.region = region;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public BaseSprite(i_2 region) {
        this.region = region;
    }
}
