/*
 * Checks that effects of several kinds load what they draw once opened from the menu: a colour
 * lookup table, pictures and textures, a mesh, a glasses frame, and a view-only game with picture
 * taking disabled. open starts a fresh DeviceHost, opens the named effect, runs five frames and
 * returns the effect the current EffectScene runs. next reuses that host, going Back to the menu
 * first, so it needs open to have run earlier in the same test.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Effects of each family opened from the menu and drawn by the renderer's frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest {
	DeviceHost d;

	@SuppressWarnings("unchecked")
	<T extends StandardEffect> T open(String name) {
		d = DeviceHost.start();
		assertTrue(name, d.openEffect(name));
		d.frames(5);
		// realEffect gives the effect under the scene's wrapper; the cast is unchecked, so a wrong
		// type shows up as a ClassCastException where the caller assigns the result.
		return (T) ((EffectScene) MainRenderer.scene).effect.realEffect();
	}

	@Test
	public void aColourMapLoadsItsLookupTable() {
		ColorMapEffect e = open("ColorMapEffectGrayGroup");
		byte map[] = DeviceHost.field(e, "mapData");
		assertNotNull(map);
		// The table must hold 256 * 16 * 4 = 16384 bytes.
		assertEquals(256 * 16 * 4, map.length);
	}

	/** the next effect, opened from the menu after Back */
	@SuppressWarnings("unchecked")
	<T extends StandardEffect> T next(String name) {
		assertTrue(name, d.openEffectAfterBack(name));
		d.frames(5);
		return (T) ((EffectScene) MainRenderer.scene).effect.realEffect();
	}

	@Test
	public void aPaintingAndTexturedEffectsLoadTheirPictures() {
		PictureEffect e = open("ElizabethEffect");
		assertTrue(e.loadPicture());
		assertTrue(DeviceHost.<TextureFile>field(next("CharcoalEffect"), "charcoalTexture").loaded());
		assertTrue(DeviceHost.<Texture>field(next("RainbowEffect"), "rainbowTexture").loaded());
		// The engraving texture sits one object deeper, inside the background, so it takes two
		// field reads.
		FileBackground b = DeviceHost.field(next("EngravingEffect"), "engravingBackground");
		assertTrue(DeviceHost.<TextureFile>field(b, "texture").loaded());
	}

	@Test
	public void aModelEffectReadsItsMesh() {
		ReflectiveModelEffect e = open("ReflectiveModelEffect");
		assertTrue(e.model.loaded);
		assertTrue(e.model.shape != null || e.model.vertexCount > 0);
	}

	@Test
	public void glassesLoadTheirFrame() {
		GlassesEffect e = open("GlassesEffect");
		// framesNo picks one entry of the static texture arrays; both the frame and its mask at
		// that index must be loaded.
		assertTrue(GlassesEffect.frameTextures[e.framesNo].loaded());
		assertTrue(GlassesEffect.maskTextures[e.framesNo].loaded());
	}

	@Test
	public void aProGameIsOnlyShownInTheFreeBuild() {
		StandardEffect e = open("Two048Effect");
		assertTrue(e.viewOnly);
		assertFalse(e.canInteract());
		assertFalse(d.view("takePictureButton").isEnabled());
	}
}
