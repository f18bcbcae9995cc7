/*
 * Holds the user's adjustments for an effect: colour sliders neutral at 0.5, blur type and amount,
 * vignette, fade, zoom, speed, stickers, and an optional background and second effect. Each setter
 * and each successful setEffectValue draws a new random sequence number, and matches compares only
 * that number, so callers can detect a change without comparing fields. Two shared instances come
 * from nullEffectMods and theEffectMods. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, and clone copies the same state for in-process use.
 */
package com.jalletor.megaphoto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EffectMods implements Parcelable,Cloneable {
  
    public static final Parcelable.Creator<EffectMods> CREATOR = new Parcelable.Creator<EffectMods>() {
        public EffectMods createFromParcel(Parcel in) {
            return new EffectMods(in);
        }

        public EffectMods[] newArray(int size) {
            return new EffectMods[size];
        }
    };
    private ArrayList<Sticker> stickers = new ArrayList<>();
    /**
     * Each of these two is created on the first call of its accessor and returned from then on, so
     * callers share one object.
     */
    private static EffectMods nullEffectMods;
    private static EffectMods theEffectMods;
    public enum BlurType {
        BT_NONE(0), BT_LINE(1),BT_CIRCLE(2);
        private final int value;

        BlurType(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown numbers fall back to BT_NONE; for example, 7 read from a parcel gives no blur.
         */
        public static BlurType fromValue(int i) {
            for (BlurType b :  values()) {
                if (b.getValue() == i)
                    return b;
            }
            return BT_NONE;
        }

    }
    public EffectMods() {
        stickers = new ArrayList<>();
        reset();
    }

    public static EffectMods nullEffectMods() {
        if (nullEffectMods == null)
            nullEffectMods = new EffectMods();
        return nullEffectMods;
    }

    public static EffectMods theEffectMods() {
        if (theEffectMods == null)
            theEffectMods = new EffectMods();
        return theEffectMods;
    }

    public float brightness, contrast, saturation, exposure, highlight;
    public float shadow, vignetteValue, fade, temperature, hue, blurValue;
    public float zoom;
    /**
     * A random value from 0 to Integer.MAX_VALUE - 1; matches takes two objects with the same
     * number to be the same state.
     */
    private int sequence;
    public float speedAdjust;

    /**
     * vignetteValue, fade, blurValue and speedAdjust are not checked, so an object that differs
     * from reset only in fade reports false.
     */
    public boolean hasMods() {
        return needsColorMap() || blurType != BlurType.BT_NONE || background != null || secondEffect != null
                || !stickers.isEmpty() || zoom != 0.5f;
    }

    public float getVignetteValue() {
        return vignetteValue;
    }

    public float getFade() {
        return fade;
    }

    public EffectMods.BlurType getBlurType() {
        return blurType;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getHue() {
        return hue;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getContrast() {
        return contrast;
    }

    public float getShadow() {
        return shadow;
    }

    public float getHighlight() {
        return highlight;
    }

    public float getExposure() {
        return exposure;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getSpeedAdjust() { return speedAdjust; }

    public Background getBackground() { return background; }

    public StandardEffect getSecondEffect() { return secondEffect; }

    private BlurType blurType;

    public float getBlurValue() {
        return blurValue;
    }

    public float getZoom() {
        return zoom;
    }

    public Background background;
    StandardEffect secondEffect;

    /**
     * Clears the sticker list in place, so a list obtained earlier from getStickers is emptied
     * too. The sequence is redrawn, so an object that matched before reset no longer matches.
     */
    public void reset() {
        zoom = 0.5f;
        shadow = 0.5f;
        highlight = 0.5f;
        exposure = 0.5f;
        hue = 0.5f;
        temperature = 0.5f;
        speedAdjust = 0.5f;
        saturation = 0.5f;
        contrast = 0.5f;
        brightness = 0.5f;
        vignetteValue = 0.0f;
        fade = 1.0f;
        blurType = BlurType.BT_NONE;
        background = null;
        secondEffect = null;
        blurValue = 0.5f;
        stickers.clear();
        sequence = (int) (Math.random() * Integer.MAX_VALUE);
    }

    /**
     * Names are the setter names as strings; blur, vignette and background have no entry. A null
     * or unknown name returns false and leaves the sequence untouched, so matching is kept.
     */
    public boolean setEffectValue(String str,float value) {
        if (str == null)
            return false;
        switch (str) {
            case "setBrightness":
                brightness = value;
                break;
            case "setContrast":
                contrast = value;
                break;
            case "setSaturation":
                saturation = value;
                break;
            case "setTemperature":
                temperature = value;
                break;
            case "setHue":
                hue = value;
                break;
            case "setExposure":
                exposure = value;
                break;
            case "setHighlight":
                highlight = value;
                break;
            case "setShadow":
                shadow = value;
                break;
            case "setSpeedAdjust":
                speedAdjust = value;
                break;
            case "setFade":
                fade = value;
                break;
            case "setZoom":
                zoom = value;
                break;
            default:
                return false;
        }
        nextSequence();
        return true;
    }

    /**
     * Returns -1 for a null or unknown name, which cannot be told apart from a stored -1.
     */
    public float getEffectValue(String str) {
        if (str == null)
            return -1;
        switch (str) {
            case "getBrightness":
                return brightness;
            case "getContrast":
                return contrast;
            case "getSaturation":
                return saturation;
            case "getTemperature":
                return temperature;
            case "getHue":
                return hue;
            case "getExposure":
                return exposure;
            case "getHighlight":
                return highlight;
            case "getShadow":
                return shadow;
            case "getSpeedAdjust":
                return speedAdjust;
            case "getFade":
                return fade;
            case "getZoom":
                return zoom;
            default:
                return -1;
        }
    }

    /**
     * Always returns false and reads nothing.
     */
    public boolean applyChanger(String str) {
        return false;
    }

    public void setBackground(Background b) {
        background = b;
        nextSequence();
    }

    /**
     * The touch time goes to the blur effect of the new type, because blurType is assigned first;
     * BT_NONE yields null and skips the call.
     */
    public void setBlurType(BlurType t) {
        blurType = t;
        if (getBlurEffect() != null)
            getBlurEffect().setTouchTime();
        nextSequence();
    }

    public void setBlurValue(float v) {
        blurValue = v;
        nextSequence();
    }
    public void setBrightness(float v) {
        brightness = v;
        nextSequence();
    }
    public void setContrast(float v) {
        contrast = v;
        nextSequence();
    }

    public void setSaturation(float v) {
        saturation = v;
        nextSequence();
    }
    public void setTemperature(float v) {
        temperature = v;
        nextSequence();
    }
    public void setHue(float v) {
        hue = v;
        nextSequence();
    }

    public void setExposure(float v) {
        exposure = v;
        nextSequence();
    }

    public void setHighlight(float v) {
        highlight = v;
        nextSequence();
    }

    public void setShadow(float v) {
        shadow = v;
        nextSequence();
    }

    public void setSpeedAdjust(float v) {
        speedAdjust = v;
        nextSequence();
    }

    public void setFade(float v) {
        fade = v;
        nextSequence();
    }
    public void setVignetteValue(float v) {
        vignetteValue = v;
        nextSequence();
    }
    public void setZoom(float v) {
        zoom = v;
        nextSequence();
    }
    public void setSecondEffect(StandardEffect e) {
        secondEffect = e;
        nextSequence();
    }

    /**
     * Returns the shared effect for the circle or line type, and null for BT_NONE.
     */
    public GaussianBlurEffect getBlurEffect() {
        if (blurType == BlurType.BT_CIRCLE)
            return CircleBlurEffect.theBlurEffect();
        if (blurType == BlurType.BT_LINE)
            return LineBlurEffect.theBlurEffect();
        return null;
    }

    /**
     * Only the eight colour sliders are checked, and the comparison is exact, so 0.5001 already
     * counts as a change.
     */
    public boolean needsColorMap() {
        return brightness != 0.5f || contrast != 0.5f ||
                saturation != 0.5f || temperature != 0.5f ||
                hue != 0.5f || exposure != 0.5f ||
                highlight != 0.5f || shadow != 0.5f;
    }

    public void nextSequence() {
        sequence = (int) (Math.random() * Integer.MAX_VALUE);
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Lets a caller copy another object's number so that matches reports true between them.
     */
    public void setSequence(int s) {
        sequence = s;
    }

    /**
     * Returns the live list; edits through it do not redraw the sequence, so matches will not
     * notice them.
     */
    public ArrayList<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(ArrayList<Sticker> newStickers) {
        // A null argument becomes an empty list, and a non-null one is copied so later changes to
        // the caller's list do not reach this object.
        stickers = newStickers!=null? new ArrayList<>(newStickers): new ArrayList<Sticker>();
        nextSequence();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The sequence is not written, so the object rebuilt from the parcel gets a fresh random one
     * from reset and does not match its source.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(brightness);
        dest.writeFloat(contrast);
        dest.writeFloat(saturation);
        dest.writeFloat(exposure);
        dest.writeFloat(highlight);
        dest.writeFloat(shadow);
        dest.writeFloat(speedAdjust);
        dest.writeFloat(vignetteValue);
        dest.writeFloat(fade);
        dest.writeFloat(temperature);
        dest.writeFloat(hue);
        dest.writeInt(blurType.getValue());
        dest.writeFloat(blurValue);
        dest.writeFloat(zoom);
        dest.writeList(stickers);
        // background and secondEffect travel as restore keys, or null when absent, and are rebuilt
        // by lookup when read.
        dest.writeString(background!=null?background.getRestoreKey():null);
        dest.writeString(secondEffect!=null?secondEffect.getRestoreKey():null);
    }
    /**
     * super.clone already copies every field, and the sticker list is the one deeper copy. Adding
     * a sticker to one object leaves the other alone, while the Sticker objects, background and
     * second effect stay shared. The sequence is kept, so the clone matches its source until
     * either one changes.
     */
    public EffectMods clone() {
        try {
            EffectMods mods = (EffectMods) super.clone();
            mods.brightness = brightness;
            mods.contrast = contrast;
            mods.saturation = saturation;
            mods.exposure = exposure;
            mods.highlight = highlight;
            mods.shadow = shadow;
            mods.speedAdjust = speedAdjust;
            mods.vignetteValue = vignetteValue;
            mods.fade = fade;
            mods.temperature = temperature;
            mods.hue = hue;
            mods.blurType = blurType;
            mods.blurValue = blurValue;
            mods.background = background;
            mods.zoom = zoom;
            mods.sequence = sequence;
            mods.secondEffect = secondEffect;
            mods.stickers = new ArrayList<>(stickers);
            return mods;
        } catch (CloneNotSupportedException e) {
            // This should not happen
            throw new RuntimeException("Cloning failed", e);
        }
    }

    /**
     * reset runs first so the fields start at their defaults; each value is read by position, so
     * the reads must follow writeToParcel's order exactly.
     */
    protected EffectMods(Parcel in) {
        reset();
        brightness=in.readFloat();
        contrast=in.readFloat();
        saturation=in.readFloat();
        exposure=in.readFloat();
        highlight=in.readFloat();
        shadow=in.readFloat();
        speedAdjust=in.readFloat();
        vignetteValue=in.readFloat();
        fade=in.readFloat();
        temperature=in.readFloat();
        hue=in.readFloat();
        blurType = BlurType.fromValue(in.readInt());
        blurValue=in.readFloat();
        zoom=in.readFloat();
        stickers = in.readArrayList(Sticker.class.getClassLoader());
        String str = in.readString();
        // An absent key leaves background and secondEffect null, as reset set them.
        if (str != null )
            background = Background.backgroundByRestoreKey(str);
        str = in.readString();
        if (str != null )
            secondEffect = StandardEffect.effectByRestoreKey(str);
    }

    /**
     * Only the sequence is compared, and a null argument gives false.
     */
    public boolean matches(EffectMods mods) {
        if (mods == null)
            return false;
        return (mods.sequence == sequence);
    }
}
