/*
 * Shows a popup bubble with an anchor image inside a parent, for subclasses that supply its
 * content. Construction inflates one of four base layouts chosen by getType. On the first layout
 * with a non-zero width, it sizes the body from getBodyParams, inflates getItemLayout into it and
 * leaves the bubble invisible. show places the bubble against a point in the parent, keeps it
 * inside the parent minus padding, aims the anchor at the point and runs a scale-in; hide runs a
 * scale-and-fade-out that ends invisible. mShowing holds the logical state and mAnimatorSet the
 * one current animation.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SBubbleBase extends RelativeLayout {
    private static final String TAG = "SBubbleBase";
    private static final boolean DEBUG = false;

    public static final int TYPE_DROP_DOWN = 0;
    public static final int TYPE_POP_UP = 1;
    public static final int TYPE_PUSH_LEFT = 2;
    public static final int TYPE_PUSH_RIGHT = 3;

    /**
     * The starting scale for show, the final scale for hide, and also the alpha the fade-out ends
     * at.
     */
    private static final float SCALE_EDGE = 0.5f;

    private AnimatorSet mAnimatorSet;

    public SBubbleBase(Context context) {
        this(context, null);
    }

    public SBubbleBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SBubbleBase(Context context, AttributeSet attrs,
                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private boolean mIsRtl;
    private boolean mLayoutPending;

    private void init() {
        // Read once here; show mirrors x against the parent's width when this is set.
        mIsRtl = SScreen.isRTL();

        final int layoutId;
        // getType runs during construction, before a subclass's own field initializers and
        // constructor body, so an override must not depend on them. Each base layout must contain
        // the slib_bub_lay_body and slib_bub_iv_anc ids, which later code uses without a null
        // check.
        switch (getType()) {
            case TYPE_POP_UP: layoutId = R.layout.slib_lay_bubble_up_view_base; break;
            case TYPE_PUSH_LEFT: layoutId = R.layout.slib_lay_bubble_left_view_base; break;
            case TYPE_PUSH_RIGHT: layoutId = R.layout.slib_lay_bubble_right_view_base; break;
            default: layoutId = R.layout.slib_lay_bubble_view_base; break;
        }
        inflate(getContext(), layoutId, this);

        // Width is normally still 0 inside the constructor, so setup usually waits for the
        // listener below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();

        } else {
            mLayoutPending = true;
        }

        // The listener stays attached; the flag limits setupViews to the first layout with a
        // non-zero width.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        RelativeLayout layBody = findViewById(R.id.slib_bub_lay_body);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layBody.getLayoutParams();
        BodyParams bodyParams = getBodyParams();
        params.width = bodyParams.width;
        params.height = bodyParams.height;
        layBody.setLayoutParams(params);
        inflate(getContext(), getItemLayout(), layBody);

        // A freshly set-up bubble is hidden and not showing until show is called.
        mShowing = false;
        setVisibility(INVISIBLE);
    }

    private boolean mShowing;

    /**
     * x and y are in the parent's coordinates, since they feed setX and setY. Placement reads the
     * current sizes of the bubble and the anchor, so setup and layout must already have run. RTL
     * example: a parent width of 400 and x of 100 give x 300.
     */
    public void show(final View parent, float x, float y) {
        mShowing = true;
        if (mIsRtl && parent != null) x = parent.getWidth() - x;
        switch (getType()) {
            case TYPE_POP_UP:
                setupUpType(parent, x, y);
                break;

            case TYPE_PUSH_LEFT:
                setupLeftType(parent, x, y);
                break;

            case TYPE_PUSH_RIGHT:
                setupRightType(parent, x, y);
                break;

            default:
                setupDownType(parent, x, y);
                break;
        }
        // Setting a click listener makes the bubble clickable, so taps on it are consumed instead
        // of reaching the views behind it.
        setOnClickListener(v -> {});
        goingToShow();
        setVisibility(VISIBLE);
        popUp();
    }

    /**
     * Centers the bubble on x, then clamps. The left edge is pushed to at least pp, then pulled
     * back if the right edge passes the parent width minus pp, so the right clamp wins for a
     * bubble too wide to fit. Example: width 200, x 50 and pp 10 give left -50, which is clamped
     * to 10.
     */
    private void setupVerticalType(final View parent, float x, float y) {
        float pp = parentPaddingHorizontal();
        View ivAnchor = findViewById(R.id.slib_bub_iv_anc);
        float aw = ivAnchor.getWidth();
        log("aw " + aw);
        float w = getWidth();
        log("w " + w);
        float left = x - w / 2;
        log("x " + left);
        if (left < pp) left = pp;
        if (parent != null) {
            float pw = parent.getWidth();
            log("pw " + pw);
            pw -= pp;
            float tx = left + w;
            if (tx > pw) {
                tx = tx - pw;
                log("diff " + tx);
                left -= tx;
            }
        }
        setX(left);
        // Keep the anchor pointing at the requested x
        float ax = x - left - aw / 2;
        ivAnchor.setX(ax);
        // Continuing the example with an anchor width of 20, ax is 50 - 10 - 10 = 30. Scaling
        // pivots at the anchor's x on the top edge.
        setPivotX(ax);
        setPivotY(0);
    }

    private void setupDownType(final View parent, float x, float y) {
        log("y " + y);
        log("x " + x);
        // Drop-down puts the bubble's top at y; pop-up, below, puts its bottom there.
        setY(y);
        setupVerticalType(parent, x, y);
    }

    private void setupUpType(final View parent, float x, float y) {
        log("y " + y);
        log("x " + x);
        setY(y - getHeight());
        setupVerticalType(parent, x, y);
    }

    /**
     * Vertical counterpart of setupVerticalType: centers on y, clamps to the parent's height minus
     * vertical padding, aims the anchor at y and pivots on the left edge at the anchor's y. x is
     * not clamped here.
     */
    private void setupHorizontalType(final View parent, float x, float y) {
        float pp = parentPaddingVertical();
        View ivAnchor = findViewById(R.id.slib_bub_iv_anc);
        float ah = ivAnchor.getHeight();
        log("ah " + ah);
        float h = getHeight();
        log("h " + h);
        float top = y - h / 2;
        log("y " + top);
        if (top < pp) top = pp;
        if (parent != null) {
            float ph = parent.getHeight();
            log("ph " + ph);
            ph -= pp;
            float ty = top + h;
            if (ty > ph) {
                ty = ty - ph;
                log("diff " + ty);
                top -= ty;
            }
        }
        setY(top);
        // Keep the anchor pointing at the requested y
        float ay = y - top - ah / 2;
        ivAnchor.setY(ay);
        setPivotX(0);
        setPivotY(ay);
    }

    private void setupLeftType(final View parent, float x, float y) {
        log("y " + y);
        log("x " + x);
        // Left-push puts the bubble's left edge at x; right-push, below, puts its right edge
        // there.
        setX(x);
        setupHorizontalType(parent, x, y);
    }

    private void setupRightType(final View parent, float x, float y) {
        log("y " + y);
        log("x " + x);
        setX(x - getWidth());
        setupHorizontalType(parent, x, y);
    }

    private void popUp() {
        // Cancels any running show or hide animation, so only one animation drives scale and alpha
        // at a time. Its listeners go first, so a cancelled hide does not hide the bubble.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // A cancelled fade-out may have left alpha partway down, and the scale-in never animates
        // alpha, so it is reset here.
        setAlpha(1);
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorList = new ArrayList<>();
        ObjectAnimator scaleX = new ObjectAnimator();
        scaleX.setTarget(this);
        scaleX.setPropertyName("scaleX");
        scaleX.setFloatValues(SCALE_EDGE, 1);
        animatorList.add(scaleX);
        ObjectAnimator scaleY = new ObjectAnimator();
        scaleY.setTarget(this);
        scaleY.setPropertyName("scaleY");
        scaleY.setFloatValues(SCALE_EDGE, 1);
        animatorList.add(scaleY);

        // An overshoot tension of 2 makes the scale pass 1 briefly before it settles, over 200 ms.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(2f));
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * When the bubble is not showing, any animation is cancelled and the bubble becomes invisible
     * at once, with no hook call.
     */
    public void hide() {
        if (!mShowing) {
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            setVisibility(View.INVISIBLE);
            setAlpha(1);
            return;
        }
        mShowing = false;
        goingToHide();
        scaleFadeOut();
    }

    private void scaleFadeOut() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorList = new ArrayList<>();
        ObjectAnimator scaleX = new ObjectAnimator();
        scaleX.setTarget(this);
        scaleX.setPropertyName("scaleX");
        scaleX.setFloatValues(1, SCALE_EDGE);
        animatorList.add(scaleX);
        ObjectAnimator scaleY = new ObjectAnimator();
        scaleY.setTarget(this);
        scaleY.setPropertyName("scaleY");
        scaleY.setFloatValues(1, SCALE_EDGE);
        animatorList.add(scaleY);
        ObjectAnimator alpha = new ObjectAnimator();
        alpha.setTarget(this);
        alpha.setPropertyName("alpha");
        alpha.setFloatValues(1, SCALE_EDGE);
        animatorList.add(alpha);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator());
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        // At the end the bubble turns invisible and alpha goes back to 1, so the next show starts
        // opaque; scale stays at SCALE_EDGE until popUp sets it again.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(View.INVISIBLE);
                setAlpha(1);
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Size for the body layout, in the units of ViewGroup.LayoutParams width and height.
     */
    public static class BodyParams {
        public int width;
        public int height;
    }

    public boolean isShowing() {
        return mShowing;
    }

    protected int getType() {
        return TYPE_DROP_DOWN;
    }

    protected abstract BodyParams getBodyParams();
    protected abstract int getItemLayout();
    protected abstract void goingToShow();
    protected abstract void goingToHide();
    /**
     * Margins kept clear at the parent's edges when clamping; both are zero by default.
     */
    protected float parentPaddingHorizontal() { return 0; }
    protected float parentPaddingVertical() { return 0; }

    public String getString(int id) {
        return getContext().getString(id);
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
