/*
 * Holds one saved effect setup: an effect, its mods, a child index and a menu offset. The class
 * also keeps the app-wide favorites list, stored in shared preferences as a Base64 string of a
 * Parcel holding an int count followed by each entry's writeToParcel output. favorites() loads the
 * list once and caches it. addFavorite and removeFavorite change the list and then rewrite it
 * whole. The write order in writeToParcel must match the read order in the parcel constructor
 * exactly.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Favorite implements Parcelable {
    public StandardEffect effect;
    public EffectMods mods;
    public int child;
    private CGPoint menuOffset;

    public StandardEffect getEffect() {
        return effect;
    }

    public void setMenuOffset(CGPoint menuOffset) {
        this.menuOffset = menuOffset;
    }

    public CGPoint getMenuOffset() {
        return menuOffset;
    }

    public void setMods(EffectMods mods) {
        this.mods = mods;
    }

    public EffectMods getMods() {
        return mods;
    }

    public void setChild(int child) {
        this.child = child;
    }

    public int getChild() {
        return child;
    }

    public void setEffect(StandardEffect effect) {
        this.effect = effect;
    }

    /**
     * Starts with a zero offset, so pointToString always receives a point when this favorite is
     * written.
     */
    public Favorite() {
        menuOffset = new CGPoint(0, 0);
    }

    /**
     * Null until favorites() first runs; every later call returns this same list.
     */
    private static List<Favorite> favorites;

    public static List<Favorite> favorites() {
        if (favorites != null)
            return favorites;

        Context context = MainActivity.mainContext;
        SharedPreferences favoritesPrefs = context.getSharedPreferences("FavoritesPrefs", context.MODE_PRIVATE);
        String restore = favoritesPrefs.getString("favorites", null);
        // MainActivity.mainContext must already be set. Entries whose effect comes back null are
        // dropped. If reading throws, entries read before the failure stay in the list; a failure
        // before the list exists leaves the empty list created by the null check below.
        if (restore != null) {
            try {
                byte[] b = Base64.decode(restore, 0);
                Parcel p = Parcel.obtain();
                p.unmarshall(b, 0, b.length);
                p.setDataPosition(0);
                int count = p.readInt();
                favorites = new ArrayList<Favorite>();
                for (int i = 0; i < count; i++) {
                    Favorite f = new Favorite(p);
                    if (f.effect != null)
                        favorites.add(f);
                }
                p.recycle();
            } catch (Exception ex) {
                // unreadable saved favorites are ignored
            }
        }
        if (favorites == null)
            favorites = new ArrayList<Favorite>();
        return favorites;
    }

    /**
     * Returns the first saved entry the effect's matchesFavorite accepts, or null. It loads the
     * list first if needed.
     */
    public static Favorite findInFavoritesList(StandardEffect effect) {
        for (Favorite favorite : favorites()) {
            if (effect.matchesFavorite(favorite))
                return favorite;
        }
        return null;
    }

    /**
     * Locale.US keeps '.' as the decimal separator, so the ',' split in the parcel constructor
     * sees exactly two numbers. Example: (0.5, -1) becomes "{0.500000,-1.000000}".
     */
    private String pointToString(CGPoint point) {
        return String.format(Locale.US, "{%f,%f}", point.x, point.y);
    }

    public static void addFavorite(Favorite fav) {
        favorites().add(fav);
        saveFavorites();
    }

    public static void removeFavorite(Favorite fav) {
        // List.remove matches with equals, which Favorite does not override, so only this exact
        // instance is removed.
        favorites().remove(fav);
        saveFavorites();
    }

    private static void saveFavorites() {
        Context context = MainActivity.mainContext;
        SharedPreferences favoritesPrefs = context.getSharedPreferences("FavoritesPrefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = favoritesPrefs.edit();
        try {
            Parcel p = Parcel.obtain();
            List<Favorite> faves = favorites();
            // The count goes first so the loader knows how many entries to read.
            p.writeInt(faves.size());
            for (Favorite f : faves)
                f.writeToParcel(p, 0);
            editor.putString("favorites", Base64.encodeToString(p.marshall(), 0));
            editor.apply();
            p.recycle();
        } catch (Exception ex) {
            // saving failed; favorites stay in memory only
        }
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // An entry with no effect writes a null key; on load, favorites() discards any entry whose
        // effect is null.
        String key = effect != null ? effect.getRestoreKey() : null;
        parcel.writeString(key);
        parcel.writeParcelable(mods, i);
        parcel.writeInt(child);
        parcel.writeString(pointToString(menuOffset));
    }

    protected Favorite(Parcel in) {
        effect = StandardEffect.effectByRestoreKey(in.readString());
        mods = (EffectMods) in.readParcelable(EffectMods.class.getClassLoader());
        child = in.readInt();
        String offsetStr = in.readString();
        if (offsetStr != null) {
            // Strips the braces and splits on the comma, so "{0.500000,-1.000000}" yields 0.5 and
            // -1.0. A null string gives a zero offset.
            String junk[] = offsetStr.replaceAll("[{}]", "").split(",");
            float x = Float.parseFloat(junk[0].trim());
            float y = Float.parseFloat(junk[1].trim());
            menuOffset = new CGPoint(x, y);
        } else
            menuOffset = new CGPoint(0, 0);
    }
}
