/*
 * Shows articles as grid tiles, each tile sized to one column of the parent's width. swapArticles
 * keeps only articles that have an image or multimedia, stores them as an immutable list and
 * redraws everything. Taps reach the GalleryOpener that is handed to every view holder.
 */
package com.obdaro.android.mln.categoryviewer;

import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.android.mln.images.ImageTileView;
import com.obdaro.mlndata.content.Article;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class MultiGalleryGridAdapter extends RecyclerView.Adapter<MultiGalleryViewHolder> {
    private static final String TAG = MultiGalleryGridAdapter.class.getSimpleName();
    /**
     * Empty until the first swap, so the count starts at 0. The list is replaced, never modified.
     */
    private List<Article> articles = Collections.emptyList();
    private final GalleryOpener opener;
    /**
     * Number of grid columns. Tile width is the parent width divided by this.
     */
    private final int spanCount;

    public MultiGalleryGridAdapter(GalleryOpener opener, int spanCount) {
        this.opener = opener;
        this.spanCount = spanCount;
    }

    @Override
    public MultiGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MultiGalleryTileView galleryTileView = new MultiGalleryTileView(parent.getContext());
        // Float division, then rounding. For example, 1080 px over 3 columns gives 360, and 1000
        // px over 3 gives 333.
        int viewWidth = Math.round((float)parent.getWidth() / spanCount);
        int viewHeight = ImageTileView.getApproxHeight(viewWidth);
        galleryTileView.setRequestableSize(viewWidth, viewHeight);
        return new MultiGalleryViewHolder(galleryTileView, opener);
    }

    @Override
    public void onBindViewHolder(MultiGalleryViewHolder holder, int position) {
        Article article = articles.get(position);
        holder.setArticle(article);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public void swapArticles(List<Article> articles) {
        // The filtered copy leaves the caller's list untouched, and skipped articles are only
        // logged.
        ImmutableList.Builder<Article> builder = new ImmutableList.Builder<>();
        for(Article candidate: articles) {
            if (candidate.hasImage() || candidate.hasMultimedia()) {
                builder.add(candidate);
            } else {
                Timber.d("Refusing to add article with no image or multimedia.  Article Guid " + candidate.getGuid());
            }
        }

        this.articles = builder.build();

        // The whole data set is replaced, so every item is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Supplied by the owner to open the gallery for a tapped article.
     */
    public interface GalleryOpener {
        void openGallery(Article article);
    }
}
