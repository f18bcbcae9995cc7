/*
 * Keeps one static registry of sticker types and defines the base sticker that the registry holds.
 * stickerClasses() fills the registry once, on first call, by passing spec strings of the form
 * "Name(arg)[flag,flag]" to createStickerClassFromString, which builds the named class in this
 * package by reflection and applies the flags. It then appends one UserImageStickerClass per file
 * name from the sticker photo database. While building, it records where each group of entries
 * begins, and getRangeForGroup turns those starts into index ranges. loadAttribsForPosition builds
 * a placement transform into one static matrix shared by all instances and uploads it to the
 * shader.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Base sticker type; its icon and drawing methods have empty bodies here, and the static members
 * manage the list that holds every instance.
 */
public class StickerClass {
    /**
     * Fetched once in the constructor and returned by getShader, which loadAttribsForPosition
     * uses.
     */
    private final Shader shader;

    public StickerClass() {
        this.shader = Shader.getSimpleTextureShader();
    }

    /**
     * Called by createStickerClassFromString when the spec has no parenthesised part; the flag
     * setters run after it.
     */
    public void setup() {
        this.defaultWidth = 0.5f;
    }

    /**
     * Called instead of setup when the spec has a "(...)" part, receiving the text between the
     * parentheses, e.g. "heart_rgb.jpg,.2". The base body is empty, so a base instance built from
     * such a spec keeps defaultWidth at its field default of 0.
     */
    public void setupWithArg(String arg) {}

    /**
     * Attribute locations, looked up again on every loadAttribsForPosition call.
     */
    public int attrib_position;
    public int attrib_tcoord;

    /**
     * One matrix for all instances: each loadAttribsForPosition call overwrites it, so its
     * contents reflect only the latest call.
     */
    private final static float[] stickerMatrix = new float[16];

    /**
     * Activates the shader, looks up and enables the position attribute, then builds scale times
     * rotation-plus-translation and uploads the product as the "matrix" uniform. The
     * texture-coordinate location is stored but not enabled here.
     */
    public void loadAttribsForPosition(CGPoint pos, float rotation, CGSize scale) {
        Shader shader = this.getShader();
        shader.useProgram(false);
        this.attrib_position = shader.attributeWithName("position");
        this.attrib_tcoord = shader.attributeWithNameQuiet("tcoord");
        StandardEffect.pfEnableVertexAttribArray(this.attrib_position);
        float al2 = SourceHandler.theHandler().mainSource.yFlip;
        // The y scale is the source's yFlip times the width-to-height ratio of scale; for example,
        // yFlip 1 with a 200 by 100 size gives 2. A zero height would divide by zero.
        float al = al2*scale.width/scale.height;
        // Keeps x, scales y by al and zeroes the z row, which flattens z.
        float[] scaleMatrix = {
                1, 0, 0, 0,
                0, al, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 1
        };
        // Rotation about z by rotation radians, with pos.x and pos.y in elements 12 and 13.
        // Uploaded with transpose false, OpenGL reads the array column-major, so those elements
        // form the translation column.
        float[] rotMatrix = {
            (float)Math.cos(rotation), (float)Math.sin(rotation), 0, 0,
            -(float)Math.sin(rotation), (float)Math.cos(rotation), 0, 0,
            0, 0, 0, 0,
            pos.x, pos.y, 0, 1
        };
        Mat4f.MultiplyMat4f(scaleMatrix, rotMatrix, stickerMatrix());
        GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, stickerMatrix(), 0);
        // The quiet lookup tests whether the shader declares textureBaseMatrix; only then are both
        // texture matrices set to identity.
        if (shader.uniformWithNameQuiet("textureBaseMatrix") >= 0) {
            GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
            GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
        }
    }

    public int getColorChangeCount() {
        return 0;
    }

    public float getDefaultWidth() {
        return defaultWidth;
    }

    /**
     * Set to 0.5 by the base setup, or through setDefaultWidth.
     */
    public float defaultWidth;
    public float getAspectRatio() {
        return 1;
    }
    public boolean isBlackBackground() {
        return blackBackground;
    }

    private boolean blackBackground;
    /**
     * For built-ins, the exact spec string they were made from, which stickerClassByRestoreKey
     * matches against.
     */
    protected String restoreKey;

    public boolean isFixedAspectRatio() {
        return fixedAspectRatio;
    }

    /**
     * Always true; there is no setter.
     */
    private final boolean fixedAspectRatio = true;
    public boolean isGrowShrink() {
        return growShrink;
    }

    private boolean growShrink;

    public void initSticker(Sticker sticker) {}

    // start index of each sticker group
    private static final int groupIndices[] = new int[10];
    /**
     * Returns {start, end} for a group, read from groupIndices, which stickerClasses() fills with
     * the start of each group. Any grp of 8 or more is treated as 0, so 9 gives {0, 10} for the
     * built-in list as written.
     */
    public static int[] getRangeForGroup(int grp) {
        if (grp >= 8)
            grp = 0;
        int list[] = new int[2];
        // Calling stickerClasses() here makes sure groupIndices is filled before it is read. Slot
        // 8 is refreshed on each call as the list size plus one, so group 7's range grows as user
        // stickers are added.
        groupIndices[8] = stickerClasses().size()+1;
        list[0] = groupIndices[grp];
        list[1] = groupIndices[grp+1];
        // non-pro: limit the effects group to 70 entries
        if (grp == 5 && !isPro()) {
            // isPro() returns false, so this cap always applies. Group 5 starts at 75 with the
            // built-in list as written, so its range ends at most at 145.
            if (list[1] > list[0]+70)
                list[1] = list[0]+70;
        }
        return list;
    }

    public void drawIconInView(PhotoBoothView view, CGSize parentSize, float scale) {
    }

    public Shader getShader() {
        return shader;
    }

    public void drawStickerAt(CGPoint pos, float rotation, PhotoBoothView view) {
    }

    public void drawSticker(Sticker sticker, StandardEffect stickerTexture) {
    }

    /**
     * The shared registry, null until stickerClasses() first builds it.
     */
    private static List<StickerClass> stickerClasses;

    private boolean fadedEdges;
    /**
     * Stays 0 unless the spec carries the flipX flag, in which case it is set to -1.
     */
    private int flipX;

    public boolean isFadedEdges() {
        return fadedEdges;
    }

    public int getFlipX() {
        return flipX;
    }

    public String getRestoreKey() {
        return restoreKey;
    }

    /**
     * Removes this instance from the shared list. groupIndices slots 0 to 7 are fixed when the
     * list is first built and are not shifted afterwards.
     */
    public void remove() {
        removeStickerClass(this);
    }

    /**
     * Exact class comparison, so only direct UserImageStickerClass instances count, not
     * subclasses.
     */
    public boolean userDefined() {
        boolean sys = (this.getClass() == UserImageStickerClass.class);
        return sys;
    }

    private boolean suppressBlending;
    public boolean shouldSuppressBlending() {
        return suppressBlending;
    }

    public static void removeStickerClass(StickerClass sc) {
        // Relies on the list's remove, which drops only the first entry equal to sc.
        stickerClasses().remove(sc);
    }

    /**
     * Linear search returning the first entry whose restore key equals key, or null. key must not
     * be null because key.equals is called; entries with a null restore key never match.
     */
    public static StickerClass stickerClassByRestoreKey(String key) {
        List<StickerClass> classes = stickerClasses();
        for (StickerClass sc : classes) {
            if (key.equals(sc.getRestoreKey()))
                return sc;
        }
        return null;
    }



    /**
     * Appends to the end of the list, after the last group start, so the new entry falls into
     * group 7's range.
     */
    public static StickerClass addUserDefinedStickerClass(String str) {
        StickerClass sc = new UserImageStickerClass(str);
        stickerClasses().add(sc);
        return sc;
    }

    /**
     * Parses a spec of the form "Name(arg)[flag,...]". For example,
     * "FileStickerClass(arrow_right.png)[growshrink,blackbackground]" sets both flags, leaves
     * "FileStickerClass(arrow_right.png)", then takes "arrow_right.png" as the argument and
     * "FileStickerClass" as the class name.
     */
    public static StickerClass createStickerClassFromString(String str) {
        boolean grow = false;
        int flipX = 0;
        boolean blackBg = false;
        boolean faded = false;
        boolean noBlend = false;

        // The bracket part is cut off first so that the closing ')' becomes the last character for
        // the parenthesis step below.
        int idx1 = str.indexOf('[');
        if (idx1 != -1) {
            // Takes everything between '[' and the final character, so the string is expected to
            // end with ']'.
            @SuppressWarnings("RedundantStringOperation")
            String arg1 = str.substring(idx1+1, str.length()-1);
            str = str.substring(0, idx1);
            String[] args = arg1.split(",");
            for (String s : args) {
                // Matching is case-sensitive after trimming; unrecognised flags are ignored.
                switch (s.trim()) {
                    case "growshrink":
                        grow = true;
                        break;
                    case "flipX":
                        flipX = 1;
                        break;
                    case "blackbackground":
                        blackBg = true;
                        break;
                    case "fadededges":
                        faded = true;
                        break;
                    case "noblend":
                        noBlend = true;
                        break;
                }
            }
        }

        // Takes everything between '(' and the last character as the argument. A comma inside it,
        // as in "blonde_wig1_rgb.jpg,.9", is kept whole because only the bracket part is split.
        int idx = str.indexOf('(');
        String file = null;
        if (idx != -1) {
            @SuppressWarnings("RedundantStringOperation")
            String s = str.substring(idx+1, str.length()-1);
            file = s;
            str = str.substring(0, idx);
        }

        StickerClass sc;
        try {
            // Loads the named class in this package and calls its no-argument constructor. The
            // cast also requires it to be a StickerClass.
            Class<?> cls = Class.forName("com.jalletor.megaphoto."+str);

            // Creating constructor reference
            @SuppressWarnings("JavaReflectionMemberAccess")
            Constructor<?> constructor = cls.getDeclaredConstructor();

            // Creating instance of the class
            sc = (StickerClass)constructor.newInstance();
        }
        catch(Exception e) {
            // Any failure, such as an unknown name, no no-argument constructor or a failed cast,
            // produces a plain base StickerClass instead of an exception.
            sc = new StickerClass();
            e.printStackTrace();
        }

        // Exactly one of the two setup methods runs, chosen by whether an argument was present.
        if (file != null)
            sc.setupWithArg(file);
        else
            sc.setup();

        // The flags are applied after setup, so they overwrite whatever setup set for these four
        // fields.
        sc.setGrowShrink(grow);
        sc.setBlackBackground(blackBg);
        sc.setFadedEdges(faded);
        sc.setSuppressBlending(noBlend);
        // A parsed flipX becomes -1 on the sticker; without the flag the field keeps its default
        // of 0.
        if (flipX != 0) {
            sc.setFlipX(-1);
        }
        return sc;
    }

    public void setSuppressBlending(boolean b) {
        suppressBlending = b;
    }

    /**
     * Builds the registry on the first call and returns the same list on later calls. Built-ins
     * come first, grouped by "newgroup" markers, and user stickers follow after the last group
     * start.
     */
    public static List<StickerClass> stickerClasses() {
        if (stickerClasses != null)
            return stickerClasses;
        stickerClasses = new ArrayList<>();

        // Group 0 always starts at index 0; grpix then points at the slot for the next group
        // start.
        int grpix = 0;
        groupIndices[grpix] = 0;
        grpix++;

        // Spec strings parsed in order, ending with a null sentinel. Identical file names with
        // different flags, such as cat_ear with and without [flipX], are separate entries with
        // distinct restore keys.
        String[] builtins = new String[]{
                "FileStickerClass(blonde_wig1_rgb.jpg,.9)", "FileStickerClass(blonde_wig2_rgb.jpg,.9)", "FileStickerClass(hair1_rgb.jpg,.9)",
                "FileStickerClass(hair2_rgb.jpg,.9)", "FileStickerClass(hair3_rgb.jpg,.9)", "FileStickerClass(hair4_rgb.jpg,.9)",
                "FileStickerClass(hair5_rgb.jpg,.9)", "FileStickerClass(hair6_rgb.jpg,.9)", "FileStickerClass(rainbow_wig_rgb.jpg,.9)",
                "FileStickerClass(red_wig_rgb.jpg,.9)",
                "newgroup",
                "FileStickerClass(beard1.png)", "FileStickerClass(beard2.png)", "FileStickerClass(beard3.png)",
                "FileStickerClass(beard4.png)", "FileStickerClass(beard5.png)", "FileStickerClass(beard6.png)",
                "FileStickerClass(beard7.png)",
                "FileStickerClass(moustache1_rgb.jpg)", "FileStickerClass(moustache2_rgb.jpg)", "FileStickerClass(moustache3_rgb.jpg)",
                "FileStickerClass(moustache4_rgb.jpg)", "FileStickerClass(moustache5_rgb.jpg)", "FileStickerClass(moustache6_rgb.jpg)",
                "FileStickerClass(moustache7_rgb.jpg)", "FileStickerClass(moustache8_rgb.jpg)",
                "newgroup",
                "FileStickerClass(baby_teeth_rgb.jpg,.33)", "FileStickerClass(dog_nose_rgb.jpg,.2)",
                "FileStickerClass(missing_teeth_rgb.jpg,.33)", "FileStickerClass(smile1_rgb.jpg,.33)",
                "FileStickerClass(smile2_rgb.jpg,.33)", "FileStickerClass(smile3_rgb.jpg,.33)",
                "FileStickerClass(snout_rgb.jpg,.2)", "FileStickerClass(bucktooth_rgb.jpg,.33)", "FileStickerClass(cat_ear_rgb.jpg,.2)",
                "FileStickerClass(cat_ear_rgb.jpg,.2)[flipX]",  "FileStickerClass(cat_eye_rgb.jpg,.15)", "FileStickerClass(cat_eye_rgb.jpg,.15)[flipX]",
                "FileStickerClass(cat_mouth_rgb.jpg,.35)", "FileStickerClass(ear_rgb.jpg,.2)", "FileStickerClass(ear_rgb.jpg,.2)[flipX]",
                "FileStickerClass(gold_tooth_rgb.jpg,.33)",
                "newgroup",
                "FileStickerClass(frame1.png,.55)", "FileStickerClass(frame2.png,.55)", "FileStickerClass(frame3.png,.55)",
                "FileStickerClass(frame4.png,.55)", "FileStickerClass(frame5.png,.55)", "FileStickerClass(frame6.png,.55)",
                "FileStickerClass(frame7.png,.55)", "FileStickerClass(frame8.png,.55)", "FileStickerClass(mask_rgb.jpg,.55)",
                "newgroup",
                "FileStickerClass(baby_hat_rgb.jpg,.75)", "FileStickerClass(beret1_rgb.jpg,.75)", "FileStickerClass(beret2_rgb.jpg,.75)",
                "FileStickerClass(top_hat_rgb.jpg,.75)", "FileStickerClass(top_hat2_rgb.jpg,.75)", "FileStickerClass(viking_hat_rgb.jpg,.75)",
                "FileStickerClass(winter_hat_rgb.jpg,.75)", "FileStickerClass(wizard_hat_rgb.jpg,.75)", "FileStickerClass(wizard_hat2_rgb.jpg,.75)",
                "FileStickerClass(party_hat_rgb.jpg,.75)", "FileStickerClass(pirate_hat_rgb.jpg,.75)", "FileStickerClass(purple_hat_rgb.jpg,.75)",
                "FileStickerClass(red_hat_rgb.jpg,.75)", "FileStickerClass(santa_hat_rgb.jpg,.75)", "FileStickerClass(bowler_hat_rgb.jpg,.75)",
                "FileStickerClass(captains_hat_rgb.jpg,.75)", "FileStickerClass(chef_hat_rgb.jpg,.75)", "FileStickerClass(chefs_hat2_rgb.jpg,.75)",
                "FileStickerClass(cowboy_hat2_rgb.jpg,.75)", "FileStickerClass(jester_hat_rgb.jpg,.75)", "FileStickerClass(sombrero_rgb.jpg,.75)",
                "FileStickerClass(crown_rgb.jpg,.75)", "FileStickerClass(crown1_rgb.jpg,.75)", "FileStickerClass(crown3_rgb.jpg,.75)",
                "FileStickerClass(crown4_rgb.jpg,.75)",
                "newgroup",
                "SourceStickerClass", "SourceStickerClass[fadededges]", "SourceStickerClass(1)[fadededges]", "OverlayStickerClass(0)",
                "OverlayStickerClass(0)[fadededges]", "OverlayStickerClass(1)", "OverlayStickerClass(1)[fadededges]",
                "EffectStickerClass(DitherEffect)", "EffectStickerClass(TunnelEffect)", "EffectStickerClass(HueShiftEffect)[noblend]",
                "EffectStickerClass(PixelateEffect)", "EffectStickerClass(GlassTileEffect)", "EffectStickerClass(SingleColorEffect)",
                "EffectStickerClass(MultiWallEffect)", "EffectStickerClass(EmbossEffect)", "EffectStickerClass(CloseUpEffect)",
                "EffectStickerClass(KaleidoscopeEffect)", "EffectStickerClass(SwirlEffect)", "EffectStickerClass(StretchEffect)",
                "EffectStickerClass(XrayEffect)", "EffectStickerClass(PinchEffect)", "EffectStickerClass(ThermalEffect)",
                "EffectStickerClass(MirrorEffect)", "EffectStickerClass(LightTunnelEffect)", "EffectStickerClass(ColorMapEffectXproYellowGroup)",
                "EffectStickerClass(ColorMapEffectGrayGroup)", "EffectStickerClass(ColorMapEffectWashedOutGroup)", "EffectStickerClass(ColorMapEffectExtraGroup)",
                "EffectStickerClass(ColorMapEffectXproBlueGroup)", "EffectStickerClass(ColorMapEffectRedGroup)", "EffectStickerClass(ColorMapEffectHardGroup)",
                "EffectStickerClass(PopArtEffect)", "EffectStickerClass(ZodEffect)", "EffectStickerClass(RippleEffect)",
                "EffectStickerClass(StrobeEffect)", "EffectStickerClass(ObamaEffect)", "EffectStickerClass(SphereEffect)",
                "EffectStickerClass(PixelateHorizontalEffect)", "EffectStickerClass(NightVisionEffect)", "EffectStickerClass(FlyingPanelsEffect)",
                "EffectStickerClass(MountRushmoreEffect)", "EffectStickerClass(PredatorEffect)", "EffectStickerClass(SwapColorsEffect)",
                "EffectStickerClass(EscherEffect)", "EffectStickerClass(QuantizeColorsEffect)", "EffectStickerClass(CollageEffect)",
                "EffectStickerClass(WavyEffect)", "EffectStickerClass(SketchEffect)", "EffectStickerClass(SpinningCubeEffect)",
                "EffectStickerClass(MagnifyEffect)", "EffectStickerClass(SlidingSlicesEffect)", "EffectStickerClass(PixelCensorEffect)",
                "EffectStickerClass(IllusionEffect)[noblend]", "EffectStickerClass(SaturateEffect)", "EffectStickerClass(ShampooCommercialEffect)",
                "EffectStickerClass(FractalEffect)", "EffectStickerClass(CrosshatchEffect)", "EffectStickerClass(ColorSeparationEffect)",
                "EffectStickerClass(SparkleEffect)", "EffectStickerClass(BubblesEffect)", "EffectStickerClass(StretchDimensionEffect)",
                "EffectStickerClass(JugglerEffect)", "EffectStickerClass(RollingCirclesEffect)", "EffectStickerClass(CirclesEffect)",
                "EffectStickerClass(PieSectionsEffect)", "EffectStickerClass(BinocularsEffect)", "EffectStickerClass(ColorMapEffectExtraExtra1Group)",
                "EffectStickerClass(ColorMapEffectExtraExtra3Group)", "EffectStickerClass(ColorMapEffectExtraExtra6Group)", "EffectStickerClass(ColorMapEffectExtraExtra8Group)",
                "EffectStickerClass(ColorMapEffectExtraExtra2Group)", "EffectStickerClass(ColorMapEffectExtraExtra5Group)", "EffectStickerClass(ColorMapEffectExtraExtra7Group)",
                "EffectStickerClass(HueSelectEffect)",
                "EffectStickerClass(ColorSketchEffect)[noblend]", "EffectStickerClass(CubismEffect)[noblend]",
                "EffectStickerClass(DilateEffect)",
                "EffectStickerClass(RainEffect)", "EffectStickerClass(FundamentalModeEffect)", "EffectStickerClass(LitEmbossEffect)",
                "EffectStickerClass(PolarPixelateEffect)",
                "EffectStickerClass(ThresholdEffect)", "EffectStickerClass(ErodeEffect)", "EffectStickerClass(RotatingSwirlEffect)",
                "EffectStickerClass(SandinRainbowEffect)", "EffectStickerClass(GalleryEffect)", "EffectStickerClass(OuterSwirlEffect)",
                "EffectStickerClass(TVEffect)", "EffectStickerClass(LumSelectEffect)", "EffectStickerClass(MaxValueEffect)",
                "EffectStickerClass(PachinkoEffect)", "EffectStickerClass(PencilSketchEffect)", "EffectStickerClass(WavingFlagEffect)",
                "EffectStickerClass(MythbustersEffect)", "EffectStickerClass(BlackHoleEffect)", "EffectStickerClass(ArtyPanelsEffect)",
                "EffectStickerClass(EquipotentialEffect)", "EffectStickerClass(ValueInvertEffect)", "EffectStickerClass(GearsEffect)",
                "EffectStickerClass(ColorEdgeEffect)", "EffectStickerClass(TwangEffect)", "EffectStickerClass(StripsEffect)",
                "EffectStickerClass(ToonEffect)", "EffectStickerClass(TerminatorEffect)", "EffectStickerClass(TonalMapEffect)",
                "EffectStickerClass(RainbowEffect)", "EffectStickerClass(BobbleEffect)", "EffectStickerClass(MarbleRollEffect)",
                "EffectStickerClass(SubdivisionEffect)",
                "EffectStickerClass(PaperSketchEffect)", "EffectStickerClass(CharcoalEffect)", "EffectStickerClass(VoronoiGlassEffect)",
                "EffectStickerClass(ArtyPanels2Effect)", "EffectStickerClass(VoronoiMosaicEffect)", "EffectStickerClass(Array3DEffect)",
                "EffectStickerClass(SimpleMindsEffect)", "EffectStickerClass(TiledSwirlEffect)", "EffectStickerClass(TiledDotsEffect)",
                "EffectStickerClass(Shuffle3DEffect)", "EffectStickerClass(TiledBorderEffect)", "EffectStickerClass(TiledSpiralEffect)",
                "EffectStickerClass(TiledMatrixEffect)", "EffectStickerClass(TiledDisplacementSquaresEffect)","EffectStickerClass(BetterKaleidoscopeEffect)",
                "EffectStickerClass(TiledNoiseEffect)", "EffectStickerClass(MovingSwirlEffect)", "EffectStickerClass(Wall3DEffect)",
                "newgroup",
                "FileStickerClass(heart_rgb.jpg,.2)", "FileStickerClass(heart_rgb.jpg,.2)[growshrink]", "FileStickerClass(star_rgb.jpg,.2)",
                "FileStickerClass(star_rgb.jpg,.2)[growshrink]", "FileStickerClass(animated_star_image_0151.gif,.2)", "FileStickerClass(bow_tie_rgb.jpg)",
                "FileStickerClass(cowboy_scarf_rgb.jpg)",
                "FileStickerClass(sniper.png,.4)", "FileStickerClass(arrow_right.png)[blackbackground]", "FileStickerClass(arrow_right.png)[growshrink,blackbackground]",
                "SolidColorStickerClass",
                "FileStickerClass(watermark.png,.2)",
                "newgroup",
                null
        };
        int i;
        // Stops at the null sentinel rather than at the array length.
        for (i = 0; builtins[i] != null; i++) {
            String s = builtins[i];
            // A marker adds no entry and records the current list size as the start of the next
            // group. The seven markers fill groupIndices slots 1 to 7; for example, the first
            // marker records 10.
            if ("newgroup".equals(s)) {
                groupIndices[grpix]  = stickerClasses.size();
                grpix++;
                continue;
            }
            StickerClass sc = createStickerClassFromString(s);
            stickerClasses.add(sc);
            // The spec string becomes the restore key, so stickerClassByRestoreKey(s) later finds
            // this entry.
            sc.setRestoreKey(s);
        }

        // load custom stickers
        List<String> userStickers = PhotoPickerDB.theStickerPhotoDB().getFilenameList();
        // One UserImageStickerClass per stored file name. This loop sets no restore key on them.
        for (String username1 : userStickers) {
            StickerClass sc = new UserImageStickerClass(username1);
            stickerClasses.add(sc);
        }
        return stickerClasses;
    }

    /**
     * Always false, so getRangeForGroup always caps group 5.
     */
    private static boolean isPro() {
        return false;
    }

    public void setDefaultWidth(float dw) {
        this.defaultWidth = dw;
    }

    public void setGrowShrink(boolean b) {
        growShrink = b;
    }

    public void setBlackBackground(boolean b) {
        blackBackground = b;
    }

    public void setFadedEdges(boolean b) {
        fadedEdges = b;
    }

    public void setFlipX(int f) {
        flipX = f;
    }


    public void setRestoreKey(String s) {
        restoreKey = s;
    }

    /**
     * Returns the shared array itself, so callers see whatever the latest loadAttribsForPosition
     * call wrote.
     */
    public static float[] stickerMatrix() {
        return stickerMatrix;
    }
}
