/*
 * Callbacks a PreviewMenu relies on to draw each item's thumbnail and to report selections,
 * close-box taps and finished transitions.
 */
package com.jalletor.megaphoto;

public interface PreviewMenuDelegate {
    void drawItem(PreviewItem item, CGSize miniEffectSize, PreviewMenu pm);

    void itemsHiddenForMenu(PreviewMenu pm);

    void itemSelected(PreviewItem item, PreviewMenu preview);

    void itemClosed(PreviewItem item, PreviewMenu preview);

    void completedTransitionTo(PreviewItem item);
}
