package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.FeedPathProvider

/** The articles of one feed-path provider, collected into one list. */
data class ResolvedContent<PROVIDER : FeedPathProvider>(val provider: PROVIDER, val content: List<Article>)
