/*
 * Actor holding one Rectangle; libGDX reads the third and fourth floats as width and height.
 */
package app.sprite;

import com.badlogic.gdx.scenes.scene2d.Actor;

import com.badlogic.gdx.math.Rectangle;

public class SpriteBounds extends Actor {

    private Rectangle rect;

    public SpriteBounds(float x0, float y0, float x1, float y1) {
        this.rect = new Rectangle(x0,y0,x1,y1);
    }
}
