/*
 * Actor that stores one Color exactly as passed to its constructor.
 */
package app.sprite;

import com.badlogic.gdx.scenes.scene2d.Actor;

import com.badlogic.gdx.graphics.Color;

public class ValueHolder extends Actor {

    private Color value;

    public ValueHolder(Color value) {
        this.value = value;
    }
}
