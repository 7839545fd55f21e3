/*
 * Adapts an immutable snapshot of articles to rows inflated from one layout, each bound by an
 * ArticleViewHolder. swapArticles replaces the whole snapshot and rebinds every row. A row tap
 * hands the bound article to the listener given at construction.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of an article stream: thumbnail (the article's first image), title and byline.
 */
public class ArticleStreamAdapter extends RecyclerView.Adapter<ArticleStreamAdapter.ArticleViewHolder> {

    /**
     * Starts empty, so the adapter can be attached before any data arrives.
     */
    private List<Article> articles = ImmutableList.of();
    private final OnArticleClickListener listener;

    public ArticleStreamAdapter(OnArticleClickListener listener) {
        this.listener = listener;
    }

    public void swapArticles(List<Article> newArticles) {
        // Copied, so later changes to the caller's list do not alter rows under the RecyclerView;
        // the copy rejects null elements. notifyDataSetChanged then rebinds every visible row.
        articles = ImmutableList.copyOf(newArticles);
        notifyDataSetChanged();
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.categoryviewer_article_item, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        holder.bind(articles.get(position));
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public interface OnArticleClickListener {
        void onArticleClicked(Article article);
    }

    /**
     * Inner class, so row taps reach the adapter's listener. The bound article is replaced on each
     * bind as rows are recycled.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView thumbnail;
        private final TextView title;
        private final TextView byline;
        private Article article;

        ArticleViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.articleThumbnail);
            title = (TextView) itemView.findViewById(R.id.articleTitle);
            byline = (TextView) itemView.findViewById(R.id.articleByline);
            itemView.setOnClickListener(this);
        }

        void bind(Article article) {
            this.article = article;
            title.setText(article.getTitle());
            // The publication time is read as epoch milliseconds and formatted in the default
            // locale with a medium date and a short time. A null time leaves out the date part.
            String date = article.getPubEpoch() != null
                    ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                            .format(new Date(article.getPubEpoch()))
                    : null;
            // Joins author and date with " | ", skipping whichever is missing. An author plus a
            // date gives "author | date", an empty or null author gives only the date, and neither
            // gives an empty byline.
            byline.setText(Joiner.on(" | ").skipNulls().join(Strings.emptyToNull(article.getAuthor()), date));

            MediaItem image = Iterables.getFirst(article.getMedia(MediaItem.MediaType.IMAGE), null);
            String imageUrl = image != null && image.getEntry() != null ? image.getEntry().getUrl() : null;
            // Rows without an image hide the thumbnail and cancel any load still pending for this
            // recycled view, so an earlier article's picture cannot land in it later.
            if (Strings.isNullOrEmpty(imageUrl)) {
                Picasso.get().cancelRequest(thumbnail);
                thumbnail.setVisibility(View.GONE);
            } else {
                thumbnail.setVisibility(View.VISIBLE);
                // fit() waits until the view is measured, then the image is scaled and cropped to
                // fill the thumbnail.
                Picasso.get().load(imageUrl).fit().centerCrop().into(thumbnail);
            }
        }

        @Override
        public void onClick(View v) {
            // A tap before the first bind finds no article and does nothing.
            if (article != null) {
                listener.onArticleClicked(article);
            }
        }
    }
}
