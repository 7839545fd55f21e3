/*
 * Binds the simplest native article view: after the base binding it only sets the plain title,
 * with no icon, media or click handling.
 */
package com.obdaro.android.ui.article.views.controllers

import android.view.View

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory

class ImagelessController(nativeView: View) : NativeController(nativeView) {
    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        configureTitle(titleView, article.title)
    }
}
