/*
 * Holds the title string and icon drawable resource ids for one dialog row.
 */
package com.jalletor.megaphoto.imagepicker.dialog;

public class DialogAction {
    public final int titleId;
    public final int iconId;

    public DialogAction(int titleId, int iconId) {
        this.titleId = titleId;
        this.iconId = iconId;
    }
}
