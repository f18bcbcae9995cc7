package com.jalletor.megaphoto.imagepicker;

/**
 * Implemented by the activity that hosts AddImageDialogFragment; receives the chosen row.
 */
public interface OnImageSourceSelectedListener {
    /**
     * onTakePhoto is for taking a new photo, onChoosePhoto for picking existing ones.
     */
    void onTakePhoto();

    void onChoosePhoto();
}
