/*
 * Callbacks StickerView makes: begin on touch down, move per drag, resize or rotate step, end on
 * up, cancel on cancel, close on delete tap, custom on an allowed custom tap.
 */
package com.jalletor.megaphoto;

interface StickerViewDelegate {
    void onStickerViewDidBeginEditing(StickerView stickerView);
    void onStickerViewDidCancelEditing(StickerView stickerView);
    void onStickerViewDidClose(StickerView stickerView);
    void onStickerViewDidCustomButtonTap(StickerView stickerView);
    void onStickerViewDidEndEditing(StickerView stickerView);
    void onStickerViewDidLongPressed(StickerView stickerView);
    void onStickerViewDidMove(StickerView stickerView);
}
