/*
 * Runs the effect-picker menu scene: a paged grid of live effect previews drawn with OpenGL ES,
 * scrolled through an Android ViewPager whose pages are MenuScrollViewChild views delegating to
 * this scene. A static registry built once by createEffects instantiates every listed effect
 * class. The constructor lays those effects into nine-slot pages with a plain view in each centre
 * and appends favorite views after them. Each frame, draw calls resizeEffectGrid to recompute the
 * layout from the grid preference and scroll position, then renders each visible preview; pager
 * callbacks update scrollPage and scrollOffset, which shift every view's rect. A tap starts an
 * animated transition into EffectScene, transitionFromEffect runs it in reverse, and page count
 * changes rebuild the pager adapter on the UI thread.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MenuScene extends Scene implements ViewPager.OnPageChangeListener, MenuScrollViewDelegate {
    /**
     * Length of the menu-to-effect animation in units of the scene clock t; doTransition divides
     * elapsed time by it, so 0.1 elapsed gives a fraction of 0.35.
     */
    final float TRANSITION_DURATION = 0.2857143f;

    /**
     * Supplies one MenuScrollViewChild per page, each with the static theMenuScene as its
     * delegate; the previews themselves are drawn by the scene through GL viewports.
     */
    private class MenuPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return adapterPageCount;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pagenum) {
            MenuScrollViewChild child = new MenuScrollViewChild(
                    view.activity.getApplicationContext());
            child.delegate = theMenuScene;
            container.addView(child, 0);
            return child;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((MenuScrollViewChild) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public boolean isViewFromObject(View pageView, Object object) {
            // instantiateItem returns the page view itself, so identity is the match test.
            return pageView == object;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no page state across recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged, as setupFavorites triggers, destroy and
            // recreate every page instead of keeping existing ones.
            return POSITION_NONE;
        }
    }

    /**
     * Shared mods used by every non-favorite preview; favorite views use their own Favorite.mods
     * instead (see drawEffectView).
     */
    EffectMods menuEffectMods;
    boolean recording;

    /**
     * One slot in the menu: a grid effect, the plain centre of a nine-slot page, or a favorite
     * appended after the grid by setupFavorites. rect is the current on-screen rectangle including
     * scroll, and initialRect is the unscrolled layout position that scrolling offsets from.
     */
    class EffectView {
        boolean plain;
        StandardEffect effect;
        Favorite favorite;
        CGRect rect;
        CGRect initialRect;
        boolean hidden;

        EffectView() {
            rect = CGRect.Zero();
            initialRect = CGRect.Zero();
        }
    }

    /**
     * Horizontal offset of the whole grid, -frameWidth * (scrollPage + scrollOffset); e.g. width
     * 360 on page 2, a quarter scrolled, gives -810.
     */
    float scrollX;
    CGSize stableItemSize;
    /**
     * 9 in the 3x3 grid or 16 in the 4x4 grid, counting the plain centre slot; effectsPerPage
     * excludes it, giving 8 or 16.
     */
    int effectViewsPerPage;
    int pageCount;
    int effectsPerRow, effectsPerPage;
    int scrollPage;
    float scrollOffset;
    int freePageCount;
    int proPageCount;
    /**
     * Page count the pager adapter reports; it is set from pageCount inside runOnUiThread blocks,
     * hence volatile, and can lag pageCount until such a block runs.
     */
    volatile int adapterPageCount;
    boolean oldEffectsGrid;
    /**
     * Cached item height from the last layout; resizeEffectGrid skips relayout while it is
     * unchanged, so setting it to 0 forces a full layout on the next frame.
     */
    float effectHeight;
    /**
     * Pages of favorites shown before the first effect page.
     */
    int favoritePageCount;
    /**
     * The view animating during a transition, drawn last so it lies on top; null when there is
     * none.
     */
    EffectView selectedEffectView;
    EffectScene effectScene;
    boolean admobBannerShown, iadBannerShown;
    float adTimer;
    /**
     * transitionFrom is true when the current or last transition runs from an effect back to the
     * menu.
     */
    boolean transitioning, transitionFrom;
    /**
     * transitionStep is the morph progress, 0 at the grid position and 1 at the effect rect,
     * whichever direction runs.
     */
    float transitionStarted, transitionStep;

    ArrayList<EffectView> views;
    /**
     * Process-wide list filled once by createEffects and shared by every MenuScene instance.
     */
    static ArrayList<StandardEffect> effects;
    /**
     * The most recently constructed scene; pager pages created by the adapter take it as their
     * delegate.
     */
    static MenuScene theMenuScene;
    static int preloadCounter;
    static final int EFFECT_COUNT = 200;
    /**
     * 200 effects plus one plain centre view per eight effects gives 225 slots.
     */
    static final int EFFECT_VIEW_COUNT = (EFFECT_COUNT + EFFECT_COUNT / 8);
    /**
     * Rounds up to whole pages of nine: (225 + 8) / 9 = 25.
     */
    static final int PAGE_COUNT = (EFFECT_VIEW_COUNT + 8) / 9;
    /**
     * 72 pro effects; the first 128 entries of effectsList are free.
     */
    public static final int PRO_EFFECT_COUNT = EFFECT_COUNT - 128;
    static final int FREE_EFFECT_COUNT = EFFECT_COUNT - PRO_EFFECT_COUNT;

    /**
     * Extra free pages granted through addMoreFreeEffects, counted in 4x4 pages; setEffectsGrid
     * doubles it for the 3x3 grid.
     */
    int freeEffectsAdded;
    Shader clearShader;

    static final String TAG = "MenuScene";

    /**
     * Recomputes the global free, pro and sub-effect counters from the first 225 slots, marking
     * each grid effect pro when its nine-slot page index is at or past freePageCount. Slots with i
     * % 9 == 4 are the plain centre views and are skipped; favorite views appended after index 224
     * are never visited.
     */
    void countEffects() {
        StandardEffect.effectCountPro = StandardEffect.effectCountFree = 0;
        StandardEffect.subEffectCountPro = StandardEffect.subEffectCountFree = 0;
        StandardEffect.gameCountPro = 0;
        for (int i = 0; i != EFFECT_VIEW_COUNT; i++) {
            StandardEffect effect = views.get(i).effect;
            if (i % 9 == 4)
                continue;
            if (effect != null) {
                int page = i / 9;
                effect.isPro = (page >= freePageCount);
                if (effect.isPro)
                    StandardEffect.effectCountPro++;
                else
                    StandardEffect.effectCountFree++;
                // Lets the effect add its own sub-effect counts to the totals reset above.
                effect.countEffects();
                // Flag bit 4 is what the counter tallies as games; plain views carry it too, but
                // their slots were already skipped by index.
                if (effect.isPro && ((effect.flags & 4) != 0))
                    StandardEffect.gameCountPro++;
            }
        }
    }

    /**
     * Order matters: the index in this array decides free versus pro in createEffects (index 128
     * onward is pro) and the grid slot each effect takes.
     */
    static final Class effectsList[] = {
            HueShiftEffect.class,
            MosaicEffect.class,
            MotionBlurEffect.class,
            DitherEffect.class,
            PixelateEffect.class,
            TunnelEffect.class, // 6
            GlassTileEffect.class,
            FifteenEffect.class,
            DeformEffect.class,
            SingleColorEffect.class,
            BlitSpinEffect.class, // 11
            WangChungEffect.class,
            CloseUpEffect.class,
            MultiWallEffect.class,
            MonaLisaEffect.class,
            EmbossEffect.class, // 16
            PinchEffect.class,
            KaleidoscopeEffect.class,
            ThermalEffect.class,
            SwirlEffect.class,
            MirrorEffect.class, // 21
            StretchEffect.class,
            LightTunnelEffect.class,
            XrayEffect.class,
            ColorMapEffectXproGroup.class,
            ColorMapEffectXproYellowGroup.class,
            ColorMapEffectXproBlueGroup.class, // 27
            ColorMapEffectGrayGroup.class,
            ColorMapEffectRedGroup.class,
            ColorMapEffectWashedOutGroup.class,
            ColorMapEffectHardGroup.class,
            ColorMapEffectExtraGroup.class, // 32
            LibertyEffect.class,
            PopArtEffect.class,
            StrobeEffect.class,
            MosaicZoomEffect.class,
            ObamaEffect.class, // 37
            ZodEffect.class,
            SphereEffect.class,
            RippleEffect.class,
            TiledNoiseEffect.class,
            MountRushmoreEffect.class, // 42
            PixelateHorizontalEffect.class,
            PredatorEffect.class,
            HideEffect.class,
            SwapColorsEffect.class,
            NightVisionEffect.class, // 47
            EscherEffect.class,
            FlyingPanelsEffect.class,
            SpinningCubeEffect.class,
            QuantizeColorsEffect.class,
            MagnifyEffect.class, // 52
            CollageEffect.class,
            SlidingSlicesEffect.class,
            WavyEffect.class,
            PixelCensorEffect.class,
            SketchEffect.class, // 57
            FractalEffect.class,
            IllusionEffect.class,
            CrosshatchEffect.class,
            BlitFlipEffect.class,
            HalftoneEffect.class, // 62
            SaturateEffect.class,
            ColorSeparationEffect.class,
            ShampooCommercialEffect.class,
            RollingCirclesEffect.class,
            SparkleEffect.class, // 67
            CirclesEffect.class,
            BubblesEffect.class,
            PieSectionsEffect.class,
            StretchDimensionEffect.class,
            BinocularsEffect.class, // 72
            JugglerEffect.class,
            HorizontalMirrorEffect.class,
            TwistEffect.class,
            ColorMapEffectExtraExtra1Group.class,
            ColorMapEffectExtraExtra2Group.class,
            ColorMapEffectExtraExtra3Group.class,
            ColorMapEffectExtraExtra4Group.class,
            ColorMapEffectExtraExtra5Group.class,
            ColorMapEffectExtraExtra6Group.class,
            ColorMapEffectExtraExtra7Group.class,
            ColorMapEffectExtraExtra8Group.class,
            BejeweledEffect.class, // 84 games
            RubiksCubeEffect.class, // 85
            MazeEffect.class, // 86 games
            HueSelectEffect.class, // 87
            EngravingEffect.class, // 88
            ApproachingPanelsEffect.class, // 89
            ColorSketchEffect.class, // 90
            SnapshotsEffect.class, // 91
            RainEffect.class, // 92
            CubismEffect.class, // 93
            FundamentalModeEffect.class, // 94
            DilateEffect.class, // 95
            LitEmbossEffect.class,
            MotionDetectorEffect.class,
            DogEffect.class,
            BreakoutEffect.class, // game
            NoisePickEffect.class,
            PolarPixelateEffect.class,
            FruitNinjaEffect.class,
            ThresholdEffect.class,
            RotatingSwirlEffect.class,
            SphinxEffect.class,
            MovingDotsEffect.class,
            ErodeEffect.class,
            OuterSwirlEffect.class,
            SandinRainbowEffect.class,
            TVEffect.class,
            TapColorEffect.class,
            LumSelectEffect.class,
            GalleryEffect.class,
            ColumnEffect.class,
            SpaceInvadersEffect.class,
            RadialFifteenEffect.class,
            GlassesEffect.class,
            BabyEffect.class,
            TileMosaicEffect.class,
            HoleEffect.class,
            MaxValueEffect.class,
            DisplacedBlurEffect.class,
            ReflectiveModelEffect.class,
            PencilSketchEffect.class,
            FireworksEffect.class,
            CheEffect.class,
            TimeLapseEffect.class,
            SnakeEffect.class,
            PachinkoEffect.class,
            WavingFlagEffect.class,
            DollarBillEffect.class,
            MythbustersEffect.class,
            AmericanGothicEffect.class,
            UncleSamEffect.class,
            DucreuxEffect.class,
            ScreamEffect.class,
            ElizabethEffect.class,
            CarouselEffect.class,
            GrowShrinkEffect.class,
            RainbowBlurEffect.class,
            JigsawPuzzleEffect.class,
            FlixelEffect.class,
            BlackHoleEffect.class,
            ValueInvertEffect.class,
            ArtyPanelsEffect.class,
            TimeDecayEffect.class,
            EquipotentialEffect.class,
            StripsEffect.class,
            GearsEffect.class,
            ColorEdgeEffect.class,
            ToonEffect.class,
            TwangEffect.class,
            TicTacToeEffect.class,
            TetrisEffect.class,
            BobbleEffect.class,
            TerminatorEffect.class,
            TvGuyEffect.class,
            TonalMapEffect.class,
            MuscleManEffect.class,
            RainbowEffect.class,
            MarbleRollEffect.class,
            WrestlerEffect.class,
            RosieEffect.class,
            SubdivisionEffect.class,
            HundredDollarBillEffect.class,
            PacManEffect.class,
            ConvictEffect.class,
            PaintEffect.class,
            PaperSketchEffect.class,
            CharcoalEffect.class,
            OrbitEffect.class,
            VoronoiGlassEffect.class,
            VoronoiMosaicEffect.class,
            CircleWithBackgroundEffect.class,
            Two048Effect.class,
            ArtyPanels2Effect.class,
            GrowShrinkDisplacementEffect.class,
            GrowShrinkColorEffect.class,
            BeardEffect.class,
            Array3DEffect.class,
            Shuffle3DEffect.class,
            SimpleMindsEffect.class,
            TiledBorderEffect.class,
            TiledSwirlEffect.class,
            TiledSpiralEffect.class,
            TiledDotsEffect.class,
            TiledNoiseEffect.class,
            TiledMatrixEffect.class,
            TiledStrokesEffect.class,
            TiledDisplacementSquaresEffect.class,
            MovingSwirlEffect.class,
            FlappyBirdEffect.class,
            Wall3DEffect.class,
            BetterKaleidoscopeEffect.class,
            Tunnel2Effect.class,
            DocPentagramEffect.class,
            DocCircleEffect.class,
            MultiWall2Effect.class,
            MultiWall3Effect.class,
            FlyingPanels2Effect.class,
            ApproachingPanels2Effect.class,
            MaxBlurEffect.class,
            MinBlurEffect.class,
            ConcentrationEffect.class,
            DiagonalSplitEffect.class,
            CheckerboardEffect.class,
            CircleBlurEffect.class,
            LineBlurEffect.class,
            FlickerEffect.class,
            PlainColorMapEffect.class
    };

    /**
     * Builds the effect registry once; later calls return immediately. A class that declares a
     * public multiEffectList method is wrapped: a MultiEffect is created and set up with that
     * class as its argument. Classes that fail to instantiate are reported to Crashlytics and
     * skipped, which shifts later effects forward in the grid without changing their free or pro
     * status, since that comes from the array index.
     */
    static void createEffects() {
        if (effects != null)
            return;

        effects = new ArrayList<>();

        for (int i = 0; i != effectsList.length; i++) {
            Class effectClass = effectsList[i];
            Class argument = null;
            try {
                // getMethod throws NoSuchMethodException when the method is absent, so reaching
                // the next line means the class is a multi-effect group.
                effectClass.getMethod("multiEffectList");
                argument = effectClass;
                effectClass = MultiEffect.class;
            } catch (Exception e) {
                // not a multi-effect class
            }

            StandardEffect effect;
            try {
                effect = (StandardEffect) effectClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                continue;
            }
            // Set before setup so the effect's setup code can see whether it is loading as pro.
            StandardEffect.loadingProEffects = i >= FREE_EFFECT_COUNT;
            effects.add(effect);
            effect.createShader();
            if (argument != null)
                effect.setupWithArg(argument);
            else
                effect.setup();
            // Pro effects register through addEffect and addEmbeddable only when pro access is
            // allowed.
            if (StandardEffect.allowProEffects() || !StandardEffect.loadingProEffects) {
                effect.addEffect();
                effect.addEmbeddable();
            }
            // Flags come from the listed class, not from the MultiEffect wrapper.
            if (argument != null)
                effectClass = argument;
            effect.setFlags(effectClass);
        }
    }

    /**
     * Forwards a new GL surface to every effect; createEffects must already have run, or effects
     * is null.
     */
    static void surfaceCreated() {
        for (StandardEffect e : effects)
            e.surfaceCreated();
    }

    /**
     * Builds the 225 grid slots and fills them from the static registry. It then sets up the grid,
     * favorites, effect scene and pager in an order where each step uses fields set earlier:
     * setEffectsGrid sets effectViewsPerPage for setupFavorites, and effectScene must exist before
     * connectViews.
     */
    MenuScene(PhotoBoothView v) {
        // A later scene unregisters the recording observers of the one it replaces.
        if (theMenuScene != null)
            theMenuScene.removeRecordingObservers();
        // New pager pages take this scene as their delegate from here on.
        theMenuScene = this;
        oldEffectsGrid = true;
        view = v;
        views = new ArrayList<>();
        int i = 0;
        int cnt = 0;
        for (cnt = 0; cnt != EFFECT_VIEW_COUNT; cnt++)
            views.add(new EffectView());

        // populate with effects
        cnt = 0;
        for (StandardEffect e : effects) {
            // Stops at 200 effects so the slot list cannot overflow its 225 entries.
            if (i >= EFFECT_COUNT)
                break;
            // After the effect at slot 3 is placed, cnt becomes 4 and the check below fills slot
            // 4, so each page holds effects in slots 0-3 and 5-8.
            views.get(cnt++).effect = e;
            i++;

            // the center slot of each page of nine gets a plain view
            if (cnt % 9 == 4) {
                StandardEffect effect = new StandardEffect();
                effect.createShader();
                effect.setup();
                // Plain views carry flag bit 4; countEffects skips their slots by index, so they
                // add nothing to the counters.
                effect.flags = 4;
                views.get(cnt).plain = true;
                views.get(cnt).effect = effect;
                cnt++;

                effect.useRetina = true;
            }
        }

        setEffectsGrid();
        // The pager starts with the count before favorites; setupFavorites below posts a
        // correction if favorite pages appear.
        adapterPageCount = pageCount;

        setupFavorites();

        effectScene = new EffectScene();
        effectScene.createUIInView(v);

        clearShader = Shader.plainColorShader();

        countEffects();
        menuEffectMods = new EffectMods();

        connectViews();

        // The observers are kept in fields so the next MenuScene can unregister them through
        // removeRecordingObservers.
        VideoWriter.recordingWillStart.addObserver(willStartObserver = new Observer() {
            public void update(Observable observable, Object data) {
                recordingWillStart();
            }
        });
        VideoWriter.recordingDidStop.addObserver(didStopObserver = new Observer() {
            public void update(Observable observable, Object data) {
                recordingDidStop();
            }
        });
    }

    /** observers registered for video recording notifications */
    private Observer willStartObserver, didStopObserver;

    /** unregister this scene's and its effect scene's video recording observers */
    private void removeRecordingObservers() {
        // Called on the previous scene from the constructor; it also asks its EffectScene to drop
        // its own observers.
        VideoWriter.recordingWillStart.deleteObserver(willStartObserver);
        VideoWriter.recordingDidStop.deleteObserver(didStopObserver);
        effectScene.removeRecordingObservers();
    }

    /**
     * Unlocks free pages up to newFreeEffects, which is a total, not a delta, and returns whether
     * anything changed; a value at or below the current total is ignored. For each new unit, nine
     * pro effects in slot order are marked free, and then countEffects recomputes every grid
     * effect's status from its page. When the call is not user initiated, the pager jumps to the
     * last free page.
     */
    boolean addMoreFreeEffects(int newFreeEffects, boolean userInitiated) {
        if (newFreeEffects <= freeEffectsAdded)
            return false;
        int oldfreeEffectsAdded = freeEffectsAdded;
        freeEffectsAdded = newFreeEffects;
        setEffectsGrid();

        // e.g. going from 0 to 1 marks up to 9 pro effects free.
        int newe = (newFreeEffects - oldfreeEffectsAdded) * 9;
        for (int i = 0; i != EFFECT_VIEW_COUNT && newe > 0; i++) {
            StandardEffect effect = views.get(i).effect;
            if (effect != null && effect.isPro) {
                effect.isPro = false;
                newe--;
            }
        }

        if (!userInitiated)
            view.viewPager.setCurrentItem(freePageCount - 1);

        countEffects();
        return true;
    }

    @Override
    void advanceTime(float realt, long nano) {
        super.advanceTime(realt, nano);
        StandardEffect.advanceTimes(realt, nano);
        int vcount = views.size();
        for (int i = 0; i != vcount; i++)
            if (views.get(i).effect != null)
                views.get(i).effect.advanceTime(realt, nano);
    }

    /**
     * Installs a fresh adapter and page listener and, when favorites exist, opens on the first
     * effect page past them, syncing scrollPage to the pager. It then lets the effect scene
     * connect its own views.
     */
    public void connectViews() {
        ViewPager v = view.viewPager;
        v.setAdapter(new MenuPagerAdapter());
        view.pageIndicator.setViewPager(view.viewPager);
        view.pageIndicator.setOnPageChangeListener(this);
        if (favoritePageCount > 0)
            v.setCurrentItem(favoritePageCount);
        scrollPage = v.getCurrentItem();
        scrollOffset = 0;

        view.cameraSwapButton.setVisibility(View.INVISIBLE);
        effectScene.connectViews();
    }

    /**
     * Advances the current transition one frame: f is the elapsed fraction clamped to 1, and
     * transitionStep is f when entering an effect or 1 - f when leaving. The selected view's rect
     * is interpolated between its scrolled grid position and the target rect. On the last frame
     * the scene either switches to effectScene or restores the pager.
     */
    void doTransition() {
        CGRect orig;
        CGRect fin;

        float f = (t - transitionStarted) / TRANSITION_DURATION;
        if (f > 1)
            f = 1;

        transitionStep = transitionFrom ? 1 - f : f;

        orig = selectedEffectView.initialRect.copy();
        // initialRect is unscrolled, so adding scrollX starts the animation where the tile is on
        // screen now.
        orig.origin.x += scrollX;

        CGRect ir = effectScene.centeredEffectRectWithCorrectAspect(true);
        // While a picture or video is being taken, the preview grows to the whole view instead of
        // the aspect-correct centred rect.
        fin = (SourceHandler.theHandler().mainSource.takingPictureOrVideo) ?
                CGRect.Make(0, 0, view.getWidth(), view.getHeight()) : ir;
        selectedEffectView.rect = CGRect.interpCGRect(orig, fin, transitionStep);

        StandardEffect e = selectedEffectView.effect;
        e.size = selectedEffectView.rect.size;
        e.stableSize = stableItemSize;

        if (f == 1)
            if (transitionFrom) {
                // Captured before the state resets, because the block runs later on the UI thread.
                final int page = scrollPage;
                selectedEffectView = null;
                transitioning = false;
                scaleFactorChanged = true;
                view.activity.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        view.viewPager.setCurrentItem(page, false);
                        view.viewPager.setVisibility(View.VISIBLE);
                        // Pages below freePageCount + favoritePageCount are favorite or free
                        // pages; the activity is told which kind is showing.
                        view.activity.onFreePage(page < freePageCount + favoritePageCount);
                    }
                }));
            } else {
                switchScenes(effectScene);
                view.activity.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        effectScene.transitionDone();
                    }
                }));
            }
    }

    @Override
    void draw() {
        SourceHandler.theHandler().needInterFrames = true;
        resizeEffectGrid();
        view.effectRect = view.effectRectForTouches = view.getBounds();
        if (transitioning)
            doTransition();

        int i;
        int vcount = views.size();
        EffectView sel = selectedEffectView;

        // draw all the effect views
        boolean didPreload = false;
        for (i = 0; i != vcount; i++) {
            EffectView v = views.get(i);

            if (v == sel || v.effect == null)
                continue;
            if (sel != null && CGRect.ContainsRect(sel.rect, v.rect))
                continue;
            boolean preload = v.effect.needsPreload();
            // only one effect needing a preload per frame
            if (preload && didPreload)
                break;
            // A view whose effect needs preloading only counts once it actually draws; after one
            // such view, reaching a second ends the loop, and the remaining views wait for a later
            // frame.
            if (drawEffectView(v)) {
                if (preload)
                    didPreload = true;
            }
        }

        // draw selected one on top
        if (sel != null)
            drawEffectView(sel);

        if (sel == null && !transitioning && !didPreload)
            preloadSomething();
    }

    void preloadSomething() {
    }

    /**
     * Draws one slot into its own viewport and returns true once the effect has been processed. It
     * returns false for missing rect or effect, zero width, views outside the frame, disabled
     * effects and hidden views.
     */
    boolean drawEffectView(EffectView v) {
        CGRect rect = v.rect;
        StandardEffect effect = v.effect;

        if (rect == null || rect.size == null || effect == null)
            return false;

        // tell it to use main source by default
        effect.sourceTextureUnit = 0;

        CGSize rsize = rect.size;
        if (rsize.width == 0)
            return false;

        if (transitioning && v != selectedEffectView) {
            CGRect fin;
            // shrink the other views during the transition
            fin = CGRect.Inset(rect, rsize.width * transitionStep / 2, rsize.height
                    * transitionStep / 2);
            // The inset of width*step/2 per side combined with interpolation by the same step
            // leaves a width of w(1 - step²): at step 0.5 a 100-point tile draws 75 points wide,
            // and at 1 it vanishes.
            rect = CGRect.interpCGRect(rect, fin, transitionStep);
        }

        // Tiles scrolled out of the frame are skipped before any GL work.
        if (!CGRect.IntersectsRect(rect, view.frame))
            return false;

        if (effect.disabled() || v.hidden)
            return false;

        view.setFlippedViewportGL(rect);

        if (transitioning) {
            // fill the viewport with a black rectangle first
            clearShader.useProgram(false);
            int aPosition = clearShader.attributeWithName("position");
            int aColor = clearShader.attributeWithName("color");
            GLES20.glUniformMatrix4fv(clearShader.uniformWithName("matrix"), 1, false,
                    Mat4f.Identity, 0);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // GL_ALWAYS lets the black quad cover the viewport whatever depth was written before;
            // the function is put back to GL_LESS afterwards.
            GLES20.glDepthFunc(GLES20.GL_ALWAYS);
            GLES20.glEnableVertexAttribArray(aPosition);
            // Four vertices of three floats span the clip square as a triangle strip.
            StandardEffect.loadVertexFloatAttribBuffer(aPosition, 3, 4, new float[] {-1, -1, 1, -1, 1, 1, 1, -1,
                    1, 1, 1, 1});
            // With the colour array disabled, the constant value set next supplies black for every
            // vertex.
            GLES20.glDisableVertexAttribArray(aColor);
            GLES20.glVertexAttrib3f(aColor, 0, 0, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDepthFunc(GLES20.GL_LESS);
        }

        StandardEffect realEffect;
        Favorite f = v.favorite;
        if (f != null)
            realEffect = effect.effectForFavorite(f);
        else
            realEffect = effect.realEffect();
        // e.g. scene width 720 over view width 360 gives 2.
        realEffect.scaleFactor = sceneSize.width / view.getWidth();
        if (v.rect == null)
            return false;
        // The size comes from v.rect, not the shrunk rect, so shrinking changes only the viewport;
        // scaleSize converts to scene units, and dividing by scaleFactor brings the width back to
        // view units.
        rsize = scaleSize(v.rect.size);
        realEffect.size = rsize;
        realEffect.size = CGSize.Make(realEffect.size.width / realEffect.scaleFactor,
                realEffect.size.height / realEffect.scaleFactor);
        realEffect.fullSize = view.frame.size;
        realEffect.stableSize = stableItemSize;
        realEffect.stableScaleFactor = 1;
        realEffect.effectMods = (f != null) ? f.mods : menuEffectMods;

        realEffect.scene = this;
        try {
            // Exceptions from processing are logged, and the view still counts as drawn, so its
            // label is still drawn.
            realEffect.process(new StandardEffect.ProcessOptions().withEmbed().withBackground()
                    .withBlur().withAdjustments());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Labels stay off the frame while a picture or video is being taken.
        if (!SourceHandler.theHandler().mainSource.takingPictureOrVideo)
            realEffect.drawLabel();
        return true;
    }

    /**
     * Clears the cache of every slot's effect except the selected view's.
     */
    void flushCache() {
        int i;
        int vcount = views.size();
        EffectView sel = selectedEffectView;

        for (i = 0; i != vcount; i++) {
            EffectView v = views.get(i);
            if (v == sel || v.effect == null)
                continue;
            v.effect.flushCache();
        }
    }

    /**
     * Converts a size from view units to scene units on each axis; e.g. 120 by 120 with scene
     * 720x1280 and view 360x640 gives 240 by 240. If the computation throws, the inputs are logged
     * to Crashlytics and the size is returned unscaled.
     */
    CGSize scaleSize(CGSize size) {
        try {
            return CGSize.Make(size.width * sceneSize.width / view.getWidth(), size.height
                    * sceneSize.height / view.getHeight());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("scalesize " + size + " " + sceneSize + " " + view);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return size;
    }

    /**
     * Runs every frame from draw, holding the scene's lock, which it shares with pagerDidScroll so
     * a layout and a scroll update never interleave. It refreshes the grid settings and rebuilds
     * the pager if the page count changed. It lays out all slots again only when the item height
     * differs from the cached effectHeight.
     */
    void resizeEffectGrid() {
        CGSize size;
        EffectView v;
        StandardEffect e;
        int vcount, p;
        synchronized (this) {
            int oldPageCount = pageCount;
            setEffectsGrid();

            if (pageCount != oldPageCount) {
                // Clamps so the current page still exists after the count shrinks, e.g. when
                // switching to the 4x4 grid, which has fewer pages.
                if (scrollPage >= pageCount)
                    scrollPage = pageCount - 1;
                if (scrollPage < 0)
                    scrollPage = 0;
                effectHeight = 0;
                final int finalPageCount = pageCount;
                final ViewPager vp = view.viewPager;
                final int oldScrollPage = scrollPage;
                // Adapter changes happen on the UI thread; the lambda uses captured copies because
                // the fields may change again before it runs.
                view.activity.runOnUiThread(() -> {
                    int scrollPage = Math.min(oldScrollPage, finalPageCount - 1);
                    adapterPageCount = finalPageCount;
                    vp.setAdapter(new MenuPagerAdapter());
                    view.pageIndicator.setViewPager(vp);
                    view.pageIndicator.setOnPageChangeListener(MenuScene.this);
                    if (scrollPage > 0)
                        vp.setCurrentItem(scrollPage, false);
                });
            }

            scrollX = -view.frame.size.width * (scrollPage + scrollOffset);
            CGRect rect = view.frame.copy();
            // The stable size divides the whole frame into the grid, truncated to whole points,
            // before the indicator strip is removed.
            stableItemSize = CGSize.Make((int) (rect.size.width / effectsPerRow),
                    (int) (rect.size.height / effectsPerRow));

            // The page indicator's height in points is taken out of the grid area; when it reads 0
            // or less, 20 points are assumed, and then 5 more are added as a margin.
            float goff = view.pageIndicator.getHeight() / view.contentScaleFactor;
            if (goff <= 0)
                goff = 20;
            float is = 5;
            goff += is;
            rect.size.height -= goff;
            // Shifting the origin by the same amount leaves the reserved strip at the low-y edge,
            // since y grows upward in these coordinates.
            rect.origin.y += goff;

            CGSize fsize = rect.size;
            CGRect fin;
            // eh is the item width and evh the item height, each truncated to whole points; e.g. a
            // 360x590 area in the 3x3 grid gives 120 by 196.
            int eh = (int) (fsize.width / effectsPerRow);
            int evh = (int) (fsize.height / effectsPerRow);

            // only lay out again when the item height changed
            if (effectHeight == evh)
                return;

            effectHeight = evh;

            vcount = views.size();
            p = 0;
            int k = 0;
            boolean effectPass = false;
            // Grid views come first in the list and favorites after them, so the first favorite
            // switches to the favorite pass and restarts the counter p.
            for (k = 0; k != vcount; k++) {
                v = views.get(k);
                if (v.effect == null)
                    continue;
                if (v.favorite != null && !effectPass) {
                    effectPass = true;
                    p = 0;
                }
                int x, y, page;
                if (effectPass) {
                    // favorites go on the pages before the first effect page
                    page = -1 - ((effectsPerPage == 16) ? p / effectsPerPage : p / 9);
                    // The 3x3 layout fills columns from the top down (y 2 is the top row), while
                    // the 4x4 layout fills rows left to right starting at the top.
                    x = (effectsPerPage == 16) ? p % 4 : (p % 9) / 3;
                    y = (effectsPerPage == 16) ? 3 - (p / 4) % 4 : 2 - p % 3;
                    p++;
                } else {
                    if (effectsPerPage == 16) {
                        if (v.plain) {
                            // The 4x4 grid has no centre slot, so plain views get a zero-size rect
                            // off screen, which drawEffectView rejects, and p does not advance.
                            v.rect = CGRect.Make(-100, -100, 0, 0);
                            continue;
                        }
                        page = p / effectsPerPage;
                        x = p % 4;
                        y = 3 - (p / 4) % 4;
                        p++;
                    } else {
                        // In the 3x3 grid the slot index fixes the position, so slot 4 of each
                        // page is the centre, at x 1, y 1.
                        page = k / 9;
                        x = (k % 9) / 3;
                        y = 2 - k % 3;
                    }
                }
                // Insetting by 1 point on each side leaves a 2-point gap between neighbouring
                // tiles.
                fin = CGRect.Inset(
                        CGRect.Make(
                                rect.origin.x + rect.size.width * (favoritePageCount + page) + x
                                        * eh, rect.origin.y + y * evh, eh, evh), 1, 1);
                // Grid effects take their pro status from their page; favorites keep theirs.
                if (!effectPass)
                    v.effect.isPro = (page >= freePageCount);
                v.rect = fin;
            }

            // Pushes the new sizes into each effect in scene units and records the unscrolled rect
            // before applying the current scroll.
            for (int i = 0; i != vcount; i++) {
                v = views.get(i);
                e = v.effect;
                if (e == null)
                    continue;
                size = v.rect.size;
                size = scaleSize(size);

                e.size = size;
                e.fullSize = view.frame.size;
                e.stableSize = stableItemSize;
                e.stableScaleFactor = view.contentScaleFactor;
                e.scaleFactor = sceneSize.width / e.fullSize.width;
                v.initialRect = v.rect.copy();
                v.rect.origin.x += scrollX;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a transition runs, pager scroll events are ignored so the animated rects are not
        // reset.
        if (transitioning)
            return;
        this.scrollPage = position;
        scrollOffset = positionOffset;
        pagerDidScroll();
    }

    @Override
    public void onPageSelected(int position) {
        if (transitioning)
            return;
        scrollPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void scrollViewDidScroll(MenuScrollView v) {
    }

    @Override
    public void setupForCurrentScene() {
        view.setHidden(view.scrollView, true);
        view.setHidden(view.toolbar, true);
        view.setHidden(view.cameraSwapButton, true);
        view.setHidden(view.directionsView, true);
    }

    /**
     * Only a finger lift counts as a tap. Raw screen pixels become points with y measured from the
     * bottom, e.g. raw (100, 300) at scale 2 in a 640-point frame gives (50, 490). Every event is
     * consumed.
     */
    @Override
    public boolean scrollViewGotTouch(MotionEvent e) {
        float ex = e.getRawX();
        float ey = e.getRawY();
        if (e.getAction() == MotionEvent.ACTION_UP)
            tapAtPoint(CGPoint.Make(ex / view.contentScaleFactor, view.frame.size.height - ey
                    / view.contentScaleFactor), 1);
        return true;
    }

    @Override
    void tapAtPoint(CGPoint point, int taps) {
        if (transitioning)
            return;

        if (SourceHandler.theHandler().mainSource.takingPictureOrVideo) {
            // While capturing, the point is mapped from the effect scene's centred rect to
            // full-view coordinates: with r at (0, 80) sized 360x480 in a 360x640 view, (180, 200)
            // maps to (180, 160).
            CGRect r = effectScene.centeredEffectRectWithCorrectAspect(false);
            point = CGPoint.Make((point.x - r.origin.x) * (float) view.getWidth() / r.size.width,
                    (point.y - r.origin.y) * (float) view.getHeight() / r.size.height);
        }

        int i;
        int vcount = views.size();

        for (i = 0; i != vcount; i++) {
            EffectView v = views.get(i);
            CGRect rect = v.rect;
            if (v.effect == null)
                continue;
            if (CGRect.ContainsPoint(rect, point)) {
                if (!v.effect.disabled()) {
                    transitionToEffectView(v);
                    break;
                }
            }
        }
    }

    /**
     * Positions and hides the effect's controls. While recording it stops there and leaves the
     * toolbar and page indicator as they are; otherwise it shows the page indicator and hides the
     * toolbar.
     */
    void hideToolbarForTransitionToEffect(StandardEffect e) {
        if (recording) {
            if (e != null) {
                e.positionUIInRect(view.frame, true);
                e.setUIHidden(true);
            }
            return;
        }
        if (e != null) {
            e.positionUIInRect(view.frame, true);
            e.setUIHidden(true);
        }
        view.pageIndicator.setVisibility(View.VISIBLE);
        view.toolbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the animation into v's effect; without pro access, a pro effect cannot be opened
     * while recording. It sets the transition state, hides the pager, loads the effect and any
     * favorite into effectScene, and shows the effect's controls and the toolbar; doTransition
     * completes the switch.
     */
    void transitionToEffectView(EffectView v) {
        StandardEffect e = v.effect;
        if (!StandardEffect.allowProEffects() && v.effect.isPro && recording)
            return;

        if (e == null)
            return;

        transitioning = true;
        adTimer = 0;
        transitionStarted = t;
        transitionFrom = false;
        selectedEffectView = v;
        view.viewPager.setVisibility(View.INVISIBLE);
        effectScene.updateExpandButtonRotation();
        effectScene.loadEffect(v.effect, this, v.favorite);
        v.effect.positionUIInRect(view.getBounds(), false);
        v.effect.setUIHidden(false);
        scaleFactorChanged = true;
        view.toolbar.setVisibility(View.VISIBLE);
        view.pageIndicator.setVisibility(View.INVISIBLE);
        view.activity.enteringEffect();

        new StringBuilder().append("chose ").append(v.effect.getClass().getName());
        setCameraSwapButtonVisiblity(true);
        effectScene.expandOrContract(false);

        // The contracted tutorial timer starts only when that help has not been turned off, there
        // are no favorites and nothing is recording.
        if (!effectScene.dontShowContractedHelp && Favorite.favorites().isEmpty()
                && !SourceHandler.theHandler().recording)
            effectScene.helpView.setTimerForContractedTutorial();
    }

    /**
     * Starts the animation back to the menu from effect e. It restores every view's scrolled rect,
     * picks e's view to animate if none is selected, and clears the second effect of other views
     * when e has a pre-effect. Favorites are then rebuilt from Favorite.favorites(), and if the
     * page count changes, the pager is rebuilt on the UI thread.
     */
    void transitionFromEffect(StandardEffect e) {
        StandardEffect e2;
        FirebaseCrashlytics.getInstance().log("menu");
        // Brings scrollX up to date before the loop below adds it to each initialRect.
        pagerDidScroll();
        int vcount = views.size();
        int mp = (e.preEffect != null) ? 1 : 0;
        for (int i = 0; i != vcount; i++) {
            EffectView v = views.get(i);
            if (v.effect != null) {
                v.rect = v.initialRect.copy();
                v.rect.origin.x += scrollX;
                e2 = v.effect;
                if (e2 == e && selectedEffectView == null) {
                    selectedEffectView = v;
                } else if (mp != 0 && e2.preEffect != null) {
                    e2.setSecondEffect(null);
                }
            }
        }

        setupFavorites();
        int oldPageCount = pageCount;
        setEffectsGrid();

        if (pageCount != oldPageCount) {
            int p = pageCount;
            effectHeight = 0;
            // Clamps into the new range, e.g. page 14 with 13 pages becomes 12.
            scrollPage = Math.max(0, Math.min(scrollPage, p - 1));
            final int fpc = pageCount;
            final int scrollPage = this.scrollPage;
            final ViewPager vp = view.viewPager;
            view.activity.runOnUiThread(() -> {
                adapterPageCount = fpc;
                vp.setAdapter(new MenuPagerAdapter());
                view.pageIndicator.setViewPager(vp);
                // Inside a lambda, this is the enclosing MenuScene.
                view.pageIndicator.setOnPageChangeListener(this);
                if (scrollPage > 0)
                    vp.setCurrentItem(scrollPage, false);
            });
        }

        // transitionStarted is measured against t, the same scene clock doTransition reads.
        transitioning = true;
        transitionStarted = t;
        transitionFrom = true;

        view.cameraSwapButton.setVisibility(View.INVISIBLE);
        hideToolbarForTransitionToEffect(e);
        StandardEffect.resetZoom();
        SourceHandler.theHandler().suppressUI = false;
    }

    /**
     * Recomputes scrollX from scrollPage and scrollOffset and moves every view from its unscrolled
     * initialRect by that amount, holding the lock shared with resizeEffectGrid. It also tells the
     * activity whether a favorite or free page is showing and records the pager's pixel scroll.
     */
    public void pagerDidScroll() {
        ViewPager scrollView = view.viewPager;
        view.activity.onFreePage(scrollPage < freePageCount + favoritePageCount);
        synchronized (this) {
            scrollX = -view.frame.size.width * (scrollPage + scrollOffset);
            int vcount = views.size();
            for (int i = 0; i != vcount; i++) {
                EffectView v = views.get(i);
                v.rect = v.initialRect.copy();
                v.rect.origin.x += scrollX;
            }
            lastScrollOffset = scrollView.getScrollX();
        }
    }

    void setupFavorites() {
        // Removes favorite views from the tail; grid views have no favorite, so removal stops at
        // the last grid slot.
        while (views.size() > 0 && views.get(views.size() - 1).favorite != null)
            views.remove(views.size() - 1);
        int oldFavoritePageCount = favoritePageCount;
        // For example, 10 favorites with 9 per page need 2 pages.
        favoritePageCount = (int) Math.ceil(Favorite.favorites().size() / (float) effectViewsPerPage);
        for (Favorite f : Favorite.favorites()) {
            EffectView v = new EffectView();
            v.favorite = f;
            v.effect = f.effect;
            views.add(v);
        }
        effectHeight = 0;
        // Favorite pages come first, so adding them shifts every effect page; scrollPage moves by
        // the difference to keep the same page showing, e.g. going from 0 to 2 favorite pages
        // turns page 3 into page 5.
        if (favoritePageCount != oldFavoritePageCount) {
            setEffectsGrid();
            scrollPage += (favoritePageCount - oldFavoritePageCount);
            // The adapter count and notification go through the UI thread, where getItemPosition
            // makes the pager rebuild its pages.
            view.activity.runOnUiThread(() -> {
                adapterPageCount = pageCount;
                if (view.viewPager.getAdapter() != null)
                    view.viewPager.getAdapter().notifyDataSetChanged();
            });
        }
    }

    void recordingWillStart() {
        view.setHidden(view.cameraSwapButton, true);
        recording = true;
    }

    void recordingDidStop() {
        recording = false;
        settingsViewDismissed();
        // The toolbar is reset only when this scene is the one shown and it is not part-way into
        // an effect.
        if (this == MainRenderer.scene && (!transitioning || transitionFrom))
            hideToolbarForTransitionToEffect(null);
        setScaleFactor();
    }

    void settingsViewDismissed() {
        setCameraSwapButtonVisiblity(false);
    }

    /**
     * Derives grid geometry and page counts from the "newEffectsGrid" preference (3x3 when false
     * or unset, 4x4 when true) and from freeEffectsAdded. With no pages added, the 3x3 grid gives
     * 16 free pages (128 / 8) and 9 pro (72 / 8), and the 4x4 grid gives 8 free and 5 pro (72 / 16
     * rounded up). Each added unit moves two 3x3 pages or one 4x4 page from pro to free, and
     * favorite pages are added on top.
     */
    void setEffectsGrid() {
        Context context = view.activity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        oldEffectsGrid = !prefs.getBoolean("newEffectsGrid", false);

        int gridSize = (oldEffectsGrid) ? 3 : 4;
        int f = freeEffectsAdded;
        if (oldEffectsGrid)
            f *= 2;
        effectsPerRow = gridSize;
        effectViewsPerPage = effectsPerRow * effectsPerRow;
        effectsPerPage = (oldEffectsGrid) ? 8 : 16;
        freePageCount = f + (int) Math.ceil(FREE_EFFECT_COUNT / (float) effectsPerPage);
        proPageCount = (int) Math.ceil(PRO_EFFECT_COUNT / (float) effectsPerPage) - f;
        pageCount = freePageCount + proPageCount + favoritePageCount;
    }

    void setCameraSwapButtonVisiblity(boolean hideForUI) {
        // The button is hidden when this scene is showing and hideForUI is false, while recording,
        // or when the source cannot swap cameras.
        view.setHidden(view.cameraSwapButton, (this == MainRenderer.scene && !hideForUI)
                || recording || !SourceHandler.theHandler().mainSource.canSwapCameras());
    }

    /**
     * Overwritten with the pager's pixel scroll position by pagerDidScroll.
     */
    int lastScrollOffset = -123;

}
