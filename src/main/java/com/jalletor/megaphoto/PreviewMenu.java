/*
 * Draws a strip of item thumbnails with OpenGL over a shared Android scroll view, which supplies
 * only scrolling and touches. positionUIInRect lays out each PreviewItem's rect in content
 * coordinates and sizes the scroll view's child so it can scroll. scrollViewDidScroll turns the
 * scroll position into offset, which drawing and tap handling use to convert between content and
 * screen points. draw runs per frame: it paints a translucent gray band, each item through the
 * delegate, and an animated transition between two items started by animateTransitionFromItem.
 * Touches arrive through scrollViewGotTouch and become selection or close callbacks on the
 * delegate; draw and removeItem lock the instance so the item list cannot change mid-frame.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jalletor.megaphoto.texture.TextureFile;

import java.util.ArrayList;

public class PreviewMenu implements MenuScrollViewDelegate {
    /**
     * One scroll view is shared by every menu; createUIInView and recreateWidgets bind to it, so
     * its visibility must account for all menus in previewMenus.
     */
    static public MenuScrollView sharedScrollView;

    final String TAG = "PreviewMenu";

    MenuScrollView scrollView;
    PhotoBoothView view;
    ArrayList<PreviewItem> items;
    /**
     * Read as the current time by draw and by both animations; animStart of 0 means no transition
     * is running, and initAnimStart below 0 means no slide-in is running.
     */
    float t;
    float animStart, initAnimStart;
    boolean UIdisabledFlag, ignoreSuppressUI, isHidden, hideWhenTapped;

    /**
     * With ignoreSuppressUI set, only this menu's own flag counts; otherwise the source handler's
     * global suppressUI disables the menu too.
     */
    boolean UIdisabled() {
        if (ignoreSuppressUI)
            return UIdisabledFlag;
        return UIdisabledFlag || SourceHandler.theHandler().suppressUI;
    }

    PreviewItem oldItem, newItem;
    CGSize miniEffectSize;
    PreviewMenuDelegate delegate;
    float grayWidth;
    boolean itemsHidden;

    /**
     * Items at or past this count are laid out right to left from the right edge; the default of
     * 1000 keeps ordinary lists entirely left to right.
     */
    int leftSideCount = 1000;
    boolean allChildrenGetTouches = true;

    /**
     * Clips the gray band, which spans content x from 0 to grayWidth, to the visible part of the
     * scroll view. Example: offset.x 30, grayWidth 200 and view width 100 give x1 of -30 clamped
     * to 0 and x2 of 170 clamped to 100, so the band fills the view.
     */
    void adjustGrayRect() {
        float x1 = -offset.x;
        float x2 = x1 + grayWidth;
        x1 = Math.max(x1, 0);
        x2 = Math.min(x2, scrollView.getWidth());
        grayRect.origin.x = x1;
        grayRect.size.width = x2 - x1;
    }

    /**
     * Records the start time and converts both items' rects to screen x by subtracting the scroll
     * offset; the new item must have a rect, while an old item without one animates from a zero
     * rect.
     */
    void animateTransitionFromItem(PreviewItem o, PreviewItem n) {
        oldItem = o;
        newItem = n;
        animStart = t;
        animRect = newItem.rect.copy();
        animRect.origin.x -= offset.x;
        oldAnimRect = (o.rect == null) ? CGRect.Zero() : o.rect.copy();
        oldAnimRect.origin.x -= offset.x;
    }

    CGRect oldAnimRect = CGRect.Zero();
    CGRect animRect = CGRect.Zero();

    /**
     * The tap target is a 14 by 14 square centred on the item's left x and maximum y, the same
     * point where drawItem places the close texture.
     */
    CGRect closeBoxTargetFor(PreviewItem item) {
        CGRect r = item.rect;
        CGPoint p = CGPoint.Make(r.origin.x, CGRect.GetMaxY(r));
        return CGRect.Make(p.x - 7, p.y - 7, 14, 14);
    }

    boolean drewTransition;

    static TextureFile closeTexture;

    void createUIInView(PhotoBoothView v) {
        view = v;

        scrollView = sharedScrollView;
        scrollView.setVisibility(View.INVISIBLE);
    }

    void draw() {
        synchronized (this) {
            if (items == null)
                return;

            // The transition lasts 0.2/0.7, about 0.286 time units, after animStart.
            float transProgress = (t - animStart) / (.2f / .7f);
            boolean animFinished = false;
            CGRect transitionItemRect = view.effectRect;
            CGRect oldTransitionItemRect = CGRect.Make(0, 0, 0, 0);
            int vp[] = new int[4];
            drewTransition = false;

            float initAnimWidth = 0;
            // The slide-in offset decays exponentially from the full view width. For example, 0.1
            // units after start it is e^-1, about 37% of the width; after one unit the animation
            // is switched off.
            if (initAnimStart >= 0) {
                float progress = t - initAnimStart;
                if (progress > 1.0f) {
                    initAnimStart = -1;
                } else {
                    initAnimWidth = (float) (Math.exp(-progress * 10.0f) * view.getWidth());
                }
            }

            boolean inAnimation = false;
            if (animStart != 0) {
                if (transProgress >= 1) {
                    transProgress = 1;
                    animFinished = true;
                }
                // Both animated rects use the same progress: one moves between the effect rect and
                // the old item's position, the other between the new item's position and the
                // effect rect.
                oldTransitionItemRect = CGRect.interpCGRect(
                        transitionItemRect, oldAnimRect, transProgress);
                transitionItemRect = CGRect.interpCGRect(animRect,
                        transitionItemRect, transProgress);

                drewTransition = true;
                inAnimation = true;
            }

            // The viewport is saved because setFlippedViewportGL changes it; it is restored after
            // the gray band and again after all drawing.
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, vp, 0);
            if (!UIdisabled()) {
                if (inAnimation) {
                    drawItem(oldItem, oldTransitionItemRect);
                    drawItem(newItem, transitionItemRect);
                }

                // draw gray rect
                if (grayRect.size.width > 0) {
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                            GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    view.setFlippedViewportGL(grayRect);
                    Shader s = Shader.plainColorShader();
                    s.useProgram(false);
                    int a1 = s.attributeWithName("position");
                    int a2 = s.attributeWithName("color");
                    float m[] = Mat4f.Identity;
                    GLES20.glUniformMatrix4fv(s.uniformWithName("matrix"), 1,
                            false, m, 0);
                    // The depth function is set to GL_ALWAYS so the band passes the depth test
                    // wherever it is drawn; it is reset to GL_LESS afterwards.
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                    GLES20.glDepthFunc(GLES20.GL_ALWAYS);
                    GLES20.glEnableVertexAttribArray(a1);
                    float coords[] = {-1.0f, -1.0f, +1.0f, -1.0f, +1.0f, +1.0f,
                            +1.0f, -1.0f, +1.0f, +1.0f, +1.0f, +1.0f, };
                    StandardEffect.loadVertexFloatAttribBuffer(a1, 3, 4, coords);
                    // With the color array disabled, this constant value applies to every vertex:
                    // black at 30% opacity, blended over what is beneath.
                    GLES20.glDisableVertexAttribArray(a2);
                    GLES20.glVertexAttrib4f(a2, 0, 0, 0, .3f);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    GLES20.glDepthFunc(GLES20.GL_LESS);
                    GLES20.glDisableVertexAttribArray(a1);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }

                GLES20.glViewport(vp[0], vp[1], vp[2], vp[3]);

                // draw items themselves
                for (int i = 0; i != items.size(); i++) {
                    PreviewItem item = items.get(i);
                    // Items in a running transition were already drawn at their animated rects;
                    // items without a rect or with zero size are not drawn.
                    if (inAnimation && (item == oldItem || item == newItem))
                        continue;
                    if (item.rect == null)
                        continue;
                    CGRect r = item.rect.copy();
                    if (r.size.width == 0 || r.size.height == 0)
                        continue;
                    // Converts content x to screen x, then adds the slide-in offset.
                    r.origin.x += initAnimWidth - offset.x;
                    drawItem(item, r);
                }
            }
            GLES20.glViewport(vp[0], vp[1], vp[2], vp[3]);

            // Completion is reported even while the UI is disabled; clearing animStart ends the
            // transition.
            if (animFinished) {
                delegate.completedTransitionTo(newItem);
                animStart = 0;
            }
        }
    }

    /**
     * Skips hidden items and items wholly off either side of the view. It then gives the delegate
     * a viewport covering the rect and restores the viewport before drawing the close texture.
     */
    void drawItem(PreviewItem item, CGRect r) {
        if (item.hidden)
            return;

        int vp[] = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, vp, 0);

        // This local shadows the field, so during transitions the delegate receives the animated
        // rect's size rather than the layout size.
        CGSize miniEffectSize = r.size;
		if (CGRect.GetMaxX(r) < 0 || CGRect.GetMinX(r) > view.getWidth())
			return;
		view.setFlippedViewportGL(r);
		delegate.drawItem(item, miniEffectSize, this);

		GLES20.glViewport(vp[0], vp[1], vp[2], vp[3]);

		if (item.hasCloseBox) {
			CGPoint p = CGPoint.Make(r.origin.x, CGRect.GetMaxY(r));
			view.drawTexture(closeTexture, view.getBounds().getSize(), p,
					20);
		}
    }

    ArrayList<PreviewItem> getItems() {
        return items;
    }

    CGRect positionOfItem(PreviewItem o) {
        CGRect r = o.rect.copy();
        r.origin.x += -offset.x;
        return r;
    }

    CGRect scrollRect = CGRect.Zero();
    CGRect scrollViewTouchRect = CGRect.Zero();
    CGRect grayRect = CGRect.Zero();

    /**
     * Assigns every item a rect in content coordinates in a row at y 50, with a 16 point gap after
     * each. It then sizes the scroll view's child, the touch rects and the gray band to match.
     */
    void positionUIInRect(CGRect rc, boolean animate) {
        if (items == null)
            return;

        itemsHidden = false;

        float scrollAmt = 0;
        float leftgap = 16;

        float width, height;
        if (rc.size.width > rc.size.height) { // horizontal layout
            width = 60;
            height = 40;
        } else { // vertical layout
            width = 49;
            height = 50;
        }
        miniEffectSize = CGSize.Make(width, height);
        float x = 0;
        float y = 50;
        int xx = 0, i;
        float xgap = width + leftgap;
        // Example: horizontal layout gives a step of 76, so items start at x 8, 84 and 160; after
        // three items x is 228, which becomes scrollAmt.
        for (i = 0; i != items.size(); i++) {
            PreviewItem item = items.get(i);
            item.rect = CGRect.Make(x + 8, y, width, height);
            xx++;
            // items past leftSideCount are laid out leftwards from the right edge
            if (xx == leftSideCount) {
                // x jumps to the right edge and the step is negated, so the next item starts at
                // the width minus 76, plus 8.
                x = rc.size.width;
                xgap = -xgap;
            }
            x += xgap;
        }
        // Right-to-left layouts and lists of two or fewer items get no scroll range and no gray
        // band.
        if (xgap < 0 || items.size() <= 2)
            scrollAmt = 0;
        else
            scrollAmt = x;

        // scrollAmt is in points and the child's width is in pixels; for example, 228 points at a
        // scale factor of 2 add 456 pixels of scrollable width.
        int ascale = (int) (scrollAmt * view.contentScaleFactor);
        int contentWidth = scrollView.getWidth() + ascale;
        View scrollViewChild = scrollView.getChildAt(0);
        if (scrollViewChild != null) {
            scrollViewChild.setLayoutParams(new FrameLayout.LayoutParams(
                    contentWidth, scrollView.getHeight()));
        }

        // The touch rect is 10 points taller than the scroll rect; the gray band starts 5 points
        // above the items and is 10 points taller than them.
        scrollRect = CGRect.Make(0, 0, rc.size.width, height + 50);
        scrollViewTouchRect = CGRect.Make(0, 0, rc.size.width, height + 60);
        grayRect = CGRect.Make(0, 45, scrollAmt, height + 10);
        grayWidth = scrollAmt;
        adjustGrayRect();
	}

    /**
     * Rebinds to the shared scroll view. When this menu is shown, it takes over the scroll view's
     * delegate, unhides it and lays the items out again for the full view bounds.
     */
    public void recreateWidgets() {
		scrollView = sharedScrollView;
		if (!isHidden) {
			scrollView.setDelegate(this);
			view.setHidden(scrollView, false);
			positionUIInRect(CGRect.Make(0, 0, view.getWidth(),
					view.getHeight()), isHidden);
		}
    }

    void bringScrollviewToFront() {
	}

	void removeItem(PreviewItem item) {
		synchronized (this) {
			int index = items.indexOf(item);
			if (index < 0)
				return;
			// Walks backwards so that each later item takes its predecessor's rect before that
			// rect is overwritten. Removing B from A, B, C, D gives D the rect of C and C the rect
			// of B, closing the gap without a relayout.
			for (int i = (items.size() - 1) - 1; i >= index; i--) {
				PreviewItem next = items.get(i);
				PreviewItem prev = items.get(i + 1);
				prev.rect = next.rect;
			}
			items.remove(item);
		}
	}

    @Override
    public void scrollViewDidScroll(MenuScrollView v) {
        // The scroll position is in pixels; dividing by contentScaleFactor gives the point offset
        // used for drawing and taps.
        offset.x = v.getScrollX() / view.contentScaleFactor;
        adjustGrayRect();
	}

	@Override
	public boolean scrollViewGotTouch(MotionEvent touch) {
        float rawx = touch.getRawX(), rawy = touch.getRawY();
		// Converts the touch to view pixels by adding the scroll view's position and removing its
		// scroll. The calls below then convert to points, with y measured up from the bottom of
		// the view frame.
		float x0 = touch.getX() + scrollView.getX() - scrollView.getScrollX();
        float y0 = touch.getY() + scrollView.getY();
        if (touch.getAction() == MotionEvent.ACTION_DOWN)
            tapAtPoint(CGPoint.Make(x0 / view.contentScaleFactor, view.frame.size.height
                    - y0 / view.contentScaleFactor));
        if (touch.getAction() == MotionEvent.ACTION_UP)
            tapUpAtPoint(CGPoint.Make(x0 / view.contentScaleFactor, view.frame.size.height
                    - y0 / view.contentScaleFactor));

        // Every touch is consumed, whether or not it hits anything.
        return true;
	}

	void deleteUI() {
	}

    /**
     * Hiding during a transition reports completion at once; showing resets the scroll to the
     * start and begins the slide-in.
     */
    void setUIHidden(boolean wh) {
        isHidden = wh;
        if (animStart != 0 && wh) {
            delegate.completedTransitionTo(newItem);
            animStart = 0;
        }
        if (!wh) {
            scrollView.scrollTo(0, scrollView.getScrollY());
            offset.x = 0;
            initAnimStart = t;
        }
        UIdisabledFlag = wh;
        // The shared scroll view stays visible while any registered menu is not hidden.
        boolean anyVis = false;
        for (PreviewMenu o : previewMenus) {
            if (!o.isHidden)
                anyVis = true;
        }
        scrollView.setVisibility(anyVis ? View.VISIBLE : View.INVISIBLE);
		if (!wh && !UIdisabled()) {
			scrollView.setDelegate(this);
		}
    }

    /**
     * Returns true for presses inside the strip while the menu is enabled. On a menu with
     * hideWhenTapped, a press elsewhere disables the menu and hides the scroll view.
     */
    boolean tapAtPoint(CGPoint p) {
        if (!UIdisabled() && CGRect.ContainsPoint(scrollRect, p))
            return true;
		if (!UIdisabled() && CGRect.ContainsPoint(scrollViewTouchRect, p)) {
			return true;
		}
		if (!UIdisabledFlag && hideWhenTapped) {
			UIdisabledFlag = true;
			scrollView.setVisibility(View.INVISIBLE);
		}
		return false;
    }

    CGPoint offset = CGPoint.Zero();

    boolean tapUpAtPoint(CGPoint p) {
        // item rects are in scrolled content coordinates
        CGPoint scrolledPoint = new CGPoint(p.x + offset.x, p.y);
        // Close boxes are checked before item bodies, and a close ends handling. A selection does
        // not stop the loop, so every visible item containing the point is reported.
        if (!UIdisabled() && CGRect.ContainsPoint(scrollRect, p)) {
            for (int i = 0; i != items.size(); i++) {
                PreviewItem item = items.get(i);
                if (item.hidden)
                    continue;
                if (item.hasCloseBox
                        && CGRect.ContainsPoint(closeBoxTargetFor(item), scrolledPoint)) {
                    delegate.itemClosed(item, this);
                    return true;
                }
                if (!CGRect.ContainsPoint(item.rect, scrolledPoint))
                    continue;
                delegate.itemSelected(item, this);

            }
            // Any release inside the strip counts as handled, even one that hits no item.
            return true;
		}
		if (!UIdisabled() && CGRect.ContainsPoint(scrollViewTouchRect, p)) {
			return true;
		}
		if (!UIdisabledFlag && hideWhenTapped) {
			UIdisabledFlag = true;
			scrollView.setVisibility(View.INVISIBLE);
		}
		return false;
    }

    /**
     * Every constructed menu is added here, and setUIHidden uses the list to decide the shared
     * scroll view's visibility.
     */
    static ArrayList<PreviewMenu> previewMenus = new ArrayList<PreviewMenu>();

    PreviewMenu() {
        previewMenus.add(this);
        // The close texture is loaded once and shared by all menus.
        if (closeTexture == null)
            closeTexture = TextureFile.cachedTextureFile("close_button.png");
    }
}
