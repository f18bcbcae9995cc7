/*
 * Gives each of count output panels a texture index and an optional effect. It then walks the
 * panels in groups that share the same effect and texture, so each group selects its texture once.
 * addPanel must fill every slot before nextGroup or nextPanel reads it. nextPanel uses up a panel
 * by clearing valid, and nextGroup skips panels used this way.
 */
package com.jalletor.megaphoto;

public class PanelGrouper {
	static class PGPanel {
		StandardEffect effect;
		int textureIndex;
		boolean valid;
	}
	
	public int currentGroup, currentPanel;
	PGPanel panels[];
	StandardEffect mainEffect, currentGroupEffect;
	boolean noEffects;
	int textureCount, count;
	
	PanelGrouper(int ct, StandardEffect m) {
		panels = new PGPanel[ct];
		count = ct;
		mainEffect = m;
		PhotoPickerDB picker = PhotoPickerDB.thePhotoDB(MainActivity.mainContext);
		// Number of picture textures, one more when the camera also feeds panels.
		textureCount = picker.count();
		if (picker.alwaysUseCamera() || m.useCameraForPictureCount(textureCount))
			textureCount++;
	}
	
	public static PanelGrouper panelGrouperWithCount(int count, StandardEffect m) {
		return new PanelGrouper(count, m);
	}
	
	void addPanel(int tindex, StandardEffect e, int pindex) {
		PGPanel p = panels[tindex] = new PGPanel();
		// With a pre-effect, every panel uses the main source (index -1) and no effect.
		if (mainEffect.preEffect != null) {
			e = null;
			pindex = -1;
		} else {
			// Wraps the picture index and keeps the effect only on slots divisible by
			// textureCount; with 3 textures, slots 0, 3 and 6 keep it. textureCount must be
			// nonzero here.
			pindex %= textureCount;
			if ((tindex%textureCount) > 0)
				e = null;
		}
		p.effect = mainEffect.fullScreen ? e : null;
		p.textureIndex = pindex;
		p.valid = true;
	}
	
	void getTextureCoords(float[] coords, float heightWidth) {
		int index = textureIndexForGroup(currentGroup);
		if (index < 0)
			mainEffect.getTextureCoords(coords, heightWidth, -1);
		else {
			// The returned unit is the one this picture was bound to; the group's effect samples
			// from it.
			int tu = mainEffect.selectTextureForShader(mainEffect.shader, index, coords, heightWidth);
			if (currentGroupEffect != null)
				currentGroupEffect.sourceTextureUnit = tu;
		}
	}

    boolean nextGroup(int ct) {
    	for (int i = ct+1; i < count; i++) {
    		PGPanel p = panels[i];
    		if (!p.valid)
    			continue;
    		currentGroup = i;
    		currentGroupEffect = p.effect;
    		return true;
    	}
    	return false;
    }
    
    boolean nextPanel(int ct) {
    	PGPanel p1 = panels[ct];
    	for (int i = ct; i < count; i++) {
    		PGPanel p = panels[i];
    		// Matches panels sharing panels[ct]'s effect and texture; panels[ct] itself matches
    		// first while still valid.
    		if (p.valid && p.effect == p1.effect && p.textureIndex == p1.textureIndex) {
    			currentPanel = i;
    			p.valid = false;
    			return true;
    		}
    	}
    	return false;
    }
	
	int textureIndexForGroup(int ct) {
		PGPanel p = panels[ct];
		return p.textureIndex;
	}

	StandardEffect effectForGroup(int ct) {
		PGPanel p = panels[ct];
		return p.effect;
	}
	
	StandardEffect effectForGroup() {
		return currentGroupEffect;
	}
	
	void getTextureCoords(float[] coord, TextureInfo ix) {
		int tcoord = 2;
		int index = textureIndexForGroup(currentGroup);
		if (index < 0) {
			// Index -1 means the main source, whose texture info gives the aspect ratio as
			// maxY/maxX.
			SourceHandler.theHandler().mainSource.getTextureInfo(ix, mainEffect.size);
			mainEffect.getTextureCoords(coord, ix.maxY/ix.maxX, -1);
		} else {
			int tu = mainEffect.selectTextureForShader(mainEffect.shader, index, coord, 0, tcoord, ix);
			if (currentGroupEffect != null)
				currentGroupEffect.sourceTextureUnit = tu;
		}
	}
	
	void getTextureCoords(float[] coord) {
		getTextureCoords(coord, (float) mainEffect.size.height/mainEffect.size.width);
	}
	
}
