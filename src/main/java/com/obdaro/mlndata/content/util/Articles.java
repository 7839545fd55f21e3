/*
 * Collects static helpers over Article: a version checksum, lookup by guid, RxJava predicates on
 * guid, publish time, display end and media, functions that flatten articles into media items, and
 * a sort comparison. Most helpers return Func1 objects meant for filter or flatMap steps.
 * getArticle applies one of these filters itself and blocks for the first match. The checksum
 * depends on a shared Guava hash function that is seeded each time Hashing loads, so checksums are
 * comparable only within one process.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;
import rx.functions.Func1;

public enum Articles
{
    ;

    /**
     * goodFastHash(16) asks for at least 16 bits of output. Every hash here comes from this one
     * function, so all codes share a bit length, as combineUnordered requires.
     */
    private final static HashFunction QUICK_HASH_FUNC = Hashing.goodFastHash( 16 );

    /**
     * Hashes sourcePath plus sourceVersion only for the first article seen per sourcePath, adds a
     * hash of the total count, and combines them without regard to order, so reordering the input
     * gives the same string. Example: articles on paths p1, p1, p2 hash p1's first version, p2's
     * version and the count 3. A second p1 article with another version changes only the count.
     * Empty input hashes just the count 0.
     */
    public static String calculateVersionChecksum( final Iterable<Article> articles )
    {
        final Set<String> visitedSources = Sets.newHashSet();
        final Set<HashCode> visitedSourceVersions = Sets.newHashSet();
        int articleCount = 0;
        for ( final Article article : articles )
        {
            // Later articles with an already-seen sourcePath skip hashing and add only to
            // articleCount.
            if ( !visitedSources.contains( article.getSourcePath() ) )
            {
                visitedSources.add( article.getSourcePath() );
                final HashCode hc = QUICK_HASH_FUNC.hashString(
                        article.getSourcePath() + article.getSourceVersion(), Charsets.UTF_8 );
                visitedSourceVersions.add( hc );
            }
            articleCount++;
        }
        // throw the count of total articles into the mix, since only the first
        // article of each sourcePath is hashed above
        visitedSourceVersions.add( QUICK_HASH_FUNC.hashInt( articleCount ) );
        // The count hash is always added, so the set is never empty, which combineUnordered
        // requires.
        return Hashing.combineUnordered( visitedSourceVersions ).toString();
    }

    /**
     * Returns the first article whose guid equals articleId, or absent. The filter already drops
     * null elements, and map wraps each match in an Optional. defaultIfEmpty supplies absent, so
     * first() does not throw NoSuchElementException when nothing matches. Observable.from over a
     * collection emits on the calling thread.
     */
    public static Optional<Article> getArticle( @NotNull final String articleId, @NotNull Collection<Article> articles )
    {
        Optional<Article> foundArticle = Optional.absent();
        foundArticle = Observable.from( articles )
                .filter(getIdFilter(articleId))
                .map(new Func1<Article, Optional<Article>>()
                {
                    @Override
                    public Optional<Article> call(final Article article)
                    {
                        return Optional.fromNullable(article);
                    }
                })
                .defaultIfEmpty( Optional.<Article>absent() )
                .toBlocking()
                .first();

        return foundArticle;
    }

    public static Func1<Article, Boolean> getIdFilter( final String guid )
    {

        return new Func1<Article, Boolean>()
        {
            @Override
            public Boolean call( final Article article )
            {
                // Null articles are rejected first. A non-null article with a null guid throws
                // NullPointerException.
                return article != null && article.getGuid().equals(guid);
            }
        };
    }

    public static Func1<Article, Boolean> getNewerThanFilter( final long epoch )
    {

        return new Func1<Article, Boolean>()
        {
            @Override
            public Boolean call( final Article article )
            {
                // Null articles and null pubEpoch count as not newer. The test is strict, so an
                // article published exactly at epoch is not newer.
                boolean isNewer = false;
                if( article != null )
                {
                    Long pubEpoch = article.getPubEpoch();
                    if ( pubEpoch != null )
                    {
                        isNewer = pubEpoch > epoch;
                    }
                }
                return isNewer;
            }
        };
    }

    public static Func1<Article, Observable<MediaItem>> getMediaItems( final MediaItem.MediaType types )
    {
        return new Func1<Article, Observable<MediaItem>>()
        {
            @Override
            public Observable<MediaItem> call( final Article article )
            {
                // Meant for flatMap: each article becomes a stream of its media items of the given
                // type.
                return Observable.from( article.getMedia( types ) );
            }

        };
    }

    public static Func1<Article, Boolean> withMediaTypes( final MediaItem.MediaType... types )
    {
        return new Func1<Article, Boolean>()
        {
            @Override
            public Boolean call( final Article article )
            {
                // True when the article has at least one media item of any of the given types.
                return !Iterables.isEmpty( article.getMedia( types ) );
            }
        };
    }

    public static Func1<Article, Boolean> filterDisplayEndingBefore( final DateTime referenceTime )
    {
        return new Func1<Article, Boolean>()
        {
            @Override
            public Boolean call( final Article article )
            {
                // Articles with no end display string pass. Otherwise they pass only while
                // referenceTime is strictly before the parsed end, so an end equal to
                // referenceTime fails. DateTime.parse reads ISO format and throws
                // IllegalArgumentException on text it can't parse.
                boolean result = true;
                if(!Strings.isNullOrEmpty(article.getEndDisplay())) {
                    DateTime endDateTime = DateTime.parse( article.getEndDisplay() );
                    result = referenceTime.isBefore(endDateTime);
                }
                return result;
            }
        };
    }

    public static Func1<Article,Boolean> filterPubEpochBefore(final DateTime date)
    {
        return new Func1<Article, Boolean>()
        {
            @Override
            public Boolean call(Article article)
            {
                // The epoch is read as milliseconds in UTC. The strict isBefore means an equal
                // instant is rejected, and the same holds for isAfter in the next filter.
                DateTime pubDate = new DateTime(article.getPubEpoch(), DateTimeZone.UTC);
                return pubDate.isBefore(date);
            }
        };
    }
    public static Func1<Article,Boolean> filterPubEpochAfter(final DateTime date)
    {
        return new Func1<Article, Boolean>()
        {
            @Override
            public Boolean call(Article article)
            {
                DateTime pubDate = new DateTime(article.getPubEpoch(),DateTimeZone.UTC);
                return pubDate.isAfter(date);
            }
        };
    }

    /**
     * The first non-zero comparison decides: priority descending, then pubEpoch newest first with
     * null epochs last, then order ascending, then guid descending. Example: equal priorities with
     * epochs 200 and 100 give a negative result, so the epoch-200 article sorts first.
     */
    public static int compare( Article thiz, Article that ) {
        return ComparisonChain.start()
                .compare( thiz.getPriority(), that.getPriority(), Ordering.natural().reverse() )
                .compare( thiz.getPubEpoch(), that.getPubEpoch(), Ordering.natural().reverse().nullsLast() )
                .compare(thiz.getOrder(), that.getOrder(), Ordering.natural())
                .compare( thiz.getGuid(), that.getGuid(), Ordering.natural().reverse() ).result();
    }

    /**
     * Same as getMediaItems, but calls getMedia with no type argument.
     */
    public static Func1<Article, Observable<MediaItem>> TO_MEDIA_ITEMS = new Func1<Article, Observable<MediaItem>>()
    {
        @Override
        public Observable<MediaItem> call( final Article article )
        {
            return Observable.from( article.getMedia() );
        }
    };
}
