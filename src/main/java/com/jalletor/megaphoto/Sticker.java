/*
 * Holds one sticker's position, size, aspect ratio, rotation, RGB colour and sticker class, and
 * carries them through an Android Parcel. writeToParcel and the Parcel constructor must handle
 * fields in the same order. The class travels as its restore key, and the view reference is not
 * parceled.
 */
package com.jalletor.megaphoto;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Sticker implements Parcelable {

    private float x;
    private float y;
    private float width;
    private float height;
    private float aspectRatio;
    private float rotation;
    /**
     * Components run 0..1 and default to white; getColor hands out this same array, so changes
     * made through it change the sticker.
     */
    private final float[] color = new float[3];
    public StickerClass stickerClass;
    public StickerView stickerView;

    public Sticker() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        aspectRatio = 1;
        rotation = 0;
        color[0] = 1;
        color[1] = 1;
        color[2] = 1;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public float[] getColor() {
        return color;
    }

    public int getColorForIndex(int idx) {
        // Scales 0..1 to 0..255 with truncation, e.g. .5 becomes 127; Color.rgb makes the result
        // opaque.
        return Color.rgb((int) (255 * color[0]), (int) (255 * color[1]), (int) (255 * color[2]));
    }

    public float getHeight() {
        return height;
    }

    public float getRotation() {
        return rotation;
    }

    public StickerClass getStickerClass() {
        return stickerClass;
    }

    public StickerView getStickerView() {
        return stickerView;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setColor(int c, int idx) {
        // Each 0..255 channel becomes 0..1, e.g. 128 gives about .502.
        float r = Color.red(c) / 255f;
        float g = Color.green(c) / 255f;
        float b = Color.blue(c) / 255f;
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setStickerClass(StickerClass stickerClass) {
        this.stickerClass = stickerClass;
    }

    public void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(aspectRatio);
        dest.writeFloat(rotation);
        // A sticker with no class writes null here.
        dest.writeString(stickerClass != null ? stickerClass.getRestoreKey() : null);
        dest.writeFloatArray(color);
    }

    protected Sticker(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        aspectRatio = in.readFloat();
        rotation = in.readFloat();
        stickerClass = StickerClass.stickerClassByRestoreKey(in.readString());
        // Reads into the existing three-element array, so the written colour array must also hold
        // three floats.
        in.readFloatArray(color);
    }
}
