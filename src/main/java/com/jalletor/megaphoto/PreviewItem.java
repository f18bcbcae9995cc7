/*
 * Holds the display state of one preview entry: visibility, close box, index and rect.
 */
package com.jalletor.megaphoto;

public class PreviewItem {

    boolean hidden, hasCloseBox;
    int index;
    CGRect rect;
    
    int getIndex() {
        return index;
    }
    
    void setIndex(int value) {
        index = value;
    }
}
