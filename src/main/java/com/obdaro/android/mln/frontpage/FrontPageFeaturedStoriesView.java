/*
 * Draws a featured-stories cell: a two-child image flipper overlaid with gradients, a category
 * title, a list of article titles, a divider and a "more content" line, all sized and placed
 * manually from resource ratios in either a wide or a phone arrangement. setArticles keeps only
 * titled articles and calls updateArticles, which fills the title list and calls refreshImage.
 * refreshImage picks the next visible article that has a thumbnail, falling back to the
 * subcategory image, and has Picasso load it into the hidden flipper child. When the bitmap
 * arrives, FrontPageTarget calls onImageDisplayed, which flips to that child and highlights the
 * matching title. mLastRequestedImageIndex, mCurrentImageIndex and mDisplayer carry this cycle's
 * state between calls, and each onTick from the owning item advances it.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.FontUtils;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.List;

public class FrontPageFeaturedStoriesView extends ViewGroup implements FrontPageFlexibleTextView.OnTextClickedListener {
  public static final String TAG = FrontPageFeaturedStoriesView.class.getSimpleName();

  public static interface OnArticleClickListener {
    void onArticleClick(View view, Article article);
  }

  /**
   * Marks the subcategory image instead of an article position; it is also passed to setActiveText
   * to clear the highlighted title.
   */
  private static final int CATEGORY_IMAGE = -1;

  private static final int TITLE_ANIMATION_DURATION = 500;

  /**
   * The title fade-in runs only for the first non-empty article list.
   */
  private boolean mAnimateEntry = true;
  /**
   * Both image indexes start at CATEGORY_IMAGE, so this flag lets the very first refreshImage load
   * even though the requested index equals the current one.
   */
  private boolean mFirstImage = true;

  /**
   * Position refreshImage searches from next; mCurrentImageIndex is the position whose image is
   * actually on screen.
   */
  private int mLastRequestedImageIndex = CATEGORY_IMAGE;
  private int mCurrentImageIndex = CATEGORY_IMAGE;

  private int mImageFadeDuration;

  private float mViewRatio;
  private float mImageRatio;
  private float mHorizontalGradientRatio;
  private float mVerticalGradientRatio;
  private float mArticleListOverlapRatio;

  private boolean mUseWideLayout;

  /**
   * The Picasso load in progress, or null when none is pending.
   */
  private FrontPageTarget mDisplayer;

  private ViewFlipper mImageFlipper;
  private View mVerticalGradientView;
  private View mHorizontalGradientView;

  private TextView mTitleView;
  private FrontPageFlexibleTextView mArticleListView;
  private View mArticleListDividerView;
  private TextView mMoreContentView;

  private Subcategory mSubcategory;
  private ImmutableList<Article> mArticleList = ImmutableList.of();

  /**
   * Held weakly, so the view does not keep its listener alive; once the listener is collected,
   * title clicks are ignored.
   */
  private WeakReference<OnArticleClickListener> wListener = new WeakReference<>(null);

  /**
   * {@inheritDoc}
   */
  public FrontPageFeaturedStoriesView(Context context) {
    super(context);
    init(context);
  }

  /**
   * {@inheritDoc}
   */
  public FrontPageFeaturedStoriesView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * {@inheritDoc}
   */
  public FrontPageFeaturedStoriesView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public void setSubcategory(Subcategory subcategory) {
    mSubcategory = subcategory;

    // A null subcategory clears both title texts.
    String title = null;
    if (mSubcategory != null) {
      // Use the parent category name as title
      title = subcategory.getParent().getName();
    }
    mTitleView.setText(title);
    mMoreContentView.setText(title);

    // Reloads the image because the subcategory image is the fallback when no article has a
    // thumbnail.
    refreshImage();
  }

  public void setArticles(List<Article> articles) {
    ImmutableList.Builder<Article> builder = ImmutableList.builder();

    // Untitled articles are dropped here, so mArticleList positions line up with the title list
    // given to mArticleListView; onTextClicked and refreshImage rely on that match.
    for (Article article : articles) {
      if (!Strings.isNullOrEmpty(article.getTitle())) {
        builder.add(article);
      }
    }

    mArticleList = builder.build();

    updateArticles();
  }

  public void setArticleClickListener(OnArticleClickListener listener) {
    wListener = new WeakReference<>(listener);
  }

  private void init(Context context) {
    // Inflated with attachToRoot true, so the layout's views become direct children that onMeasure
    // and onLayout size and place.
    LayoutInflater.from(context).inflate(R.layout.frontpage_article_list_view, this, true);

    mImageFlipper = (ViewFlipper) findViewById(R.id.articleImage);
    mVerticalGradientView = findViewById(R.id.verticalGradient);
    mHorizontalGradientView = findViewById(R.id.horizontalGradient);
    mTitleView = (TextView) findViewById(R.id.articleTitle);
    mArticleListView = (FrontPageFlexibleTextView) findViewById(R.id.articleList);
    mArticleListDividerView = findViewById(R.id.divider);
    mMoreContentView = (TextView) findViewById(R.id.moreContent);

    FontUtils.setTypeface(mTitleView, FontUtils.InternalFont.ROBOTO_MEDIUM);
    FontUtils.setTypeface(mMoreContentView, FontUtils.InternalFont.ROBOTO_MEDIUM);

    // Stays hidden until updateArticles first receives articles and fades it in.
    mTitleView.setVisibility(GONE);

    mArticleListView.setOnTextClickedListener(this);

    // Read layout ratios
    Resources resources = getResources();
    TypedValue value = new TypedValue();

    // Each ratio is read as a raw float value, so these dimen resources must hold plain float
    // values.
    resources.getValue(R.dimen.frontpage_article_list_view_ratio, value, true);
    mViewRatio = value.getFloat();

    resources.getValue(R.dimen.frontpage_article_list_image_ratio, value, true);
    mImageRatio = value.getFloat();

    resources.getValue(R.dimen.frontpage_article_list_horiz_gradient_ratio, value, true);
    mHorizontalGradientRatio = value.getFloat();

    resources.getValue(R.dimen.frontpage_article_list_vert_gradient_ratio, value, true);
    mVerticalGradientRatio = value.getFloat();

    resources.getValue(R.dimen.frontpage_article_list_image_overlap_ratio, value, true);
    mArticleListOverlapRatio = value.getFloat();

    mUseWideLayout = resources.getBoolean(R.bool.frontpage_article_list_use_wide_layout);

    mImageFadeDuration = resources
        .getInteger(R.integer.image_fade_duration);

    if (mUseWideLayout) {
      configureForWideLayout();
    } else {
      configureForPhoneLayout();
    }
  }

  private void configureForWideLayout() {
    // Use vertical gradient for wide layout
    mVerticalGradientView.setVisibility(VISIBLE);

    // Article text animation direction for wide layout
    mArticleListView.setAnimationDirection(1);
  }

  private void configureForPhoneLayout() {
    // Hide vertical gradient during phone layout
    mVerticalGradientView.setVisibility(GONE);

    // Article text animation direction for phone layout
    mArticleListView.setAnimationDirection(-1);
  }

  @Override
  public void onTextClicked(int index) {
    OnArticleClickListener listener = wListener.get();
    if (listener != null) {
      // The clicked index comes from the title list, which mirrors mArticleList one to one.
      listener.onArticleClick(this, mArticleList.get(index));
    }
  }

  public void refreshImage() {
    int imageIndex = mLastRequestedImageIndex;
    String url = null;

    // Find the next image url (if possible)
    if (!mArticleList.isEmpty()) {
      // Searches only the titles the list currently shows, starting after the last requested one
      // and wrapping, until a thumbnail is found; for example, last = 1 and count = 3 tries 2, 0,
      // then 1, and last = CATEGORY_IMAGE starts at 0. A count of 0 skips the loop and falls back
      // to the category image.
      for (int i = 0, count = mArticleListView
          .getVisibleTextCount(); i < count && url == null; i++) {
        imageIndex = (imageIndex + 1) % count;

        Article article = mArticleList.get(imageIndex);
        url = article.getThumbnailImage();
      }
    }

    // Found the image
    if (url != null) {

      // Save hint as last requested index
      mLastRequestedImageIndex = imageIndex;
    } else {

      // Cant get url for an article, using category instead
      imageIndex = CATEGORY_IMAGE;
      if (mSubcategory != null) {
        url = mSubcategory.getImageUrl();
      }
    }

    // No work to do when missing an image
    if (url == null) {
      return;
    }

    // Ignore task if the image is already displayed
    if (!mFirstImage && imageIndex == mCurrentImageIndex) {
      return;
    }
    mFirstImage = false;

    // Start the image loader
    Picasso picasso = Picasso.get();

    // Cancel the existing task
    if (mDisplayer != null) {
      // Cancelled so an earlier, slower load cannot flip the view after this one is requested.
      picasso.cancelRequest(mDisplayer);
    }

    // pick the next image view to display on
    int inactiveImageIndex = (mImageFlipper.getDisplayedChild() + 1) % 2;
    ImageView targetView = (ImageView) mImageFlipper.getChildAt(inactiveImageIndex);

    // Load into the inactive image view
    mDisplayer = new FrontPageTarget(this, targetView, imageIndex);
    picasso.load(url).into(mDisplayer);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Cancel active loads
    if (mDisplayer != null) {
      // Clearing the reference also lets a later refreshImage start fresh after reattachment.
      Picasso.get().cancelRequest(mDisplayer);
      mDisplayer = null;
    }
  }

  private void onImageDisplayed(int index) {
    // Transition to loaded view
    mImageFlipper.showNext();

    // Sync hint to article text
    if (index != CATEGORY_IMAGE) {
      // The matching title becomes active over the same duration as the image fade; the category
      // image leaves the highlight unchanged.
      mArticleListView.setActiveText(index, mImageFadeDuration);
    }

    // Clear loading tracker
    mDisplayer = null;

    // Save state
    mCurrentImageIndex = index;
  }

  private void updateArticles() {

    ImmutableList.Builder<String> titleBuilder = ImmutableList.builder();
    for (Article article : mArticleList) {
      titleBuilder.add(article.getTitle());
    }
    mArticleListView.setTextList(titleBuilder.build());

    // The default makes the next refreshImage start its search at article 0.
    int lastRequestedIndex = CATEGORY_IMAGE;

    // No articles to display, show only category image
    if (mArticleList.isEmpty()) {

      // With no articles, no title is highlighted and only the subcategory image can load.
      mArticleListView.setActiveText(CATEGORY_IMAGE, 0L);

    } else {

      String prefix = getResources().getString(R.string.fp_article_list_more_content_prefix);
      String moreContent = prefix+" "+mSubcategory.getParent().getName();
      mMoreContentView.setText(moreContent);

      // Image of the topmost article
      String url = mArticleList.get(0).getThumbnailImage();

      // Sync hint to article title
      int activeTextIndex = mArticleListView.getActiveTextIndex();
      // When no title is active yet and the top article's thumbnail is the same URL as the
      // category image, that image is treated as already showing article 0, so the search starts
      // after position 0.
      if (mSubcategory != null && activeTextIndex == CATEGORY_IMAGE) {

        // Mark the top article active if its image matches the category image
        String categoryImage = mSubcategory.getImageUrl();
        if (categoryImage != null && categoryImage.equals(url)) {

          mArticleListView.setActiveText(0, 0L);
          lastRequestedIndex = 0;
        }
      }

      if (mAnimateEntry) {
        // Fades the title from 0 back to its current alpha, starting after 250 ms and lasting 500
        // ms.
        float alpha = mTitleView.getAlpha();
        mTitleView.setAlpha(0.0f);
        mTitleView.setVisibility(VISIBLE);
        mTitleView.animate().setStartDelay(250L).setDuration(TITLE_ANIMATION_DURATION).alpha(alpha);
      }
      mAnimateEntry = false;
    }

    // Save state
    mLastRequestedImageIndex = lastRequestedIndex;

    // Update image
    refreshImage();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Get view bounds
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    // Apply aspect ratio layout
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
      // Without an exact height, height follows width; for example, width 1080 and ratio 1.5 give
      // height 720.
      height = (int) ((float) width / mViewRatio);
    }

    int availableWidth = width - getPaddingLeft() - getPaddingRight();
    int availableHeight = height - getPaddingTop() - getPaddingBottom();

    // Measure title
    mTitleView.measure(
        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));

    int imageWidth = width;
    int imageHeight = height;
    int remainingWidth = availableWidth;
    int remainingHeight = availableHeight;

    // Measure image
    if (mUseWideLayout) {

      // Wide: the image fills the full height, and the text column gets the remaining width plus
      // an overlap into the image; for example, height 600 and ratio 1.5 give image width 900, and
      // available width 1600 with overlap 0.2 leaves 1600 − 900 + 180 = 880.
      imageWidth = (int) ((float) imageHeight * mImageRatio);
      remainingWidth = availableWidth - imageWidth + (int) ((float) imageWidth * mArticleListOverlapRatio);

    } else {

      // For portrait images, base scale on image width instead of view
      imageHeight = (int) ((float) imageWidth / mImageRatio);
      // Phone: available height 1000, image height 720 and overlap 0.1 leave 1000 − 720 + 72 = 352
      // for the text stack.
      remainingHeight = availableHeight - imageHeight + (int) ((float) imageHeight * mArticleListOverlapRatio);
    }
    mImageFlipper.measure(
        MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

    // Measure horizontal gradient
    mHorizontalGradientView.measure(
        MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec((int) ((float) imageHeight * mHorizontalGradientRatio),
            MeasureSpec.EXACTLY));

    // Measure vertical gradient
    if (mVerticalGradientView.getVisibility() != GONE) {
      mVerticalGradientView.measure(
          MeasureSpec.makeMeasureSpec((int) ((float) imageWidth * mVerticalGradientRatio),
              MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
    }

    // View More Content text should be same width as article list
    mMoreContentView.measure(
        MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
    // The more-content line and the divider take their heights first, and the article list gets
    // whatever height remains.
    remainingHeight -= mMoreContentView.getMeasuredHeight();

    // Measure divider between text more content text view and article list view
    mArticleListDividerView.measure(
        MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(mArticleListDividerView.getLayoutParams().height, MeasureSpec.AT_MOST));
    remainingHeight -= mArticleListDividerView.getMeasuredHeight();

    // Measure the list with adjusted size
    mArticleListView.measure(
        MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));

    // Use normal layout
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Children are placed in this view's own coordinates, so the parent-relative bounds are
    // replaced.
    l = 0;
    t = 0;
    r = getMeasuredWidth();
    b = getMeasuredHeight();

    int imageWidth = mImageFlipper.getMeasuredWidth();
    int imageHeight = mImageFlipper.getMeasuredHeight();
    int lx;
    int ty;

    // Layout image
    mImageFlipper.layout(l, t, imageWidth, imageHeight);

    // Layout horizontal gradient
    lx = l;
    // The horizontal gradient hugs the bottom edge of the image and covers the fraction of its
    // height set by the ratio.
    ty = t + (imageHeight - (int) ((float) imageHeight * mHorizontalGradientRatio));
    mHorizontalGradientView.layout(lx, ty,
        lx + mHorizontalGradientView.getMeasuredWidth(),
        ty + mHorizontalGradientView.getMeasuredHeight());

    // Layout vertical gradient
    if (mVerticalGradientView.getVisibility() != GONE) {
      // The vertical gradient hugs the right edge of the image.
      lx = l + (imageWidth - (int) ((float) imageWidth * mVerticalGradientRatio));
      ty = t;
      mVerticalGradientView
          .layout(lx, ty, lx + mVerticalGradientView.getMeasuredWidth(),
              ty + mVerticalGradientView.getMeasuredHeight());
    }

    // Apply padding
    l += getPaddingLeft();
    t += getPaddingTop();
    r -= getPaddingRight();
    b -= getPaddingBottom();

    // Translate text views over image for wide layout
    if (mUseWideLayout) {
      // Wide: the text column starts where the overlap begins, replacing the left padding; for
      // example, image width 900 and overlap 0.2 give 720.
      l = imageWidth - (int) ((float) imageWidth * mArticleListOverlapRatio);
    }

    // Position More Content text
    lx = l;
    // The text is stacked upward from the bottom padding: the more-content line first, then the
    // divider above it.
    ty = b - mMoreContentView.getMeasuredHeight();
    mMoreContentView
        .layout(lx, ty, lx + mMoreContentView.getMeasuredWidth(),
            ty + mMoreContentView.getMeasuredHeight());
    ty -= mArticleListDividerView.getMeasuredHeight();

    // Dispay the divider between the article list and the more content textview
    lx = l;
    mArticleListDividerView.layout(lx, ty,
        lx + mArticleListDividerView.getMeasuredWidth(),
        ty + mArticleListDividerView.getMeasuredHeight());

    // Position article list
    int articleListHeight = mArticleListView.getMeasuredHeight();
    if (mUseWideLayout) {

      // For example, b = 580, t = 20 and a list height of 300 give ty = 130.
      ty = (b - t - articleListHeight) / 2;
      mArticleListView.layout(l, ty, l + mArticleListView.getMeasuredWidth(),
          ty + articleListHeight);

      // Position title with respect to image region
      lx = getPaddingLeft();
      ty = b - mTitleView.getMeasuredHeight();
      mTitleView.layout(lx, ty, lx + mTitleView.getMeasuredWidth(),
          ty + mTitleView.getMeasuredHeight());

    } else {
      // Phone: the list ends at the divider's top, and the title is placed directly above the
      // list.
      ty -= articleListHeight;
      mArticleListView.layout(l, ty, l + mArticleListView.getMeasuredWidth(),
          ty + articleListHeight);

      // Position title with respect to article list
      lx = l;
      ty = ty - mTitleView.getMeasuredHeight();
      mTitleView.layout(lx, ty, lx + mTitleView.getMeasuredWidth(),
          ty + mTitleView.getMeasuredHeight());
    }
  }

  /**
   * Holds the view and image view weakly so a pending load does not keep them alive; index tells
   * onImageDisplayed which article the bitmap belongs to.
   */
  private static class FrontPageTarget implements Target {
    private final int index;

    private boolean isCanceled = false;

    private final  WeakReference<ImageView> wImageView;
    private final WeakReference<FrontPageFeaturedStoriesView> wView;

    public FrontPageTarget(FrontPageFeaturedStoriesView view, ImageView target, int index) {
      this.index = index;
      this.wImageView = new WeakReference<>(target);
      this.wView = new WeakReference<>(view);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

      ImageView imageView = wImageView.get();
      if (imageView != null) {
        // The bitmap goes into the hidden child before onImageDisplayed flips to it.
        imageView.setImageBitmap(bitmap);
      }

      FrontPageFeaturedStoriesView view = wView.get();
      if (view != null) {
        view.onImageDisplayed(index);
      }
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
      // Leave image with previous content on screen during load
    }
  }
}
