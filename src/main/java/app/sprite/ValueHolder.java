package app.sprite;

import scene.SceneNode;

import graphics.Paint2;

public class ValueHolder extends SceneNode {

    private Paint2 value;

    /**
     * The paint is stored as given, with no null check or copy made here.
     */
    public ValueHolder(Paint2 value) {
        this.value = value;
    }
}
