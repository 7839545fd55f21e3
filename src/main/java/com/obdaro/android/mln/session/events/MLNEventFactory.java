/*
 * Builds analytics Event objects for one session and stamps each with the current instant from the
 * session's clock. The constructor captures the session's clock and id once, so every event from
 * an instance uses that same clock. Each create method null-checks the content arguments it reads,
 * takes display names from Category and Subcategory, and substitutes fallback strings for missing
 * values. It then passes the timestamp and those values to a concrete event type. The methods only
 * build and return events; nothing here records or sends them.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent;
import com.google.common.base.Optional;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.comscore.ComscoreVideoStartEvent;
import com.obdaro.android.mln.session.comscore.ComscoreVideoStopEvent;
import com.obdaro.android.mln.session.events.generic.AppOpenEvent;
import com.obdaro.android.mln.session.events.generic.ArticleSetOpenEvent;
import com.obdaro.android.mln.session.events.generic.ArticleSwipeEvent;
import com.obdaro.android.mln.session.events.generic.CategoryOpenEvent;
import com.obdaro.android.mln.session.events.generic.MediaViewEvent;
import com.obdaro.android.mln.session.events.generic.PushOptEvent;
import com.obdaro.android.mln.session.events.generic.PushSubscriptionEvent;
import com.obdaro.android.mln.session.events.generic.RelatedArticleClickEvent;
import com.obdaro.android.mln.session.events.generic.ShareEvent;
import com.obdaro.android.mln.session.events.generic.WeatherWidgetClickEvent;
import com.obdaro.android.mln.session.events.generic.WebPageViewedEvent;
import com.obdaro.android.mln.session.events.internal.InternalActivityEvent;
import com.obdaro.android.mln.session.events.view.ArticleScrollEvent;
import com.obdaro.android.mln.session.events.view.ArticleViewEvent;
import com.obdaro.android.mln.session.events.view.FrontPageViewEvent;
import com.obdaro.android.mln.session.events.view.ImageScreenEvent;
import com.obdaro.android.mln.session.events.view.StreamScrollEvent;
import com.obdaro.android.mln.session.events.view.SubcategoryViewEvent;
import com.obdaro.android.mln.session.events.view.VideoViewEvent;
import com.obdaro.android.mln.session.events.view.ViewEvent;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Map;

import org.threeten.bp.Clock;

import static com.google.common.base.Preconditions.checkNotNull;

public class MLNEventFactory {
	/**
	 * Read through instant() inside each create call, so an event's time is the moment it was
	 * built, not when it is later handled.
	 */
	private final Clock mClock;
	private final String mSessionId;

	/**
	 * Throws NullPointerException at construction if the session, its clock or its session id is
	 * null, which lets every create method call mClock without a check.
	 */
	public MLNEventFactory(final MLNSession session) {
		checkNotNull(session);

		mClock = checkNotNull(session.getClock(), "Cannot use session with null clock");
		mSessionId = checkNotNull(session.getSessionId(), "Cannot use session with null session id");
	}

	/**
	 * API for building events.
	 */

	public Event createPushAppOpenEvent(final String mcID) {
		return AppOpenEvent.fromPush(mClock.instant(), mcID);
	}

	public Event createArticleSwipeEvent() {
		return new ArticleSwipeEvent(mClock.instant());
	}

	public Event createContentShareEvent(final String shareChannel) {
		return new ShareEvent(shareChannel, mClock.instant());
	}

	public Event createPushOptEvent(final int optActionType, final int pushId) {
		return new PushOptEvent(mClock.instant(), optActionType, pushId);
	}

	public Event createPushSubscriptionEvent(final String topic, final Boolean status) {
		return new PushSubscriptionEvent(mClock.instant(), topic, status);
	}

	public Event createWeatherWidgetClickedEvent() {
		return new WeatherWidgetClickEvent(mClock.instant());
	}

	public Event createWebPageViewedEvent(final String url) {
		return new WebPageViewedEvent(url, mClock.instant());
	}

	/**
	 * All four strings must be non-null or checkNotNull throws; mediaType is not checked and may
	 * reach the event as null.
	 */
	public Event createMediaViewEvent(final String contentId, final String contentType, final String contentTitle, final String contentSource, final MediaItem.MediaType mediaType) {
		checkNotNull(contentId);
		checkNotNull(contentType);
		checkNotNull(contentTitle);
		checkNotNull(contentSource);
		return new MediaViewEvent(mClock.instant(), contentId, contentType, contentTitle, contentSource, mediaType);
	}

	public Event createArticleSetOpenEvent(final Category category, final Subcategory subcategory
	) {
		checkNotNull(category);
		checkNotNull(subcategory);

		// Only the names of the category and subcategory are kept, not the objects themselves.
		return new ArticleSetOpenEvent(
				mClock.instant(),
				category.getName(),
				subcategory.getName()
		);
	}

	public Event createCategoryOpenEvent(final Category category) {
		checkNotNull(category);

		return new CategoryOpenEvent(mClock.instant(), category.getName());
	}

	public Event createSubcategoryViewEvent(final Category category, final Subcategory subcategory) {
		checkNotNull(category);
		checkNotNull(subcategory);

		return new SubcategoryViewEvent(
				mClock.instant(),
				category.getName(),
				subcategory.getName()
		);
	}

	public Event createAppOpenFromLauncherEvent() {
		return AppOpenEvent.fromLauncher(mClock.instant());
	}

	public Event createArticleViewEvent(final Category category, final Subcategory subcategory, final Article article) {
		checkNotNull(category);
		checkNotNull(subcategory);
		checkNotNull(article);

		// Link and author are not null-checked and go into the event as they are; only the title
		// gets a fallback.
		final String articleLink = article.getLink();
		final String articleAuthor = article.getAuthor();

		// title, falling back to the link, then to "unknown"
		final String articleTitle = Iterables.find(
				Arrays.asList(
						article.getTitle(),
						articleLink,
						"unknown"
				),
				Predicates.notNull()
		);

		// Iterables.find returns the first non-null entry: a null title with link "a/b" gives
		// title "a/b", and a null title and link give "unknown". Because the literal is never
		// null, find always has a match and never throws NoSuchElementException.
		return new ArticleViewEvent(
				mClock.instant(),
				category.getName(),
				subcategory.getName(),
				articleAuthor,
				articleTitle,
				articleLink);
	}

	public Event createFrontPageViewEvent() {
		return new FrontPageViewEvent(mClock.instant());
	}

	public Event createImageScreenEvent(final Category category, final Subcategory subcategory, final String sourceId) {
		checkNotNull(category);
		checkNotNull(subcategory);
		return new ImageScreenEvent(
				mClock.instant(),
				category.getName(),
				subcategory.getName()
		);
	}

	public Event createVideoViewEvent(final Category category, final Subcategory subcategory, final String videoId) {
		checkNotNull(category);
		checkNotNull(subcategory);
		// A null videoId becomes "unknown", so the event always carries an id string.
		return new VideoViewEvent(
				mClock.instant(),
				category.getName(),
				subcategory.getName(),
				videoId == null ? "unknown" : videoId
		);
	}

	public Event createLoadingScreenViewEvent() {
		// The loading, app-open-ad and settings screens share the plain ViewEvent type and differ
		// only in this screen name.
		return new ViewEvent(mClock.instant(), "loading_screen");
	}

	public Event createAppOpenAdViewEvent() {
		return new ViewEvent(mClock.instant(), "app_open_ad");
	}

	/**
	 * The drawer was opened and closed; the label is the user's last selection in it, if any.
	 */
	public Event createDrawerInteractionEvent(final Optional<String> lastUserSelection) {
		// Optional.or supplies "none" when absent: absent gives label "none", and
		// Optional.of("Sports") gives "Sports". A null Optional instead of absent() throws
		// NullPointerException here.
		return GenericRecordableEvent.create(mClock.instant(), "drawer", "interaction", lastUserSelection.or("none"));
	}

	public Event createSettingScreenViewEvent() {
		return new ViewEvent(mClock.instant(), "settings_screen");
	}

	public Event createComscoreVideoStartEvent(final ComscoreEventRecorder.ComscoreContentType type, final Map<String, String> labels) {
		// The content type and labels map are passed to the event without any checks.
		return new ComscoreVideoStartEvent.Impl(mClock.instant(), type, labels);
	}

	public Event createComscoreVideoStopEvent() {
		return new ComscoreVideoStopEvent.Impl(mClock.instant());
	}

	public Event createStreamScrollEvent(final Subcategory subcategory, final int widthPixels) {
		checkNotNull(subcategory);
		// Both the subcategory type and its name come from the one subcategory, and widthPixels is
		// passed unchanged.
		return new StreamScrollEvent(mClock.instant(), subcategory.getSubcategoryType(), subcategory.getName(), widthPixels);
	}

	public Event createRelatedArticleClickEvent(final Subcategory subcategory, final String articleLink) {
		// Unlike the other content events, this one receives the whole Subcategory object, and
		// nothing is null-checked here.
		return new RelatedArticleClickEvent(mClock.instant(), subcategory, articleLink);
	}

	public Event createArticleScrollEvent(final Subcategory subcategory, final int scrollX) {
		checkNotNull(subcategory);
		// Mirrors the stream scroll event, passing scrollX unchanged in place of a width.
		return new ArticleScrollEvent(mClock.instant(), subcategory.getSubcategoryType(), subcategory.getName(), scrollX);
	}

	public Event createInternalEvent(final String code, final String value) {
		// The timestamp goes last in this constructor, after code and value, unlike most events
		// here.
		return new InternalActivityEvent(code, value, mClock.instant());
	}
}
