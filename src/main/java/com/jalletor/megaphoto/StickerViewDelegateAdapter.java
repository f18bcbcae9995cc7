/*
 * Implements every StickerViewDelegate callback as an empty method, so a subclass overrides only
 * the events it needs; being abstract, it is used only through such a subclass.
 */
package com.jalletor.megaphoto;

abstract class StickerViewDelegateAdapter implements StickerViewDelegate {
    
    @Override
    public void onStickerViewDidBeginEditing(StickerView stickerView) {}
    @Override
    public void onStickerViewDidCancelEditing(StickerView stickerView) {}
    @Override
    public void onStickerViewDidClose(StickerView stickerView) {}
    @Override
    public void onStickerViewDidCustomButtonTap(StickerView stickerView) {}
    @Override
    public void onStickerViewDidEndEditing(StickerView stickerView) {}
    @Override
    public void onStickerViewDidLongPressed(StickerView stickerView) {}
    @Override
    public void onStickerViewDidMove(StickerView stickerView) {}
}
