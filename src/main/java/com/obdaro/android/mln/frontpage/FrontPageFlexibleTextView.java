/*
 * Shows a vertical list of text labels, one inflated IndicatorFrame per entry, and highlights one
 * of them as active. setTextList copies the texts, grows the child pool up to MAX_VIEWS through
 * allocateChildViews and requests layout. onMeasure then sizes as many children as fit the height,
 * and onLayout places them bottom-aligned, slides newly created ones in with a staggered
 * animation, records how many fit in mVisibleCount and hides the rest. setActiveText fades and
 * un-indicates the previous active label and indicates the new one. Clicks on a label are passed
 * by its tag index to weakly held listeners.
 */
package com.obdaro.android.mln.frontpage;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.views.IndicatorFrame;
import com.obdaro.android.tools.data.FontUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A view that stacks {@link com.obdaro.android.mln.views.IndicatorFrame} children vertically, one per text entry.
 * <p>
 * Child views are reused/recycled heavily and therefore internal consistency can only be
 * assumed after {@link #requestLayout()} is called at the end of {@link #setTextList(java.util.Collection)}.
 */
public class FrontPageFlexibleTextView extends ViewGroup implements View.OnClickListener {

    public static final String TAG = FrontPageFlexibleTextView.class.getSimpleName();

    /**
     * Upper bound on the child pool; texts past this index stay in mTextList but never get a view.
     */
    public static final int MAX_VIEWS = 15;

    /**
     * Sentinel for "no index" in mActiveArticle, mLastActiveArticle and mAnimationSource, and for
     * mVisibleCount before the first layout; its value equals FROM_LEFT, so an unset animation
     * source slides children in from the left.
     */
    public static final int INVALID = -1;

    /**
     * Horizontal animation direction flag used to indicate animations should start offscreen to the left and animate into view.
     */
    public static final int FROM_LEFT = -1;
    /**
     * Horizontal animation direction flag used to indicate animations should start offscreen to the right and animate into view.
     */
    public static final int FROM_RIGHT = 1;

    /**
     * Receives the position of the clicked label in the list given to setTextList, read from the
     * tag set when the child was created.
     */
    public interface OnTextClickedListener {
        void onTextClicked(int selectedIndex);
    }

    /**
     * Read from float dimension resources in init; the active alpha goes to the indicated label,
     * the inactive one to all others.
     */
    private float mActiveAlpha;
    private float mInactiveAlpha;
    private ImmutableList<String> mTextList = ImmutableList.of();

    /**
     * Listeners are held weakly, so a caller must keep its own reference or the listener is
     * dropped on the next click.
     */
    private List<WeakReference<OnTextClickedListener>> wListeners = new ArrayList<>();

    /**
     * Index of the indicated label, or INVALID when none; onLayout also reads it to pick the final
     * alpha of a child that animates in.
     */
    private int mActiveArticle = INVALID;
    private int mLastActiveArticle = INVALID;

    private int mAnimationSource = INVALID;
    private final Interpolator mAnimationInterpolator = new DecelerateInterpolator();

    private final int ANIMATION_DURATION = 300;//ms
    private final int ANIMATION_STAGGER = 50;//ms

    /**
     * Vertical offset of the first child, calculated during {@link #onMeasure(int, int)}
     */
    private int mContentPad = 0;

    /**
     * Stores the number of visible units on screen, calculated during {@link #onLayout(boolean, int, int, int, int)}
     */
    private int mVisibleCount = INVALID;

    private boolean mAnimateNewChildren = true;

    /**
     * Pool of children in index order: entry i is the view for text i, and the list only grows,
     * being replaced by a longer immutable copy in allocateChildViews.
     */
    private List<IndicatorFrame> mLabelViews = Collections.emptyList();

    public FrontPageFlexibleTextView(Context context) {
        super(context);
        init();
    }

    public FrontPageFlexibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrontPageFlexibleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Replaces the displayed texts, allocating child views as needed.
     */
    public void setTextList(Collection<String> textList) {
        // Null is treated as an empty list, which leaves existing children in place but lets
        // onLayout set all of them GONE.
        if (textList == null) {
            mTextList = ImmutableList.of();
        } else {
            mTextList = ImmutableList.copyOf(textList);
        }

        // The views must exist before the loop below sets their text, so allocation runs first.
        allocateChildViews();

        // Texts beyond MAX_VIEWS have no child; with fewer texts than children, the extra children
        // keep stale text but are hidden at layout, since its loop stops at mTextList.size().
        int updateViewCount = Math.min(mTextList.size(), mLabelViews.size());

        for (int i = 0; i < updateViewCount; i++) {
            TextView child = (TextView) mLabelViews.get(i).findViewById(R.id.text);
            child.setText(mTextList.get(i));
        }

        requestLayout();
    }

    /**
     * Updates the animation direction used to animate in new children.
     *
     * @param direction the direction to set.
     *                  See: {@link #FROM_LEFT}
     *                  See: {@link #FROM_RIGHT}
     * @throws java.lang.IllegalStateException if an invalid direction value is specified.
     */
    public void setAnimationDirection(int direction) {
        // Only the two direction constants pass; INVALID or any other value throws
        // IllegalStateException.
        Preconditions.checkState(direction == FROM_LEFT || direction == FROM_RIGHT, "Invalid direction specified");

        mAnimationSource = direction;
    }

    public int getVisibleTextCount() {
        return mVisibleCount;
    }

    public void setActiveText(int index, long animationDuration) {
        // Only the upper bound is checked, so INVALID passes and clears the selection, while other
        // negative values fail at the list lookup.
        Preconditions.checkState(index < mLabelViews.size(), "Requested active index is > total number of children.  Index is " + index);

        if (mActiveArticle != INVALID) {
            final IndicatorFrame oldActive = mLabelViews.get(mActiveArticle);
            // A label in the laid-out range fades out over animationDuration; one outside it, or
            // any label before the first layout while mVisibleCount is INVALID, is reset at once.
            // Example: with 4 visible labels, an old active index of 6 takes the immediate branch.
            if (mActiveArticle < mVisibleCount) {
                ObjectAnimator uninidcate = ObjectAnimator.ofFloat(oldActive, "indicated", 1f, 0f);
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(oldActive, "alpha", mInactiveAlpha);

                final AnimatorSet set = new AnimatorSet().setDuration(animationDuration);
                set.playTogether(uninidcate, fadeOut);
                set.start();
            } else {
                oldActive.setAlpha(mInactiveAlpha);
                oldActive.setIndicated(0);
            }
        }

        // The new label animates even outside the visible range, from indicated 0 to 1 and from
        // its current alpha to the active alpha.
        if (index != INVALID) {
            final IndicatorFrame newActive = mLabelViews.get(index);

            ObjectAnimator indicate = ObjectAnimator.ofFloat(newActive, "indicated", 0f, 1f);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(newActive, "alpha", mActiveAlpha);


            final AnimatorSet set = new AnimatorSet().setDuration(animationDuration);
            set.playTogether(indicate, fadeIn);
            set.start();
        }

        // The indices change only after the block above, which still needs the old active index.
        mLastActiveArticle = mActiveArticle;
        mActiveArticle = index;
    }

    public int getActiveTextIndex() {
        return mActiveArticle;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer index set in allocateChildViews, unboxed here.
        int index = (int) v.getTag();

        Iterator<WeakReference<OnTextClickedListener>> iterator = wListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnTextClickedListener> wListener = iterator.next();
            OnTextClickedListener listener = wListener.get();
            if (listener != null) {
                listener.onTextClicked(index);
            } else {
                // Removing through the iterator drops garbage-collected listeners without breaking
                // the loop.
                iterator.remove();
            }
        }
    }

    public void setOnTextClickedListener(OnTextClickedListener listener) {
        // Listeners accumulate rather than replace one another, and the same listener added twice
        // is called twice.
        wListeners.add(new WeakReference<>(listener));
    }

    private void init() {
        TypedValue value = new TypedValue();

        Resources resources = getResources();
        // The alphas must be read before setTextList below, since allocateChildViews gives new
        // children mInactiveAlpha.
        resources.getValue(R.dimen.flexible_text_active_alpha, value, true);
        mActiveAlpha = value.getFloat();

        resources.getValue(R.dimen.flexible_text_inactive_alpha, value, true);
        mInactiveAlpha = value.getFloat();

        // In the layout editor, MAX_VIEWS sample headlines are filled in so the preview shows a
        // full list.
        if (isInEditMode()) {
            ImmutableList.Builder<String> listBuilder = new ImmutableList.Builder<>();
            for (int i = 0; i < MAX_VIEWS; i++) {
                listBuilder.add("Sample article headline " + i);
            }

            setTextList(listBuilder.build());
        }
    }

    private void allocateChildViews() {
        // Only missing children are created: with 5 existing views and 12 texts, indices 5 to 11
        // are inflated; with 20 texts the count stops at 15.
        int allocCount = Math.min(mTextList.size(), MAX_VIEWS);

        ImmutableList.Builder<IndicatorFrame> builder = new ImmutableList.Builder<IndicatorFrame>().addAll(mLabelViews);

        IndicatorFrame newChild;
        for (int i = mLabelViews.size(); i < allocCount; i++) {
            newChild = (IndicatorFrame) View.inflate(getContext(), R.layout.flexible_text_list_entry, null);
            FontUtils.setTypeface(((TextView) newChild.findViewById(R.id.text)), FontUtils.InternalFont.ROBOTO_MEDIUM);
            // The tag holds the child's index, which onClick passes to listeners.
            newChild.setTag(i);

            newChild.setOnClickListener(this);

            addView(newChild);
            builder.add(newChild);

            // INVISIBLE marks the child as new, so onLayout animates it in the first time it is
            // laid out.
            newChild.setVisibility(View.INVISIBLE);
            newChild.setAlpha(mInactiveAlpha);
        }
        mLabelViews = builder.build();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddedWidth = parentWidth - getPaddingLeft() - getPaddingRight();
        // AT_MOST lets each label be narrower than the padded width but never wider.
        int paddedWidthSpec = MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST);
        int paddedHeight = parentHeight - getPaddingTop() - getPaddingBottom();

        int contentHeight = 0;
        int contentWidth = 0;

        IndicatorFrame child;
        int childHeight;
        for (int i = 0; i < mLabelViews.size() && i < mTextList.size(); i++) {
            child = mLabelViews.get(i);
            child.measure(paddedWidthSpec, 0); //UNSPECIFIED height lets each child take its natural height
            childHeight = child.getMeasuredHeight();

            // Measuring stops at the first child that would overflow the padded height, so only a
            // leading run of labels counts toward the content size. Example: padded height 250 and
            // children of 100 each give a content height of 200.
            if (contentHeight + childHeight > paddedHeight)
                break;

            contentHeight += childHeight;
            contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
        }

        int measuredWidth = parentWidth;
        // Unless the width is exact, the view wraps the widest fitted child plus horizontal
        // padding.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            measuredWidth = Math.min(contentWidth, paddedWidth) + getPaddingLeft() + getPaddingRight();
        }

        int measuredHeight = parentHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            measuredHeight = getPaddingTop() + contentHeight + getPaddingBottom();
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        // The spare height above the content, so children sit at the bottom. Example: measured
        // 500, top padding 20, no bottom padding, content 300 gives a pad of 180. Bottom padding
        // is subtracted too.
        mContentPad = Math.max(measuredHeight - getPaddingTop() - getPaddingBottom() - contentHeight, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cursorTop = getPaddingTop() + mContentPad, cursorBottom = getMeasuredHeight() - getPaddingBottom();
        int cursorLeft = getPaddingLeft(), right = getMeasuredWidth() - getPaddingRight();

        int articleListSize = mTextList.size();
        int childCount = mLabelViews.size();

        IndicatorFrame child;
        int index, childWidth, childHeight;
        int animationDelay = 0;
        float finalAlpha;
        for (index = 0; index < childCount && index < articleListSize; index++) {
            child = mLabelViews.get(index);
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();

            // Uses the same fit test as onMeasure, so the children counted there are the ones laid
            // out here.
            if (cursorTop + childHeight > cursorBottom)
                break;

            child.layout(cursorLeft, cursorTop, cursorLeft + childWidth, cursorTop + childHeight);

            // Children set GONE by an earlier layout come back without animation, since only
            // INVISIBLE ones animate.
            if (mAnimateNewChildren && child.getVisibility() == INVISIBLE) {
                //Animate new Views
                finalAlpha = (index == mActiveArticle ? mActiveAlpha : mInactiveAlpha);

                child.setAlpha(0f);
                // The child starts one width off its slot, on the side chosen by mAnimationSource.
                // Example: cursorLeft 16, width 200 and FROM_RIGHT start it at x 216, and it
                // slides to 16.
                child.setX(cursorLeft + (mAnimationSource * childWidth));
                child.animate().setStartDelay(animationDelay).x(cursorLeft).alpha(finalAlpha).setInterpolator(mAnimationInterpolator).setDuration(ANIMATION_DURATION);
                // The delay grows only for animated children, so the third new child waits 100 ms.
                animationDelay += ANIMATION_STAGGER;
            }
            child.setVisibility(View.VISIBLE);

            cursorTop += childHeight;
        }

        // After the loop, index equals the number of children laid out, which getVisibleTextCount
        // returns and setActiveText compares against.
        mVisibleCount = index;

        // Children that did not fit, or have no text, are set GONE.
        while (index < childCount) {
            mLabelViews.get(index).setVisibility(View.GONE);
            index++;
        }
    }
}
