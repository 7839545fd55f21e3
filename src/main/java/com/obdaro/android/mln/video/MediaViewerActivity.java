package com.obdaro.android.mln.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Plays one video or audio item of an article: the article is found by its GUID in the
 * subcategory that the target URI names, and the item by its type and position among the
 * article's items of that type.
 */
public class MediaViewerActivity extends ArticleViewBaseActivity {
    private static final String TAG = MediaViewerActivity.class.getSimpleName();
    public static final String EXTRA_ARTICLE_ID = TAG + ".EXTRA_ARTICLE_ID";
    public static final String EXTRA_ITEM_POSITION = TAG + ".EXTRA_ITEM_POSITION";
    public static final String EXTRA_ITEM_CLASS = TAG + ".EXTRA_ITEM_CLASS";

    private VideoView mPlayer;
    private String mArticleId;
    private int mItemPosition;
    private MediaItem.MediaType mMediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base activity may already have finished in its own onCreate. Nothing more is set up
        // then.
        if (isFinishing()) {
            return;
        }
        Intent data = getIntent();
        mArticleId = data.getStringExtra(EXTRA_ARTICLE_ID);
        // A missing position extra means the first item of the type.
        mItemPosition = data.getIntExtra(EXTRA_ITEM_POSITION, 0);
        mMediaType = (MediaItem.MediaType) data.getSerializableExtra(EXTRA_ITEM_CLASS);
        // Without an id or type there is nothing to look up, so the screen closes before
        // inflating. mPlayer stays null, and onPause allows for that.
        if (Strings.isNullOrEmpty(mArticleId) || mMediaType == null) {
            finish();
            return;
        }
        setContentView(R.layout.media_viewer);
        mPlayer = (VideoView) findViewById(R.id.mediaPlayer);
        mPlayer.setMediaController(new MediaController(this));
    }

    @Override
    protected void onContentAvailable() {
        Article article = null;
        // The loop does not break, so with duplicate GUIDs the last match wins.
        for (Article a : getArticles()) {
            if (Objects.equal(a.getGuid(), mArticleId)) {
                article = a;
            }
        }
        if (article == null) {
            finish();
            return;
        }
        List<MediaItem> items = article.getMedia(mMediaType);
        // An out-of-range position or an item without an entry closes the screen instead of
        // throwing.
        if (mItemPosition < 0 || mItemPosition >= items.size()
                || items.get(mItemPosition).getEntry() == null) {
            finish();
            return;
        }
        MediaItem item = items.get(mItemPosition);
        MLNSession session = getSession();
        // The view is recorded each time content arrives, before playback starts.
        session.recordEvent(session.getEventFactory().createMediaViewEvent(
                article.getGuid(), mMediaType.name(), Strings.nullToEmpty(article.getTitle()),
                getSubcategory().getName(), mMediaType));
        mPlayer.setVideoURI(Uri.parse(item.getEntry().getUrl()));
        mPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }
}
