/*
 * A sticker whose image is a user file in the sticker photo database. The texture is looked up by
 * file on each request and stored with setThumbnailTexture, and remove deletes the file before the
 * base class removal.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.BaseTexture;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class UserImageStickerClass extends TextureStickerClass {
    
    private String file;

    public UserImageStickerClass(String file) {
        this.file = file;
        restoreKey = String.format("UserImageStickerClass(%s)", file);
        defaultWidth = 0.33f;
    }
    
    public String getFile() { return file; }

    /**
     * Both texture getters return the same ThumbnailTexture.
     */
    @Override
    public BaseTexture getTexture() {
        return getThumbnailTexture();
    }

    @Override
    public ThumbnailTexture getThumbnailTexture() {
        ThumbnailTexture ret = PhotoPickerDB.theStickerPhotoDB().textureForFile(file);
        setThumbnailTexture(ret);
        return ret;
    }
    
    @Override
    public void remove() {
        PhotoPickerDB.theStickerPhotoDB().deleteFile(file);
        super.remove();
    }

    public void setFile(String fileName) {
        file = fileName;
    }
}
