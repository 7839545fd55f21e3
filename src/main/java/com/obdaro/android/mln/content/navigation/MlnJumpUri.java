package com.obdaro.android.mln.content.navigation;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.Observable;
import rx.functions.Func1;

public class MlnJumpUri implements ResolvableMlnUri {

    public static final String TAG = MlnJumpUri.class.getSimpleName();

    public static final String ACTION = "jump";
    public static final String JUMP_LABEL_SUBCATEGORY_TYPE = "subcategoryType";
    public static final String TARGET_LABEL_ARTICLE_GUID = "article";

    /**
     * Subcategory type to jump to; both hasCategory and hasSubcategory depend on it being
     * non-null.
     */
    final SubcategoryType type;

    /**
     * Guid of the target article, or null when the jump stops at the subcategory.
     */
    final String articleId;

    public MlnJumpUri(SubcategoryType type) {
        this(type, null);
    }

    public MlnJumpUri(SubcategoryType type, String articleId) {
        this.type = type;
        this.articleId = articleId;
    }

    /**
     * Get a navigation uri from a string uri
     *
     * @param uriString a MLN uri
     * @return A navigation URI
     */
    public static MlnJumpUri parseUri(String uriString) {
        // The scheme is not checked here; ResolvableMlnUris.parseUri checks it before dispatching
        // to this method.
        final URI uri = URI.create(uriString);
        final ImmutableList<String> pathElements = ResolvableMlnUris.getPathElements(uri);

        // Missing segments read as null instead of throwing, e.g. the path
        // /jump/subcategoryType/wx yields action "jump", label "subcategoryType", type "wx" and a
        // null target label and target.
        final String action = Iterables.get(pathElements, 0, null);
        final String jumpLabel = Iterables.get(pathElements, 1, null);
        final String jumpType = Iterables.get(pathElements, 2, null);
        final String targetLabel = Iterables.get(pathElements, 3, null);
        final String target = Iterables.get(pathElements, 4, null);

        String parseError = null;

        // Checks run in this order and only the first failure is reported; the target label is
        // optional, but once present it must be "article" and be followed by a non-empty guid.
        if (action == null || !ACTION.equals(action)) {
            parseError = "Action must but " + ACTION;
        } else if (jumpLabel == null || !JUMP_LABEL_SUBCATEGORY_TYPE.equals(jumpLabel)) {
            parseError = "Jump label must be " + JUMP_LABEL_SUBCATEGORY_TYPE;
        } else if (targetLabel != null && !TARGET_LABEL_ARTICLE_GUID.equals(targetLabel)) {
            parseError = "Target label must but " + TARGET_LABEL_ARTICLE_GUID;
        } else if (Strings.isNullOrEmpty(jumpType)) {
            // jumpLabel is always "subcategoryType" here, since the earlier branch rejected
            // anything else; an empty segment such as .../subcategoryType//article/x fails this
            // check.
            parseError = "Must specify " + jumpLabel;
        } else if (targetLabel != null && Strings.isNullOrEmpty(target)) {
            parseError = "Must specify a target when using " + TARGET_LABEL_ARTICLE_GUID;
        }

        if (parseError != null) {
            throw new IllegalArgumentException(parseError + ", uri was " + uriString);
        }

        // target is null when no article segment was given, which makes hasArticle false.
        return new MlnJumpUri(SubcategoryType.getType(jumpType), target);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("SubcategoryType", type.toString())
                .add("articleId", articleId)
                .toString();
    }

    @Override
    public boolean hasCategory() {
        // A jump has no category of its own; it counts as having one whenever a subcategory type
        // is set, and the category filter finds it through its subcategories.
        return type != null;
    }

    @Override
    public boolean hasSubcategory() {
        return type != null;
    }

    @Override
    public boolean hasArticle() {
        return articleId != null;
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // exists emits exactly one boolean, so single on the blocking form returns it
                // synchronously; the walk over subcategories is skipped entirely when no type is
                // set.
                return hasCategory()
                        && Observable.from(category.getSubcategories())
                        .exists(getSubcategoryFilter())
                        .toBlocking()
                        .single();
            }
        };
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return hasSubcategory() && type.equals(subcategory.getSubcategoryType());
            }
        };
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // hasArticle is checked first, so a jump without an article id matches no article.
                return hasArticle() && articleId.equals(article.getGuid());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        // Two jumps with equal type and equal (possibly both null) article id are equal.
        if(o != null && o instanceof MlnJumpUri) {
            MlnJumpUri that = (MlnJumpUri) o;
            equal = Objects.equal(type, that.type) && Objects.equal(articleId, that.articleId);
        }
        return equal;
    }
}
