/*
 * Wraps one content view in a draggable frame with a border and three square handles: delete at
 * top-left, custom at top-right and resize at bottom-right. onTouchEvent drives it: a down shows
 * the handles and checks whether it landed on the resize handle; later moves either shift the
 * frame with setX/setY using raw screen coordinates, or go to resizeTranslate, which resizes or
 * rotates for the rest of that gesture. Size and fixed position are kept in the parent's
 * RelativeLayout margins, and onLayout places the children from the current size. The prevents
 * flags decide which handles show and act, and an optional delegate hears of each stage.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class StickerView extends ViewGroup {

    /**
     * Names the handle slots setButton can restyle; only BUTTON_DEL, BUTTON_RESIZE and
     * BUTTON_CUSTOM change anything there, the other two fall to the default branch.
     */
    public enum StickerViewButtons {
        BUTTON_NULL,
        BUTTON_DEL,
        BUTTON_RESIZE,
        BUTTON_CUSTOM,
        BUTTON_MAX
    }

    /**
     * Mode of a drag that began on the resize handle: UNKNOWN after each down, then fixed to
     * RESIZING or ROTATING by the first move, so one drag never mixes both.
     */
    private enum ResizeState {
        UNKNOWN,
        RESIZING,
        ROTATING,
    }
    
    /**
     * The border sits 5 px in from each edge of the frame.
     */
    private static final float GLOBAL_INSET = 5;
    /**
     * Added to the finger's span when resizing, so the frame reaches a little past the finger; a
     * span of 180 gives a width of 222.
     */
    private static final float INTERACTIVE_BORDER_SIZE = 42.0f;

    private static final float DEFAULT_MIN_WIDTH = 48;
    private static final float DEFAULT_MIN_HEIGHT = 48;

    /**
     * Handle side length in dp, converted once to pixels in init.
     */
    private static final float CONTROL_SIZE_DP = 36;

    private boolean preventsPositionOutsideSuperview;
    private boolean preventsLayoutWhileResizing;
    private boolean preventsResizing;
    private boolean preventsDeleting;
    private boolean preventsCustomButton;
    private boolean translucencySticker;

    /**
     * Lower bound for the resized frame; onSizeChanged recomputes it from the size on every size
     * change.
     */
    private float minWidth;
    private float minHeight;
    /** The minimum a caller set; the minimum derived from the size never goes below it. */
    private float requiredMinWidth, requiredMinHeight;
    private float controlSizePx;

    /**
     * Laid out 26 px in from every edge in onLayout; null until setContentView.
     */
    private View contentView;
    private ImageView deleteControl;
    private ImageView resizingControl;
    private ImageView customControl;
    private StickerViewDelegate stickerViewDelegate;
    private SPGripViewBorderView borderView;
    
    /**
     * Local touch point at the last down or up; the first move of a resize drag is compared with
     * it to choose resizing or rotating.
     */
    private PointF prevPoint;
    /**
     * Raw screen point of the last handled touch; each plain drag move adds the difference to the
     * centre, then stores the new point.
     */
    private PointF touchStart;
    /**
     * Angle in radians of the frame's diagonal, atan2(height, width), e.g. pi/4 for a square.
     * Subtracting it makes the rotation zero while the finger lies in the direction of the
     * unrotated bottom-right corner.
     */
    private float deltaAngle;

    private ResizeState resizeState;
    /**
     * True for a gesture that began on the resize handle while resizing was allowed; cleared on up
     * and cancel.
     */
    private boolean isResizing;
    
    public StickerView(Context context) {
        super(context);
        init(context);
    }

    public StickerView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public StickerView(Context context, AttributeSet attr, int stickerButtons) {
        super(context, attr, stickerButtons);
        init(context);
    }    

    /**
     * Defaults: frame kept inside its parent, deleting and resizing allowed, custom button off,
     * translucency on, 48x48 minimum.
     */
    private void init(Context context) {
        this.preventsPositionOutsideSuperview = true;
        this.preventsResizing = false;
        this.preventsDeleting = false;
        this.preventsCustomButton = true;
        this.translucencySticker = true;
        this.minWidth = DEFAULT_MIN_WIDTH;
        this.minHeight = DEFAULT_MIN_HEIGHT;

        this.prevPoint = new PointF();
        this.touchStart = new PointF();
        this.resizeState = ResizeState.UNKNOWN;

        this.isResizing = false;

        this.controlSizePx = dpToPx(context, CONTROL_SIZE_DP);

        // Builds the children, which needs controlSizePx set just above.
        setupDefaultAttributes();
    }

    private void setupDefaultAttributes() {
        // At construction the view has not been laid out, so getWidth() and getHeight() are 0 and
        // these first layout calls give empty or negative boxes; onLayout gives the real
        // positions.
        borderView = new SPGripViewBorderView(getContext());
        borderView.layout((int)GLOBAL_INSET,
                          (int)GLOBAL_INSET,
                          this.getWidth() - (int)GLOBAL_INSET,
                          this.getHeight() - (int)GLOBAL_INSET);
        // The border starts hidden, so isEditingHandlesHidden() is true until the first touch or
        // showEditingHandles().
        borderView.setVisibility(View.GONE);
        this.addView(borderView);
        
        this.preventsPositionOutsideSuperview = true;
        this.preventsLayoutWhileResizing = true;
        this.preventsResizing = false;
        this.preventsDeleting = false;
        this.preventsCustomButton = true;
        this.translucencySticker = true;

        deleteControl = new ImageView(this.getContext());
        deleteControl.layout(0, 0, (int)controlSizePx, (int)controlSizePx);
        deleteControl.setBackgroundColor(Color.TRANSPARENT);
        deleteControl.setImageResource(AppResources.drawable.zd_btn3);
        // Tapping this handle notifies the delegate and may remove the whole sticker; see
        // singleTap.
        deleteControl.setOnClickListener(v -> singleTap(v));
        this.addView(deleteControl);

        resizingControl = new ImageView(this.getContext());
        resizingControl.layout((int)(getWidth()-controlSizePx), (int)(getHeight()-controlSizePx),
                               getWidth(), getHeight());
        resizingControl.setBackgroundColor(Color.TRANSPARENT);
        resizingControl.setImageResource(AppResources.drawable.zd_btn2);
        // No click listener: an ImageView is not clickable by default, so a touch here falls
        // through to this view's onTouchEvent, which hit-tests this handle's bounds.
        this.addView(resizingControl);

        customControl = new ImageView(this.getContext());
        customControl.layout((int)(getWidth() - controlSizePx), 0,
                             this.getWidth(), (int)controlSizePx);
        customControl.setBackgroundColor(Color.TRANSPARENT);
        // Shows no image until setButton(BUTTON_CUSTOM, ...) supplies one.
        customControl.setImageDrawable(null);
        customControl.setOnClickListener(v -> customTap(v));
        this.addView(customControl);
    }

    /**
     * Centre in the parent's coordinates; getX() and getY() include translation, so it follows
     * drags made through setX/setY.
     */
    CGPoint getCenter() {
        return CGPoint.Make(this.getX() + this.getWidth()/2.0f,
                            this.getY() + this.getHeight()/2.0f);
    }

    public View getContentView() {
        return contentView;
    }

    public void hideCustomHandle() {
        if (customControl != null)
            customControl.setVisibility(View.GONE);
    }

    public void hideDelHandle() {
        if (deleteControl != null)
            deleteControl.setVisibility(View.GONE);
    }

    public void hideEditingHandles() {
        if (resizingControl != null) {
            resizingControl.setVisibility(View.GONE);
        }
        if (deleteControl != null) {
            deleteControl.setVisibility(View.GONE);
        }
        if (customControl != null) {
            customControl.setVisibility(View.GONE);
        }
        if (borderView != null)
            borderView.setVisibility(View.GONE);
    }

    /**
     * Only the border's visibility counts, so hiding just the delete or custom handle does not
     * make this true; touch moves are ignored while it is true.
     */
    public boolean isEditingHandlesHidden() {
        return (borderView != null && borderView.getVisibility() == View.GONE);
    }

    /**
     * Places children from the new size: border inset 5 px, delete top-left, resize bottom-right,
     * custom top-right. In a 300x200 frame the resize handle spans (300 - controlSizePx, 200 -
     * controlSizePx) to (300, 200).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = (r - l);
        int height = (b - t);
        if (borderView != null)
            borderView.layout((int)GLOBAL_INSET, (int)GLOBAL_INSET,
                              width - (int)GLOBAL_INSET, height - (int)GLOBAL_INSET);
        if (deleteControl != null) {
            deleteControl.layout(0, 0, (int) controlSizePx, (int) controlSizePx);
        }
        if (resizingControl != null) {
            resizingControl.layout((int) (width - controlSizePx), (int) (height - controlSizePx),
                                   width, height);
        }
        if (customControl != null) {
            customControl.layout((int) (width - controlSizePx), 0,
                                 width, (int) controlSizePx);
        }
        // The 26 px inset matches the margin setContentBounds adds around the requested content
        // rectangle.
        if (contentView != null) {
            contentView.layout(26, 26,
                               width - 26,
                               height - 26);
        }
    }

    /**
     * Minimum size keeps the current aspect ratio. For example, at 200x100 the minimum becomes
     * 100x50, while at 80x40 half the width is under 48, so the minimum becomes 48x24. Each side
     * is then raised to the minimum a caller set, if that is larger.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Zero sizes are skipped, which also keeps the division by w below from dividing by zero.
        if(w > 0 && h > 0) {
            if(DEFAULT_MIN_WIDTH > w*0.5f) {
                this.minWidth = DEFAULT_MIN_WIDTH;
                this.minHeight = h*(DEFAULT_MIN_WIDTH/(float)w);
            }else{
                this.minWidth = w*0.5f;
                this.minHeight = h*0.5f;
            }
            this.minWidth = Math.max(this.minWidth, requiredMinWidth);
            this.minHeight = Math.max(this.minHeight, requiredMinHeight);
            // Caches the diagonal angle for rotation; resizeTranslate also recomputes it on each
            // down.
            this.deltaAngle = (float)Math.atan2(h, w);
        }
    }
 
    /**
     * Pixels are density times dp; 36 dp at density 2 gives 72 px.
     */
    private float dpToPx(Context context, float dp) {
	DisplayMetrics display = context.getResources().getDisplayMetrics();
	return display.density*dp;
    }

    /**
     * Grows rect by 26 px on every side, writing into the caller's object, so the content laid out
     * 26 px inside covers the requested rectangle. For (100,100,300,200) the frame becomes 252x152
     * at margins (74,74). Layout params must be RelativeLayout ones or null.
     */
    public void setContentBounds(RectF rect) {
        rect.left += -26.0f;
        rect.top += -26.0f;
        rect.right -= -26.0f;
        rect.bottom -= -26.0f;

        float w = rect.width(), h = rect.height();
        float l = rect.left, t = rect.top;
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        if(params == null)
            params = new RelativeLayout.LayoutParams((int)w, (int)h);
        else {
            params.width = (int)w;
            params.height = (int)h;
        }
        params.leftMargin = (int)l;
        params.topMargin = (int)t;
        setLayoutParams(params);
        // Clears translation left by drags, so position now comes only from the margins.
        setTranslationX(0);
        setTranslationY(0);
        requestLayout();
    }

    /**
     * Handles events for a gesture that began on the resize handle: down records the point and
     * resets the mode, the first move picks resizing or rotating and later moves apply it, up
     * restores opacity.
     */
    private void resizeTranslate(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            enableTransluceny(true);
            prevPoint.set(event.getX(), event.getY());

            // Recomputed from the current size so rotation is measured from the frame's present
            // diagonal.
            deltaAngle = (float) Math.atan2((double) getHeight(),
                                            (double) getWidth());
            resizeState = ResizeState.UNKNOWN;
            invalidate();
        }else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            enableTransluceny(true);

            float ox = getX() + (getWidth() / 2.0f);
            float oy = getY() + (getHeight() / 2.0f);
            int[] parentLocation = new int[2];
            ((View) getParent()).getLocationOnScreen(parentLocation);
            ox += parentLocation[0];
            oy += parentLocation[1];
            float nx = event.getRawX();
            float ny = event.getRawY();

            // The centre is moved into screen coordinates by the parent's screen position, so it
            // matches the raw finger coordinates.
            float newAngle = (float) Math.atan2(ny-oy, nx-ox);
            // This value is in radians; setRotation takes degrees.
            float angle = newAngle - deltaAngle;
            // Chosen from the first move's direction: a step such as (+3, +2) along the handle's
            // diagonal gives a positive product and resizes, (+3, -2) gives a negative one and
            // rotates, and a purely horizontal or vertical step gives zero and resizes.
            if (resizeState == ResizeState.UNKNOWN) {
                PointF current = new PointF(event.getX(), event.getY());
                PointF previous = new PointF(prevPoint.x, prevPoint.y);
                resizeState = ((current.x - previous.x) * (current.y - previous.y) < 0) 
                    ? ResizeState.ROTATING : ResizeState.RESIZING;
            }

            if (resizeState == ResizeState.RESIZING) {
                float cx = event.getX();
                float cy = event.getY();
                // Span is twice the finger's distance from the centre on each axis, so the frame
                // grows evenly around it; a finger at x = 190 in a 200-wide frame gives dx = 180
                // and width 222 unless minWidth is larger.
                float dx = Math.abs(cx - (float)getWidth()/2) * 2;
                float dy = Math.abs(cy - (float)getHeight()/2) * 2;

                float newWidth = Math.max(dx + INTERACTIVE_BORDER_SIZE,
                                          minWidth);
                float newHeight = Math.max(dy + INTERACTIVE_BORDER_SIZE,
                                           minHeight);

                // Growth is measured against the layout params, since those are what the new size
                // is written to.
                float deltaWidth = newWidth - getLayoutParams().width;
                float deltaHeight = newHeight - getLayoutParams().height;

                getLayoutParams().width = (int)newWidth;
                getLayoutParams().height = (int)newHeight;
                if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
                    // Moving the margins back by half the growth keeps the centre still: growing
                    // by 22 shifts the left margin by 11.
                    params.leftMargin -= (int)(deltaWidth/2);
                    params.topMargin -= (int)(deltaHeight/2);
                }

                requestLayout();
            }
            if (resizeState == ResizeState.ROTATING) {
                // Rotation is set outright from the finger's angle, not added up, so the frame
                // turns to follow the finger.
                setRotation((float) Math.toDegrees(angle));
            }
            // Relaid from the current size at once; the new size from requestLayout above arrives
            // only on the next layout pass, where onLayout places the border again.
            borderView.layout((int)GLOBAL_INSET, (int)GLOBAL_INSET,
                              (int)(getWidth()  - GLOBAL_INSET),
                              (int)(getHeight() - GLOBAL_INSET));
            borderView.invalidate();
            invalidate();
            if(stickerViewDelegate != null)
                stickerViewDelegate.onStickerViewDidMove(this);
        }else if(event.getAction() == MotionEvent.ACTION_UP) {
            enableTransluceny(false);
            prevPoint.set(event.getX(), event.getY());
            invalidate();
        }
    }
    
    /**
     * A null drawable clears that handle's image.
     */
    public void setButton(StickerViewButtons stickerButons, Drawable drawable) {
        switch (stickerButons) {
        case BUTTON_RESIZE:
            if(resizingControl != null){
                resizingControl.setImageDrawable(drawable);
            }
            break;
        case BUTTON_DEL:
            if(deleteControl != null){
                deleteControl.setImageDrawable(drawable);
            }
            break;
        case BUTTON_CUSTOM:
            if(customControl != null){
                customControl.setImageDrawable(drawable);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Replaces any earlier content and fills this frame with it; if the content is a ViewGroup,
     * each direct child is forced to MATCH_PARENT too, while deeper descendants are untouched.
     */
    public void setContentView(View contentView) {
        if(this.contentView != null)
            this.removeView(this.contentView);
        this.contentView = contentView;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.MATCH_PARENT);
        this.contentView.setLayoutParams(params);
        this.addView(this.contentView);

        if(this.contentView instanceof ViewGroup) {
            final ViewGroup contentViewGroup = (ViewGroup)this.contentView;
            for(int i=0;i<contentViewGroup.getChildCount();++i) {
                final View child = contentViewGroup.getChildAt(i);
                ViewGroup.LayoutParams childParams = child.getLayoutParams();
                if (childParams == null) {
                    childParams = new ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT);
                }
                childParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                child.setLayoutParams(childParams);
            }
        }
        // Raises border and handles above the new content in this order, so they draw over it and
        // the custom handle ends up topmost.
        this.bringChildToFront(borderView);
        this.bringChildToFront(resizingControl);
        this.bringChildToFront(deleteControl);
        this.bringChildToFront(customControl);
        requestLayout();
    }

    /**
     * Moves the centre by the raw step since touchStart. With clamping on, the centre stays
     * between half the size and the parent size minus half: parent 400 wide, sticker 100, target
     * centre 380 becomes 350, so x = 300. If the sticker is wider than the parent, the lower bound
     * wins and its left edge is pinned at 0.
     */
    private void translateUsingTouchLocation(PointF touchPoint) {
        float newCenterX = getX() + getWidth() / 2.0f + touchPoint.x - this.touchStart.x;
        float newCenterY = getY() + getHeight() / 2.0f + touchPoint.y - this.touchStart.y;
        if(this.preventsPositionOutsideSuperview) {
            final ViewGroup superView = (ViewGroup) getParent();
            if(superView != null) {
                final float widthHalf = getWidth()  / 2.0f;
                final float heightHalf = getHeight() / 2.0f;
                float maxX = superView.getWidth() - widthHalf;
                newCenterX = Math.max(widthHalf, Math.min(newCenterX, maxX));
                float maxY = superView.getHeight() - heightHalf;
                newCenterY = Math.max(heightHalf, Math.min(newCenterY, maxY));
            }
        }
        setX(newCenterX - getWidth()/2.0f);
        setY(newCenterY - getHeight()/2.0f);

        if(stickerViewDelegate != null)
            stickerViewDelegate.onStickerViewDidMove(this);
    }

    /**
     * v is the delete handle, so its parent is this sticker and the parent's parent is the
     * container it is removed from. The delegate hears of the tap first, even when
     * preventsDeleting leaves the sticker in place.
     */
    private void singleTap(View v) {
        if(stickerViewDelegate != null)
            stickerViewDelegate.onStickerViewDidClose(this);
        if(!this.preventsDeleting) {
            final View parent = (View)v.getParent();
            if(parent != null) {
                final View superView = (View)parent.getParent();
                if(superView != null) {
                    parent.clearFocus();
                    ((ViewGroup)superView).removeView(parent);
                }
            }
        }
    }
    
    /**
     * The delegate is called only while the custom button is allowed; otherwise a tap does
     * nothing.
     */
    private void customTap(View v) {
        if(!this.preventsCustomButton) {
            if(stickerViewDelegate != null)
                stickerViewDelegate.onStickerViewDidCustomButtonTap(this);
        }
    }

    /**
     * Dims to 65% opacity while touched; with translucencySticker off, the alpha is left as it is
     * in both directions.
     */
    private void enableTransluceny(boolean isYes) {
        if(this.translucencySticker) {
            if(isYes) {
                setAlpha(0.65f);
            }else {
                setAlpha(1.0f);
            }
        }
    }

    /**
     * Always returns true, which keeps the rest of each gesture coming to this view after its down
     * event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The first touch reveals the handles; until then the check in ACTION_MOVE ignores
            // moves.
            if (isEditingHandlesHidden())
                showEditingHandles();
            enableTransluceny(true);
            touchStart.set(event.getRawX(),  event.getRawY());
            if (stickerViewDelegate != null)
                stickerViewDelegate.onStickerViewDidBeginEditing(this);
            PointF point = new PointF(event.getX(), event.getY());
            // The hit test uses the handle's bounds, and only starts a resize when resizing is
            // allowed.
            RectF rect = new RectF(resizingControl.getLeft(), resizingControl.getTop(),
                                   resizingControl.getRight(), resizingControl.getBottom());
            isResizing = !this.preventsResizing && rect.contains(point.x, point.y);
            if(isResizing){
                resizeTranslate(event);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!isEditingHandlesHidden()) {
                enableTransluceny(true);
                // Raw screen coordinates are used because the view moves under the finger;
                // view-local ones would shift with every setX/setY.
                PointF delta = new PointF(event.getRawX(), event.getRawY());
                if (isResizing) {
                    resizeTranslate(event);
                } else {
                    translateUsingTouchLocation(delta);
                    // Storing the new point makes each move apply only its own step.
                    touchStart.set(delta.x, delta.y);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            enableTransluceny(false);
            if (stickerViewDelegate != null)
                stickerViewDelegate.onStickerViewDidEndEditing(this);
            prevPoint.set(event.getX(), event.getY());
            isResizing = false;
            invalidate();
            break;
        // Cancel restores opacity and ends a resize but stores no prevPoint and does not redraw,
        // and it reports cancel rather than end to the delegate.
        case MotionEvent.ACTION_CANCEL:
            enableTransluceny(false);
            if (stickerViewDelegate != null)
                stickerViewDelegate.onStickerViewDidCancelEditing(this);
            isResizing = false;
            break;
        default:
            break;
        }
	return true;
    }

    /**
     * Sets the frame to x1..x2 by y1..y2 through RelativeLayout margins; (10,20,110,70) gives
     * 100x50 at margins (10,20). Params must be RelativeLayout ones or null.
     */
    public void setFrameBounds(int x1,int y1,int x2,int y2) {
        int w = x2-x1, h = y2-y1;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        if(params == null)
            params = new RelativeLayout.LayoutParams(w, h);
        else {
            params.width = w;
            params.height = h;
        }
        // A value of 0 removes the parent-alignment rules so the margins alone place the frame.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.leftMargin = x1;
        params.topMargin = y1;
        setLayoutParams(params);

        requestLayout();
    }

    /**
     * Stored twice: as the current floor and as the floor onSizeChanged keeps when it recomputes
     * from the size.
     */
    public void setMinHeight(float minHeight) {
        this.minHeight = this.requiredMinHeight = minHeight;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = this.requiredMinWidth = minWidth;
    }
    
    public void setPreventsCustomButton(boolean preventsCustomButton) {
        this.preventsCustomButton = preventsCustomButton;
    }

    public void setPreventsDeleting(boolean preventsDeleting) {
        this.preventsDeleting = preventsDeleting;
    }

    public void setPreventsLayoutWhileResizing(boolean preventsLayoutWhileResizing) {
        this.preventsLayoutWhileResizing = preventsLayoutWhileResizing;
    }
    
    public void setPreventsPositionOutsideSuperview(boolean preventsPositionOutsideSuperview) {
        this.preventsPositionOutsideSuperview = preventsPositionOutsideSuperview;
    }
    
    public void setPreventsResizing(boolean preventsResizing) {
        this.preventsResizing = preventsResizing;
    }

    public void setStickerViewDelegate(StickerViewDelegate stickerViewDelegate) {
        this.stickerViewDelegate = stickerViewDelegate;
    }

    public void setTranslucencySticker(boolean translucencySticker) {
        this.translucencySticker = translucencySticker;
    }

    public void showCustomHandle() {
        if (customControl != null)
            customControl.setVisibility(View.VISIBLE);
    }

    public void showDelHandle() {
        if (deleteControl != null)
            deleteControl.setVisibility(View.VISIBLE);
    }

    /**
     * Each handle is shown only if its action is allowed and hidden otherwise; the border is
     * shown, which is what ends the hidden state.
     */
    public void showEditingHandles() {
        if(!this.preventsCustomButton) {
            if (customControl != null)
                customControl.setVisibility(View.VISIBLE);
        }else{
            if (customControl != null)
                customControl.setVisibility(View.GONE);
        }
        if(!this.preventsDeleting) {
            if (deleteControl != null)
                deleteControl.setVisibility(View.VISIBLE);
        }else{
            if (deleteControl != null)
                deleteControl.setVisibility(View.GONE);
        }
        if(!this.preventsResizing) {
            if (resizingControl != null)
                resizingControl.setVisibility(View.VISIBLE);
        }else{
            if (resizingControl != null)
                resizingControl.setVisibility(View.GONE);
        }
        if (borderView != null) {
            borderView.setVisibility(View.VISIBLE);
        }
    }
}
