package com.obdaro.android.mln.web;

import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * This web client overrides onLoadResource and shouldOverrideUrlLoading.
 * onLoadResource is to notify when the first resource of the page loads
 * shouldOverrideUrlLoading is to decide when to open a url
 * outside the app
 */
public class FirstPageFinishWebClient extends ExtensibleWebClient 
{
	public static final int LOAD_NORMAL = 0;		// use default url loading (normal behavior)
	public static final int LOAD_FORCE_EXTERNAL = 1;	//force loading in external browser
	public static final int LOAD_FORCE_INTERNAL = 2;	//force loading internally
	private static final String TAG = "WebCallback";
	private static final boolean DEBUG = false;

	private WeakReference<FirstPageCallback> wCallback = null;		// our parent
	private boolean mFirst = true;							// true until the first load passes
	private int mLoadMode = FirstPageFinishWebClient.LOAD_NORMAL;

   /**
	* Determine from the load mode and what was touched if we should open the url externally.
	*
	 * @param loadMode one of LOAD_NORMAL, LOAD_FORCE_EXTERNAL or LOAD_FORCE_INTERNAL
	 * @param hit an hit result that represents what the element was touched (e.g. link, text, image)
	 * @return whether to open it outside the app or not
	 */
	static boolean shouldLoadExternally(int loadMode, WebView.HitTestResult hit) {
		// Forced modes ignore the hit result entirely. Only LOAD_NORMAL, or any value that is not
		// one of the three constants, goes on to check what was touched.
		switch (loadMode) {
			case LOAD_FORCE_EXTERNAL:
				return true;
			case LOAD_FORCE_INTERNAL:
				return false;
			default:
				// unknown targets, images and edit fields stay internal
				if (hit != null) {
					int type = hit.getType();
					// Any other hit type opens externally, such as a link; unknown targets, images
					// and edit fields stay internal.
					return (WebView.HitTestResult.UNKNOWN_TYPE != type && WebView.HitTestResult.IMAGE_TYPE != type && WebView.HitTestResult.EDIT_TEXT_TYPE != type);
				}
		}
		// In normal mode a null hit result keeps the load internal.
		return false;
	}
	
	public FirstPageFinishWebClient(FirstPageCallback callback) {
		this.wCallback = new WeakReference<>(callback);
	}

	public FirstPageFinishWebClient(FirstPageCallback callback, int loadMode) 
	{
		this.wCallback = new WeakReference<>(callback);
		this.mLoadMode = loadMode;
	}
	
	@Override
	public void onLoadResource(WebView view, String url) 
	{
		// mFirst is never set back to true, so the callback fires once per client instance, on its
		// first resource, and not once per page.
		if( mFirst )
		{
			mFirst = false;
			// The callback is held weakly so this client does not keep its parent alive. If the
			// parent has been collected, the first-load notice is dropped.
			FirstPageCallback parent = this.wCallback.get();
			if( parent != null )
				parent.onPageLoaded(view, url);
		}
		super.onLoadResource(view, url);
	}

    /**
     * Sets how urls loaded from this client are handled
     *
     * @param mode either LOAD_NORMAL, LOAD_FORCE_EXTERNAL, or LOAD_FORCE_INTERNAL
	 */
	public void setLoadMode(int mode) {
		mLoadMode = mode;
	}

	/**
	 * Here we parse the urls and determine where to send the user
	 * when loading from this web view
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		Timber.d("shouldOVerrideUrlLoading url: "+url);
		// Returning false lets the WebView load the url itself; returning true marks the load as
		// handled here.
		boolean consume = false;
		WebView.HitTestResult hitTestResult = view.getHitTestResult();
		if( !shouldLoadExternally(mLoadMode,hitTestResult) )
		{
			// playlists and streams are still handed to the base client
			if (url.contains(".m3u") || url.contains("rtsp://")) {
				// The base client's return value is ignored and consume stays false, so the
				// WebView still loads the url as well.
				super.shouldOverrideUrlLoading(view, url);
			}
		}
		else
		{
			// An external load is consumed so that the WebView does not also navigate to the url.
			super.shouldOverrideUrlLoading(view, url);
			consume = true;
		}
		  return consume;
	}

	/**
	 * Notified when the first resource of a page is loaded
	 */
	public interface FirstPageCallback 
	{
		void onPageLoaded(WebView view, String url);
	}
}
