/*
 * Holds whole-image adjustments: a fine rotation whose neutral value is 0.5, horizontal and
 * vertical flip signs, and a quarter-turn count. Every setter and changer except setSequence draws
 * a new random sequence stamp, and matches compares only that stamp, so the holder of an earlier
 * clone or parcel copy can tell whether anything has changed since. Parceling and clone carry all
 * five fields, including the stamp, so a copy matches its source until either one is modified.
 */
package com.jalletor.megaphoto;

import android.os.Parcel;
import android.os.Parcelable;

public class GlobalMods implements Parcelable, Cloneable {
    private float rotation;
    private int flipHorizontal;
    private int flipVertical;
    private int largeRotation;  // 0, 1, 2, or 3 for no rotation or 90, 180, 270 degrees
    private int sequence;  // random value used to distinguish updates
    
    public GlobalMods() {
        this.reset();
    }
    
    private void nextSequence() {
        // Math.random() is below 1, so the product stays below Integer.MAX_VALUE and the cast
        // yields 0 or more.
        this.sequence = (int) (Math.random() * Integer.MAX_VALUE);
    }
    
    /**
     * Name-based dispatch for the three toggling actions; an unrecognized name changes nothing and
     * returns false.
     */
    public boolean applyChanger(String selName) {
        switch (selName) {
            case "changeFlipHorizontal":
                this.changeFlipHorizontal();
                return true;
            case "changeFlipVertical":
                this.changeFlipVertical();
                return true;
            case "changeLargeRotation":
                this.changeLargeRotation();
                return true;
            default:
                return false;
        }
    }
    
    public void changeFlipHorizontal() {
        // Toggles between 1 and -1 when the value starts at one of them, as reset leaves it.
        this.flipHorizontal = -this.flipHorizontal;
        this.nextSequence();
    }
    
    public void changeFlipVertical() {
        this.flipVertical = -this.flipVertical;
        this.nextSequence();
    }
    
    public void changeLargeRotation() {
        // Cycles 0, 1, 2, 3 and back to 0.
        this.largeRotation = (this.largeRotation + 1) % 4;
        this.nextSequence();
    }
    
    public float getEffectValue(String code) {
        if (code == null) {
            // -1 is returned both for null and for any code other than getRotation.
            return -1;
        }
        
        switch (code) {
            case "getRotation":
                return this.rotation;
            default:
                return -1;
        }
    }
    
    public int getFlipHorizontal() {
        return this.flipHorizontal;
    }
    
    public int getFlipVertical() {
        return this.flipVertical;
    }
    
    public int getLargeRotation() {
        return this.largeRotation;
    }
    
    public float getRotation() {
        return this.rotation;
    }

    public int getSequence() {
        return this.sequence;
    }

    public boolean hasMods() {
        // A quarter-turn alone needs no color map but still counts as a modification.
        return this.needsColorMap() || this.largeRotation != 0;
    }
    
    public boolean matches(GlobalMods glob) {
        if (glob == null) {
            return false;
        }
        // Two separately created instances with identical settings still differ here unless their
        // random stamps happen to coincide.
        return (glob.sequence == this.sequence);
    }
    
    public boolean needsColorMap() {
        // Exact float comparison works for the neutral case because reset stores 0.5 exactly;
        // setting flipVertical to -1, for example, makes this true.
        return !(this.rotation == 0.5f && this.flipHorizontal == 1 && this.flipVertical == 1);
    }
    
    public void reset() {
        this.rotation = 0.5f;
        this.flipHorizontal = 1;
        this.flipVertical = 1;
        this.largeRotation = 0;
        this.sequence = (int) (Math.random() * Integer.MAX_VALUE);
    }
    
    public boolean setEffectValue(String code, float value) {
        if (code == null) {
            return false;
        }
        
        switch (code) {
            case "setRotation":
                this.rotation = value;
                this.nextSequence();
                return true;
            default:
                return false;
        }
    }
    
    public void setFlipHorizontal(int flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        this.nextSequence();
    }
    
    public void setFlipVertical(int flipVertical) {
        this.flipVertical = flipVertical;
        this.nextSequence();
    }
    
    public void setLargeRotation(int largeRotation) {
        this.largeRotation = largeRotation;
        this.nextSequence();
    }
    
    public void setRotation(float rotation) {
        this.rotation = rotation;
        this.nextSequence();
    }
    
    /**
     * Unlike the other setters this keeps the stamp exactly as given, so a caller can restore a
     * known stamp.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }


    // Methods for Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order, a float and then four ints, must match the reads in the Parcel
        // constructor.
        out.writeFloat(rotation);
        out.writeInt(flipHorizontal);
        out.writeInt(flipVertical);
        out.writeInt(largeRotation);
        out.writeInt(sequence);
    }
    
    public GlobalMods clone() {
        GlobalMods clone;
        try {
            // Get the shallow clone
            clone = (GlobalMods) super.clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so Object.clone does not throw here; the checked
            // exception is only rewrapped.
            throw new RuntimeException("Cloning failed", e);
        }
        
        // There are no object variables to clone
        
        // Copy the plain variables
        clone.rotation = this.rotation;
        clone.flipHorizontal = this.flipHorizontal;
        clone.flipVertical = this.flipVertical;
        clone.largeRotation = this.largeRotation;
        clone.sequence = this.sequence;
        
        return clone;
    }
    
    protected GlobalMods(Parcel in) {
        // Every field is then overwritten from the parcel, including the random stamp that reset
        // just drew.
        this.reset();
        this.rotation = in.readFloat();
        this.flipHorizontal = in.readInt();
        this.flipVertical = in.readInt();
        this.largeRotation = in.readInt();
        this.sequence = in.readInt();
    }
    
    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<GlobalMods> CREATOR = new Parcelable.Creator<GlobalMods>() {
        @Override
        public GlobalMods createFromParcel(Parcel in) {
            return new GlobalMods(in);
        }
        
        @Override
        public GlobalMods[] newArray(int size) {
            return new GlobalMods[size];
        }
    };
}
