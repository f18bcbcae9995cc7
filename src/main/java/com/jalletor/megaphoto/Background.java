/*
 * Keeps a lazily built, shared list of every available background. backgrounds() walks a table of
 * spec strings of the form Name, Name(arg) or Name(arg)[tag], and creates each entry by reflection
 * through createBackgroundFromString. "newgroup" markers in that table record group start
 * positions for getRangeForGroup, and user image backgrounds from the photo database are added
 * after the table. Lookups scan the list in order. The base class's colour and drawing methods do
 * nothing.
 */
package com.jalletor.megaphoto;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Background extends StandardEffect {
    /**
     * Holds the list index where each group starts; slot 0 is 0, and each "newgroup" marker fills
     * the next slot.
     */
    private static int groupIndices[] = new int[100];

    /**
     * Built on the first call to backgrounds() and shared by all later lookups, additions and
     * removals.
     */
    private static List<Background> backgrounds;
    public int flags;
    static final String TAG = "background";

    public boolean userDefined() {
	return this instanceof UserImageBackground;
    }

    public int colorChangeCount() {
	return 0;
    }

    public void setColor(int idx, int value) {
    }

    public int getColorForIndex(int n) {
	return 0;
    }

    void setupWithArg(String arg) {
    }

    public void drawAtTime(float t) {
    }
    
    /**
     * Compares simple class names, so among the ten ColorBackground entries the first one in list
     * order is returned; null when nothing matches.
     */
    public static Background backgroundByClassName(String name) {
	Iterator itr = backgrounds().iterator();
	while (itr.hasNext()) {
	    Background b = (Background) itr.next();
	    String cn = b.getClass().getSimpleName();
	    if (cn.equals(name))
		return b;
	}
	return null;
    }
    
    /**
     * Compares against the full spec strings that backgrounds() stores as restoreKey; null when
     * nothing matches.
     */
    public static Background backgroundByRestoreKey(String key) {
	Iterator itr = backgrounds().iterator();
	while (itr.hasNext()) {
	    Background b = (Background) itr.next();
	    if (b.restoreKey.equals(key))
		return b;
	}
	return null;
    }
    /**
     * The background is added after the group ranges were recorded, so it falls into the last
     * range.
     */
    public static Background addUserDefinedBackground(String url) {
	Background b = new UserImageBackground(url);
	backgrounds().add(b);
	b.setup();
	return b;
    }

    public static List<Background> backgrounds() {
	if (backgrounds != null)
	    return backgrounds;
	backgrounds = new ArrayList<Background>();
	// The trailing null ends the loop below, so it must stay last.
	String bgnames[] = { 
	    "ColorBackground(0)[boring]",
	    "ColorBackground(1)[boring]",
	    "ColorBackground(2)[boring]",
	    "ColorBackground(3)[boring]",
	    "ColorBackground(4)[boring]",
	    "ColorBackground(5)[boring]",
	    "ColorBackground(6)[boring]",
	    "ColorBackground(7)[boring]",
	    "ColorBackground(8)[boring]",
	    "ColorBackground(9)[boring]",
	    "ColorChangeBackground[boring]",

	    "newgroup",
	    "GradientBackground(0)",
	    "GradientBackground(1)",
	    "GradientBackground(2)",
	    "GradientBackground(3)",
	    "GradientBackground(4)",
	    "GradientBackground(5)",
	    "GradientBackground(6)",
	    "GradientBackground(7)",
	    "GradientBackground(8)",
	    "GradientBackground(9)",
	    "GradientBackground(10)",
	    "GradientBackground(11)",
	    "GradientBackground(12)",
	    "GradientBackground(13)",
	    "GradientBackground(14)",
	    "GradientBackground(15)",
	    "GradientBackground(16)",
	    "GradientBackground(17)",
	    "GradientBackground(18)",
	    "GradientBackground(19)",
	    "GradientBackground(20)",

	    "newgroup",
	    "FileBackground(canstockphoto15405374.jpg,0)",
	    "FileBackground(canstockphoto15405374.jpg,1)",

	    "FileBackground(canstockphoto15720382.jpg,0)",
	    "FileBackground(canstockphoto15720382.jpg,1)",

	    "FileBackground(canstockphoto21540785.jpg,0)",
	    "FileBackground(canstockphoto21540785.jpg,1)",

	    "FileBackground(canstockphoto21540802.jpg,0)",
	    "FileBackground(canstockphoto21540802.jpg,1)",

	    "FileBackground(canstockphoto21597808.jpg,0)",
	    "FileBackground(canstockphoto21597808.jpg,1)",

	    "FileBackground(canstockphoto22001680.jpg,0)",
	    "FileBackground(canstockphoto22001680.jpg,1)",

	    "FileBackground(canstockphoto22028672.jpg,0)",
	    "FileBackground(canstockphoto22028672.jpg,1)",

	    "FileBackground(canstockphoto22286671.jpg,0)",
	    "FileBackground(canstockphoto22286671.jpg,1)",

	    "FileBackground(canstockphoto22310781.jpg,0)[boring]",
	    "FileBackground(canstockphoto22310781.jpg,1)[boring]",

	    "FileBackground(canstockphoto14581761.jpg,0)",
	    "FileBackground(canstockphoto14581761.jpg,1)",
	   
	    "FileBackground(canstockphoto22462072.jpg,0)",
	    "FileBackground(canstockphoto22462072.jpg,1)",

	    "FileBackground(canstockphoto23002298.jpg,0)",
	    "FileBackground(canstockphoto23002298.jpg,1)",

	    "FileBackground(canstockphoto2674038.jpg,0)",
	    "FileBackground(canstockphoto2834188.jpg,0)",
	    "FileBackground(canstockphoto2834188.jpg,1)",
	    "FileBackground(canstockphoto9916946.jpg,0)",

	    "newgroup",
	    "Background",	    
	    "SwapColorsBackground(0)",
	    "SwapColorsBackground(1)",

	    "BlurBackground(0)",
	    "BlurBackground(1)",

	    "EffectBackground(TunnelEffect)",
	    "EffectBackground(MultiWallEffect)",
	    "EffectBackground(KaleidoscopeEffect)",
	    "EffectBackground(MosaicZoomEffect)",
	    "EffectBackground(ShampooCommercialEffect)",
	    
	    "SpaceBackground",
	    "Space3DBackground",
	    "RainbowBackground",
	    "RainbowRadialBackground",


	    "newgroup",

	    null,
	};
	int i, bgi = 0;
	int grp = 1;
	groupIndices[0] = 0;
	for (i = 0; bgnames[i] != null; i++) {
	    if ("newgroup".equals(bgnames[i])) {
		// The group start is the current list size, not i, because markers and failed entries are
		// never added. If every entry builds, the first marker follows eleven entries and
		// groupIndices[1] becomes 11.
		groupIndices[grp] = backgrounds.size();
		grp++;
		continue;
	    }
	    Background b = createBackgroundFromString(bgnames[i]);
	    // A null result means the class could not be found or constructed, and the entry is
	    // skipped.
	    if (b != null) {
		backgrounds.add(b);
		// the full string identifies this background when restoring a state
		b.restoreKey = bgnames[i];
	    }
	}
	
	// get user-provided backgrounds from the database
	List<String> fil = PhotoPickerDB.theBackgroundPhotoDB().getFilenameList();
	Iterator itr = fil.iterator();
	while (itr.hasNext()) {
	    String s = (String) itr.next();
	    Background b = new UserImageBackground(s);
	    b.setup();
	    backgrounds.add(b);
	}
	return backgrounds;
    }
    
    public void remove() {
	removeBackground(this);
    }
    
    /**
     * The bracketed tag is cut off first, then the text inside parentheses becomes the argument.
     * For "GradientBackground(3)", pa is 18, arg is "3", and the class loaded is
     * com.jalletor.megaphoto.GradientBackground.
     */
    public static Background createBackgroundFromString(String str) {
	int co = str.indexOf("[");
	if (co != -1) {
	    int co2 = str.indexOf("]");
	    str.substring(co+1, co2 == -1 ? str.length() : co2);
	    str = str.substring(0, co);
	}
	int pa = str.indexOf("(");
	String arg = null;
	if (pa != -1) {
	    int pa2 = str.indexOf(")");
	    arg = str.substring(pa+1, pa2 == -1 ? str.length() : pa2);
	    str = str.substring(0, pa);
	}
	// An empty signature selects the no-argument constructor.
	Class constructorSignature[] = new Class[0];

	Background bg = null;
	try {
	    Class c = Class.forName("com.jalletor.megaphoto." + str);
	    Constructor ct = c.getDeclaredConstructor(constructorSignature);
	    bg = (Background) ct.newInstance((Object[]) null);
	} catch (Exception x) {
	    return null;
	}
	// When an argument is present, setupWithArg is called in place of setup.
	if (arg != null)
	    bg.setupWithArg(arg);
	else
	    bg.setup();
	bg.createShader();
	bg.flags = 0;
	return bg;
    }
    
    /**
     * This relies on the first table entry, ColorBackground(0), having been built.
     */
    public static Background blackBackground() {
	// black is first background
	return backgrounds().get(0);
    }
    /**
     * This reads the field directly, so backgrounds() must already have run.
     */
    public static Background whiteBackground() {
	// white is 2nd background
	return backgrounds.get(1);
    }

    /**
     * Returns {start, end} list indices for groups 0 to 4, where end is the next group's start.
     * There are only four markers, so slot 5 is set here to size+1 and closes group 4, which holds
     * the user backgrounds. Group 0 gives {0, 11} when all eleven entries are built.
     */
    public static int[] getRangeForGroup(int grp) {
	if (grp >= 5)
	    throw new IllegalArgumentException("Group must be less than 5");
	if (grp >= 5)
	    grp = 0;
	groupIndices[5] = backgrounds().size()+1;
	return new int [] { groupIndices[grp], groupIndices[grp+1] };
    }

    /**
     * Calls createShader on every background, including user image ones that only had setup run.
     */
    public static void loadBackgrounds() {
	Iterator itr = backgrounds().iterator();
	while (itr.hasNext()) {
	    Background bg = (Background) itr.next();
	    bg.createShader();
	}
    }
    /**
     * groupIndices is not updated, so the ranges of later groups no longer line up after a
     * removal.
     */
    public static void removeBackground(Background b) {
	backgrounds().remove(b);
    }
    
    public static final int EF_MIDDLEONLY = 1;
    public static final int EF_BORING = 2;

    /**
     * Holds the full spec string, tag included, for table backgrounds.
     */
    public String restoreKey;

    private float t_last = 0;
}
