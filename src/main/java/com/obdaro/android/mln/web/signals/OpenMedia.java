/*
 * Open signal that opens one media item of an article, chosen by media type and position.
 * getIntent forwards the subcategory, its parent category, the article, the stored type and the
 * index to ArticleIntentFactory. handleIntent starts whatever intent it is given on the context.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.ui.article.utils.ArticleIntentFactory;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenMedia extends OpenSignal {

	private MediaItem.MediaType type;
	private int index;

	public OpenMedia(final MediaItem.MediaType type, final int index) {
		this.type = type;
		this.index = index;
	}

	@Override
	public Optional<Intent> getIntent(Context context, final Subcategory subcategory, final Article article,
									  final ImmutableList<Article> similarArticles) {

		// subcategory must not be null, because getParent() is called on it directly.
		return ArticleIntentFactory.getInteractionIntent(context, subcategory.getParent(), subcategory, article, type,
				index);
	}

	@Override
	public void handleIntent(Context context, Intent intent) {
		context.startActivity(intent);
	}

	public int getTargetIndex() {
		return index;
	}

	public MediaItem.MediaType getTargetType() {
		return type;
	}
}
