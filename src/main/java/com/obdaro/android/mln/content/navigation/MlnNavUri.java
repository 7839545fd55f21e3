package com.obdaro.android.mln.content.navigation;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.functions.Func1;

/**
 * Navigation URI: mln://local/nav/{categoryId}/{subcategoryId}/{articleGuid}, each part optional
 * from the right. With no parts it points at the root of the app.
 */
public class MlnNavUri implements ResolvableMlnUri {

    public static final String TAG = MlnNavUri.class.getSimpleName();

    public static final String ACTION = "nav";

    /**
     * Null means absent. parseUri makes sure a set part has every part to its left set; the
     * constructors do not check this.
     */
    final String categoryId;

    final String subcategoryId;

    final String articleGuid;

    public MlnNavUri() {
        this(null, null, null);
    }

    public MlnNavUri(String categoryId) {
        this(categoryId, null, null);
    }

    public MlnNavUri(String categoryId, String subcategoryId) {
        this(categoryId, subcategoryId, null);
    }

    public MlnNavUri(String categoryId, String subcategoryId, String articleGuid) {
        this.categoryId = categoryId;
        this.subcategoryId = subcategoryId;
        this.articleGuid = articleGuid;
    }

    /**
     * Get a navigation uri from a string uri
     *
     * @param uriString a MLN uri
     * @return A navigation URI
     */
    public static MlnNavUri parseUri(String uriString) {
        // Throws IllegalArgumentException if the string is not a valid URI; the scheme is checked
        // in ResolvableMlnUris.parseUri.
        final URI uri = URI.create(uriString);
        // Element 0 is the action, then category, subcategory and article.
        final ImmutableList<String> pathElements = ResolvableMlnUris.getPathElements(uri);

        final String action = Iterables.get(pathElements, 0, null);
        // An empty segment counts as missing, so "nav//7" fails the category check.
        final String categoryId = Strings.emptyToNull(Iterables.get(pathElements, 1, null));
        final String subcategoryId = Strings.emptyToNull(Iterables.get(pathElements, 2, null));
        final String articleGuid = Strings.emptyToNull(Iterables.get(pathElements, 3, null));

        String parseError = null;

        // The checks run left to right and only the first error is reported.
        if (action == null || !ACTION.equals(action)) {
            parseError = "Action must be " + ACTION;
        } else if (subcategoryId != null && categoryId == null) {
            parseError = "Must specify a category when specifying a subcategory";
        } else if (articleGuid != null && subcategoryId == null) {
            parseError = "Must specify a subcategory when specifying an article";
        }

        if (parseError != null) {
            throw new IllegalArgumentException(parseError + ", uri was " + uriString);
        }

        // Path elements after the fourth are ignored.
        return new MlnNavUri(categoryId, subcategoryId, articleGuid);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("categoryId", categoryId)
                .add("subcategoryId", subcategoryId)
                .add("articleGuid", articleGuid)
                .toString();
    }

    @Override
    public boolean hasCategory() {
        return categoryId != null;
    }

    @Override
    public boolean hasSubcategory() {
        return subcategoryId != null;
    }

    @Override
    public boolean hasArticle() {
        return articleGuid != null;
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // Without a category this matches nothing, and the hasCategory check keeps
                // categoryId.equals from running on null.
                return hasCategory() && categoryId.equals(category.getId());
            }
        };
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                // Without a subcategory this matches nothing.
                return hasSubcategory() && subcategoryId.equals(subcategory.getId());
            }
        };
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // Exact, case-sensitive match of the GUID.
                return hasArticle() && articleGuid.equals(article.getGuid());
            }
        };
    }

    /**
     * hashCode is not overridden alongside this, as in MlnJumpUri.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        // A subclass instance can be equal too. The parts are compared null-safely.
        if (o != null && o instanceof MlnNavUri) {
            MlnNavUri that = (MlnNavUri) o;
            equal = Objects.equal(categoryId, that.categoryId)
                    && Objects.equal(subcategoryId, that.subcategoryId)
                    && Objects.equal(articleGuid, that.articleGuid);
        }
        return equal;
    }
}
