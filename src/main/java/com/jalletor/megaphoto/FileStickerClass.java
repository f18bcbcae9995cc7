/*
 * Sets up a sticker type from a "file[,width]" argument. A name containing "_rgb" gets a thumbnail
 * texture with separate alpha, used as both thumbnail and texture, and any other name gets a
 * cached texture file. The file name is kept for getName and toString.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class FileStickerClass extends TextureStickerClass {
    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override public void setupWithArg(String arg) {
        super.setup();
        String[] comps = arg.split( ",");
        String file = comps[0];
        this.name = file;
        if (file.contains( "_rgb")) {
            ThumbnailTexture thumb=ThumbnailTexture.textureWithThumbnailAndSeparateAlpha(file);
            setThumbnailTexture(thumb);
            setTexture( thumb);
        }
        else
            setTexture( TextureFile.cachedTextureFile( file));
        // The default width stays 0.5 unless a second part is given: "star.png,0.3" gives 0.3. A
        // non-numeric width throws NumberFormatException.
        setFlipX( 1);
        setDefaultWidth( 0.5f);
        if (comps.length > 1)
            setDefaultWidth( Float.parseFloat( comps[1]));
    }

    @Override public String toString() {
        return String.format( "FileStickerClass(%s)", this.name);
    }

}
