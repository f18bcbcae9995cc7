package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The effect scene's tool bars: aspect, adjustments, vignette, tilt-shift, layers, frames, backgrounds, stickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the colour picker reads its colours from its wheel's pixels
public class EffectToolsTest {

    /** the app on the effect, with its tool bars expanded */
    static DeviceHost inEffect(String name) {
        DeviceHost d = DeviceHost.start();
        assertTrue(d.openEffect(name));
        assertTrue(d.click("expandButton"));
        d.frames(10);
        return d;
    }

    static EffectScene scene() {
        return (EffectScene) MainRenderer.scene;
    }

    @Test
    public void chooseTheAspectRatio() {
        DeviceHost d = inEffect("MosaicEffect");
        CGRect before = scene().centeredEffectRectWithCorrectAspect(false);
        assertTrue(d.click("aspectButton"));
        // fill and fit are for still images, so with the camera they are greyed out
        assertFalse(d.clickText("Fit in View"));
        assertTrue(d.clickText("1:1"));
        assertEquals("2", d.prefs().getString("aspectRatio", null));
        d.frames(2);
        CGRect r = scene().centeredEffectRectWithCorrectAspect(false);
        assertEquals(r.size.width, r.size.height, 1);
        assertNotEquals(before.size.height, r.size.height, 1);
    }

    @Test
    public void adjustBrightnessAndFlip() {
        DeviceHost d = inEffect("MosaicEffect");
        assertTrue(d.click("adjustButton"));
        ViewGroup bar = (ViewGroup) d.view("adjustView");
        assertTrue(bar.isShown());
        // Mosaic has no fade, zoom or speed: brightness comes first
        assertTrue(d.click(((AdjustView) bar).getButtonByIndex(0)));
        View slider = d.view("slider");
        assertTrue(slider.isShown());
        d.tapOn(slider, .9f, .5f);
        assertTrue(scene().effectMods.getBrightness() > .7f);
        GlobalMods g = SourceHandler.theHandler().getGlobalMods();
        int flip = g.getFlipHorizontal();
        assertTrue(d.click(((AdjustView) bar).getButtonByIndex(5)));
        assertEquals(-flip, g.getFlipHorizontal());
        d.frames(2);
    }

    @Test
    public void addAVignette() {
        DeviceHost d = inEffect("MosaicEffect");
        assertTrue(d.click("vignetteButton"));
        View slider = d.view("vignetteSlider");
        assertTrue(slider.isShown());
        d.tapOn(slider, .9f, .5f);
        assertTrue(scene().effectMods.getVignetteValue() >= .2f);
        d.frames(2);
    }

    @Test
    public void tiltShiftBlurFollowsTheTap() {
        DeviceHost d = inEffect("MosaicEffect");
        assertTrue(d.click("blurButton"));
        assertTrue(d.click(((BaseBarView) d.view("blurView")).getButtonByIndex(2)));
        assertEquals(EffectMods.BlurType.BT_CIRCLE, scene().effectMods.getBlurType());
        d.frames(3);
        CGPoint p0 = DeviceHost.field(CircleBlurEffect.theBlurEffect(), "blurPoint");
        d.tap(100, 150);
        CGPoint p1 = DeviceHost.field(CircleBlurEffect.theBlurEffect(), "blurPoint");
        assertTrue(p0.x != p1.x || p0.y != p1.y);
        d.frames(2);
    }

    @Test
    public void layerASecondEffect() {
        DeviceHost d = inEffect("MosaicEffect");
        assertTrue(d.click("layerButton"));
        PreviewMenu strip = EffectScene.embeddedMenu;
        assertFalse(strip.isHidden);
        d.frames(10);
        d.tapItem(strip, 1);
        StandardEffect second = scene().effectMods.getSecondEffect();
        assertNotNull(second);
        assertTrue(scene().effect.isCompatibleWith(second));
        d.frames(2);
        d.tapItem(strip, 0);
        assertNull(scene().effectMods.getSecondEffect());
    }

    @Test
    public void chooseAFrame() {
        DeviceHost d = inEffect("MosaicEffect");
        assertTrue(d.click("framesButton"));
        PreviewMenu strip = EffectScene.frameMenu;
        assertFalse(strip.isHidden);
        d.frames(10);
        // the frames past the 5th lie beyond the screen's edge until the strip is dragged sideways
        PhotoBoothView v = PhotoBoothView.theView;
        CGRect r = strip.items.get(0).rect;
        float y = (v.frame.size.height - r.origin.y - r.size.height / 2) * v.contentScaleFactor;
        d.drag(v.getWidth() * .75f, y, v.getWidth() * .25f, y);
        d.frames(60);   // the fling ends
        int i = 0;
        while (strip.items.get(i).rect.origin.x < strip.offset.x)   // the first one wholly shown
            i++;
        assertTrue(i >= 5);
        d.tapItem(strip, i);
        assertSame(Frame.frameList().get(i), scene().frame);
        d.frames(2);
    }

    @Test
    public void aColourBackgroundFromThePicker() {
        DeviceHost d = inEffect("SphereEffect");
        assertTrue(d.click("backgroundButton"));
        assertTrue(d.clickText(d.activity.getString(AppResources.string.colors)));
        PreviewMenu strip = EffectScene.backgroundMenu;
        assertFalse(strip.isHidden);
        d.frames(20);   // the group menu fades out
        d.tapItem(strip, 2);   // black and white come first; the third colour can be changed
        Background b = scene().effectMods.getBackground();
        assertSame(Background.backgrounds().get(strip.items.get(2).index), b);
        d.frames(15);
        assertTrue(d.click(d.activity.colorChoiceButton));
        d.frames(3);
        View picker = d.view("colorPickerView");
        assertTrue(picker.isShown());
        int before = scene().getColorForIndex(0);
        d.tapOn(picker, .3f, .5f);   // left of the centre: not the red it starts with
        assertNotEquals(before, scene().getColorForIndex(0));
        d.frames(2);
    }

    @Test
    public void addMoveAndDeleteASticker() {
        DeviceHost d = inEffect("MosaicEffect");
        assertTrue(d.click("stickerButton"));
        assertTrue(d.clickText(d.activity.getString(AppResources.string.effects)));
        PreviewMenu strip = EffectScene.stickerMenu;
        // the Effects group stops at 70 in the free build
        assertEquals(70, strip.items.size());
        d.frames(20);   // the group menu fades out
        d.tapItem(strip, 0);
        assertTrue(d.until(() -> scene().effectMods.getStickers().size() == 1, 60));
        Sticker s = scene().effectMods.getStickers().get(0);
        StickerView v = s.getStickerView();
        d.frames(5);
        float x = s.getX();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float cx = at[0] + v.getWidth() / 2f, cy = at[1] + v.getHeight() / 2f;
        d.tap(cx, cy);   // the first touch shows the handles
        d.drag(cx, cy, cx - 40, cy);
        assertTrue(s.getX() < x);
        // the resize handle pulled to the centre, again and again, stops at the scene's 60 px
        for (int i = 0; i < 4; i++) {
            v.getLocationInWindow(at);
            d.drag(at[0] + v.getWidth() - 4, at[1] + v.getHeight() - 4, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
            d.frames(1);
        }
        assertTrue(v.getWidth() >= 60 && v.getHeight() >= 60);
        assertTrue(d.click(DeviceHost.<View>field(v, "deleteControl")));
        assertEquals(0, scene().effectMods.getStickers().size());
    }
}
