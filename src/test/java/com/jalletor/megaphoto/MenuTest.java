/*
 * Exercises the effects menu on a fresh DeviceHost in each test. Start-up must show the free pages
 * of the 3x3 grid, a plain camera cell in the middle of the first page, and an upgrade view past
 * the last free page that can be dismissed. Opening an effect shows its toolbar, the menu button
 * returns to the menu, and Back there finishes the activity. A multi-effect lists its variants in
 * a strip whose taps switch the current variant. Favourites stop at eight, keep an adjusted
 * brightness, and are read back from their store. After each test every favourite is removed,
 * since they stay in a static list for the whole process.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The effects menu: start, entering and leaving effects, variants and favourites. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Loops over a copy of the list, so the removals made inside the loop cannot disturb the
     * iteration.
     */
    @After
    public void forgetFavorites() {
        // favourites live in a static list for the whole process; the next test starts without them
        for (Favorite f : new ArrayList<>(Favorite.favorites()))
            Favorite.removeFavorite(f);
    }

    @Test
    public void startShowsTheFreeGridAndTheUpgradeViewPastIt() {
        DeviceHost d = DeviceHost.start();
        MenuScene m = MenuScene.theMenuScene;
        assertSame(m, MainRenderer.scene);
        // the free build's two bonus sets unlock 4 more pages of 8 on the 3x3 grid
        assertEquals(20, m.freePageCount);
        // The pager must offer as many pages as the menu counts, here 20 free ones plus 5.
        assertEquals(25, m.pageCount);
        assertEquals(25, PhotoBoothView.theView.viewPager.getAdapter().getCount());
        // the first page: 8 free effects around the plain camera view, all on screen
        for (int i = 0; i < 9; i++) {
            // views holds nine cells per page, so indexes 0 to 8 are the first page and index 4 is
            // its centre.
            MenuScene.EffectView v = m.views.get(i);
            assertEquals(i == 4, v.plain);
            assertFalse(v.effect.isPro);
            // Each cell must fit across the view's width, with one pixel allowed for rounding.
            assertTrue(v.rect.origin.x >= 0 && v.rect.origin.x + v.rect.size.width <= PhotoBoothView.theView.frame.size.width + 1);
        }
        View upgrade = d.view("upgradeView");
        assertEquals(View.INVISIBLE, upgrade.getVisibility());

        // Page 20 is the first past the free ones; its first cell, at 20 * 9 = 180, holds a pro
        // effect, and reaching it shows the upgrade view.
        d.showPage(m.freePageCount);
        assertTrue(m.views.get(m.freePageCount * 9).effect.isPro);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        String text = ((TextView) d.view("upgradeText")).getText().toString();
        assertTrue(text, text.contains(StandardEffect.effectCountPro + " more effects"));
        assertTrue(d.click("dontUpgradeButton"));
        assertEquals(View.INVISIBLE, upgrade.getVisibility());
    }

    @Test
    public void openAnEffectAndGoBack() {
        DeviceHost d = DeviceHost.start();
        assertTrue(d.openEffect("MosaicEffect"));
        assertEquals("EffectScene MosaicEffect", d.describe());
        assertTrue(d.view("toolbar").isShown());
        assertTrue(d.click("menuButton"));
        // The pager is checked only after the menu is the scene again and has finished its
        // transition, polled up to the limit of 30.
        assertTrue(d.until(() -> MainRenderer.scene instanceof MenuScene && !MenuScene.theMenuScene.transitioning, 30));
        assertEquals(View.VISIBLE, PhotoBoothView.theView.viewPager.getVisibility());
        // Back on the menu leaves the app
        d.back();
        assertTrue(d.activity.isFinishing());
    }

    @Test
    public void pickAVariantOfAMultiEffect() {
        DeviceHost d = DeviceHost.start();
        assertTrue(d.openEffect("CloseUpEffect"));
        // Kept without realEffect, so the MultiEffect itself can be asked for its current variant.
        MultiEffect me = (MultiEffect) ((EffectScene) MainRenderer.scene).effect;
        PreviewMenu strip = EffectScene.multiMenu;
        // the free build lists CloseUp's first two variants
        assertFalse(strip.isHidden);
        assertEquals(2, strip.items.size());
        d.frames(10);
        // Tapping item 1 must make currentEffect the very object at index 1 of the variant list.
        d.tapItem(strip, 1);
        assertTrue(d.until(() -> me.currentEffect == me.effects.get(1), 30));
    }

    @Test
    public void favouritesStopAtEightInTheFreeBuild() throws Exception {
        DeviceHost d = DeviceHost.start();
        String[] names = { "HueShiftEffect", "MosaicEffect", "MotionBlurEffect", "DitherEffect", "TunnelEffect",
                "SingleColorEffect", "BlitSpinEffect", "WangChungEffect", "MultiWallEffect" };
        // Nine names against a cap of eight: each click leaves min(i + 1, 8) favourites, so the
        // ninth, at i == 8, keeps eight and puts the upgrade message in the timer label.
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], d.openEffect(names[i]));
            // The favourite button may sit in the collapsed bars, so they are expanded when it is
            // not shown.
            if (!d.view("favoriteButton").isShown())
                d.click("expandButton");
            d.frames(10);
            if (i == 1) {   // one favourite keeps its brightness
                assertTrue(d.click("adjustButton"));
                // Adjust button 0 and a tap at 90% across the slider give favourite 1 the
                // brightness above 0.7 that is checked after the reload.
                assertTrue(d.click(((AdjustView) d.view("adjustView")).getButtonByIndex(0)));
                d.tapOn(d.view("slider"), .9f, .5f);
            }
            assertTrue(d.click("favoriteButton"));
            assertEquals(Math.min(i + 1, 8), Favorite.favorites().size());
            if (i == 8)
                assertEquals(d.activity.getString(AppResources.string.need_to_upgrade), d.activity.timerLabel.getText().toString());
            d.click("menuButton");
            // The wait's result is not asserted, so only the checks inside the loop decide it.
            d.until(() -> MainRenderer.scene instanceof MenuScene && !MenuScene.theMenuScene.transitioning, 30);
        }
        // the favourites fill the menu's first page
        assertEquals(1, MenuScene.theMenuScene.favoritePageCount);
        // the next start reads them back from their store
        java.lang.reflect.Field list = Favorite.class.getDeclaredField("favorites");
        list.setAccessible(true);
        // Clearing the static field makes favorites() fill the list again, as a new start would;
        // all eight must come back with their settings.
        list.set(null, null);
        assertEquals(8, Favorite.favorites().size());
        assertTrue(Favorite.favorites().get(1).mods.getBrightness() > .7f);
    }
}
