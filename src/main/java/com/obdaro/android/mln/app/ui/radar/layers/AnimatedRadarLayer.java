/*
 * Overlays an animated radar GIF on a Google map and fetches a new GIF each time the visible
 * region settles. Camera changes arrive through onCameraBoundsChange, which builds a request URL
 * from the bounds and half the viewport size, stores it in mLastRequestedUrl and starts a
 * DownloadTask. The task acts only while its URL still equals that field, so a newer request makes
 * older downloads drop out. Touches stop and hide the view and suppress updates until the finger
 * lifts, and then the base class's last camera state is replayed. RadarView decodes the downloaded
 * file on a background thread and cycles its frames from onDraw while playing.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obdaro.android.mln.app.ui.radar.RadarLoadingDelegate;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;

import org.apache.commons.io.FileUtils;

import rx.functions.Func1;

import timber.log.Timber;

/**
 * The Animated Radar implementation for Google Maps Android API v2
 */

public class AnimatedRadarLayer extends BaseMapLayer {

    private static final String TAG = AnimatedRadarLayer.class.getSimpleName();


    /**
     * Newest requested URL; DownloadTask compares its own URL against it in onPreExecute and
     * onPostExecute to decide whether it is still current.
     */
    private String mLastRequestedUrl = null;
    /**
     * State the last download was started for; cleared on touch start and detach so the next
     * camera event is not dropped as a duplicate.
     */
    private Optional<MapBoundState> mLastMapState = Optional.absent();
    /**
     * True between touchStart and touchEnded; camera changes are ignored while it is set.
     */
    private boolean mActiveTouchEvent = false;
	private RadarView mRadarView;
    /**
     * Only the newest task is kept, so it can be cancelled when another request starts.
     */
    private DownloadTask mActiveDownloadTask;

    public AnimatedRadarLayer() {
    }

    @Override
    public void attachMap(Context ctx, GoogleMap map, ViewGroup parent, RadarLoadingDelegate delegate) {
        // The super call fires the initial camera event, so the first download is started before
        // mRadarView is assigned below.
        super.attachMap(ctx, map, parent, delegate);
        mRadarView = new RadarView(ctx);
        mActiveTouchEvent = false;
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The view fills the parent until setGif replaces its layout params with the doubled image
        // size.
        parent.addView(mRadarView, param);
    }
    
    @Override
    public void detachMap(Context ctx, GoogleMap map, ViewGroup parent) {
        super.detachMap(ctx, map, parent );
        mActiveTouchEvent = false;
        // Forgetting the state lets the same bounds trigger a download again after a later attach.
        mLastMapState = Optional.absent();
        if(mRadarView != null) {
            mRadarView.stop();
            parent.removeView(mRadarView);
    	}
    	
    }

    /**
     * Stops and hides the radar as a touch begins, and clears mLastMapState so the replay in
     * touchEnded is not skipped as a duplicate of the state already shown.
     */
    public void touchStart( MotionEvent ev ){
        super.touchStart(ev);
        if(mRadarView != null){
            //we can put a "timedout" texture here
            mRadarView.stop();
            mRadarView.setVisibility( View.INVISIBLE );
            mLastMapState = Optional.absent();
        }
        Timber.d( "start active touch event" );
        // Camera events from now until touchEnded are skipped by onCameraBoundsChange.
        mActiveTouchEvent = true;
    };

    public void touchEnded( MotionEvent ev, final boolean isClick){
        super.touchEnded(ev, isClick);
        Timber.d( "end active touch event" );
        mActiveTouchEvent = false;
        // Replays the base class's last camera state, which may have changed while updates were
        // suppressed; it is downloaded because mLastMapState was cleared at touch start.
        refireLastChange();
    };

    @Override
    protected void onCameraBoundsChange(GoogleMap map, MapBoundState mapState) {
        if(mActiveTouchEvent)
            Timber.d("active touch event, skipping update @: " + mapState);
        else if(map != null) {
            // States are equal when zoom, bounds and viewport size all match.
            if (mLastMapState.isPresent() && mLastMapState.get().equals(mapState)) {
                Timber.d( "duplicate bounded request, skipping update @: " + mapState );
            } else {
                //calculate bounds
                final String url = getUrl(mapState.getBounds(), mapState.getZoom(), mapState.getViewportWidth() / 2, mapState.getViewportHeight() / 2);
                Timber.d( "url: " + url );
                // Both fields are set before the task is created, because its onPreExecute cancels
                // it unless its URL equals mLastRequestedUrl.
                mLastMapState = Optional.of(mapState);
                mLastRequestedUrl = url;
                downloadMovieForUrl(url);
            }
        }
    }

    /**
     * Cancels any running task before starting the next; the thread-pool executor lets a new task
     * start without waiting behind an older one.
     */
    private void downloadMovieForUrl(String url){
        Timber.d( "url: " + url );
        if(mActiveDownloadTask != null){
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its file is
            // never shown.
            mActiveDownloadTask.cancel( true );
        }
        mActiveDownloadTask = new DownloadTask(url);
        mActiveDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
    }
    
    /**
     * Appends the four corner coordinates and the given size as query parameters to a base address
     * read from app settings, with the literal as fallback. Example: NE (45.0, -70.0) and SW
     * (40.0, -80.0) add maxlat=45.0, maxlon=-70.0, minlat=40.0 and minlon=-80.0.
     */
    private String getUrl(LatLngBounds bounds, float zoom, int viewportWidth, int viewportHeight) {
        String base_url = WeatherUtils.getSettingAddress(AppSettings.WEATHER_RADAR_ANIMATED_URL, "http://radblast-aws.wunderground.com/cgi-bin/radar/WUNIDS_composite?rainsnow=1&smooth=1&frame=0&num=10&alpha=1&delay=10&cors=1&theext=.gif&nodebug=0&png=0&min=1&noclutter=0&radar_bitmap=1&noclutter_mask=1&brand=wundermap&reproj.automerc=1");
        HttpUrl parsed_url = HttpUrl.parse(base_url);

        double maxlat = bounds.northeast.latitude;
        double maxlon = bounds.northeast.longitude;
        double minlat = bounds.southwest.latitude;
        double minlon = bounds.southwest.longitude;
        String result = null;
        // HttpUrl.parse returns null for an address it cannot parse; the null result is stored as
        // mLastRequestedUrl, so the task's onPreExecute cancels itself.
        if(parsed_url != null)
            result = parsed_url.newBuilder()
                    .addEncodedQueryParameter("maxlat", Double.toString(maxlat) )
                    .addEncodedQueryParameter("maxlon", Double.toString(maxlon) )
                    .addEncodedQueryParameter("minlat", Double.toString(minlat) )
                    .addEncodedQueryParameter("minlon", Double.toString(minlon) )
                    .addEncodedQueryParameter("width", Integer.toString( viewportWidth ) )
                    .addEncodedQueryParameter("height", Integer.toString( viewportHeight ) )
                    .build()
                    .toString();
        return result;
    }

    /**
     * Fetches one GIF into a temp file. onPreExecute and onPostExecute run on the UI thread and
     * each check that the URL is still the newest, so results for stale URLs are discarded.
     */
    private class DownloadTask extends AsyncTask<String, Void, File> {
        private String url;
        public DownloadTask(String url){
            this.url = url;
        }

        protected void onPreExecute(){
            super.onPreExecute();

            //we cancel if there's a new url request
            if(mLastRequestedUrl != null && mLastRequestedUrl.equals(this.url)){
                // The delegate is told only about downloads that actually run.
                startLoading();
            }
            else{
                // Cancelling here means onPostExecute is not called for this task.
                this.cancel(true);
                Timber.d( "Not starting download: " + this.url );
            }

        }

        @Override
        protected File doInBackground( String... params ){
            File dlSpot = null;
            OkNetwork client = AppStateManager.INSTANCE.getNetworkService();
            try {
                dlSpot = client.getUrl(this.url).compose(OkNetwork.AS_INPUT_STREAM).map(new Func1<InputStream, File>() {
                    @Override
                    public File call(final InputStream inputStream) {
                        File downloadFile = new File(FileUtils.getTempDirectory(), "WeatherMap.gif");
                        try {
                            FileUtils.copyInputStreamToFile(inputStream, downloadFile);
                            return downloadFile;
                        } catch (IOException ex) {
                            // Wrapping the IOException lets it leave the Func1 and reach the catch
                            // below.
                            throw new RuntimeException("Failed to copy stream to file", ex);
                        }
                    }
                }).toBlocking().first();
            }
            catch(Exception ex){
                Timber.d( ex, "Failed downloading Weather gif!" );
            }
            return dlSpot;

        }

        @Override
        protected void onPostExecute(File result){

            // Results for an older URL are ignored without notifying the delegate.
            if(mLastRequestedUrl != null && mLastRequestedUrl.equals(this.url)){
                if(result != null) {
                    if(mRadarView != null){
                        Timber.d( "Downloaded the gif to " + result.getAbsolutePath() );
                        mRadarView.setVisibility( View.VISIBLE );
                        // setGif resets the decode state, so the draw triggered by play starts
                        // decoding the new file.
                        mRadarView.setGif(result.getAbsolutePath());
                        mRadarView.play();
                        finishLoading();
                    }
                }
                else{
                    failLoading();
                }

            }
            else{
                //throw away the dl, it's no longer needed
                Timber.d( "throwing away unneeded dl: " + this.url );
            }
        }
    }




    /**
     * Draws a GIF stretched to twice its size and animates it. setGif stores the source and its
     * first bitmap, play sets playFlag, and the first playing onDraw starts decode(); once
     * decoded, each draw advances at most one frame every 400 ms and schedules the next redraw.
     */
    private static class RadarView extends View{

        public static final int IMAGE_TYPE_UNKNOWN = 0x0;
        public static final int IMAGE_TYPE_STATIC = 0x1;
        public static final int IMAGE_TYPE_DYNAMIC = 0x2;

        public static final int DECODE_STATUS_UNDECODE = 0x0;
        public static final int DECODE_STATUS_DECODING = 0x1;
        public static final int DECODE_STATUS_DECODED = 0x2;
        /**
         * Stays UNKNOWN until decoding finishes, then becomes STATIC when the decoder reports zero
         * width or height and DYNAMIC otherwise; onDraw draws frames only for DYNAMIC.
         */
        public int imageType = IMAGE_TYPE_UNKNOWN;
        /**
         * Moves UNDECODE to DECODING in decode() and to DECODED when the thread's result is
         * accepted; each setGif resets it to UNDECODE.
         */
        public int decodeStatus = DECODE_STATUS_UNDECODE;
        private int resId;
        private String filePath;
        private boolean playFlag = false;
        /**
         * Time in milliseconds at which the next frame is due.
         */
        private long time;
        private int index;
        private GifDecoder decoder;
        private Thread decodeThread;
        
        private Bitmap bitmap;
        private Rect imageRect;
        private Rect drawRect;
        private int imageWidth;
        private int imageHeight;
        private int drawWidth;
        private int drawHeight;


        public RadarView( Context context,
                AttributeSet attrs ){
            super( context, attrs );
        }

        public RadarView( Context context ){
            super( context );
        }

        /**
         * Prefers the file path, then a positive raw resource id, and returns null when neither
         * applies or the file cannot be opened.
         */
        private InputStream getInputStream(){
            if (filePath != null) {
                try {
                    return new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    // fall back to the raw resource
                }

            }
            if(resId>0){
                return getContext().getResources().openRawResource(resId);
            }

            return null;
        }

        public void setGif( String filePath ){
            // A null bitmap means the file could not be decoded; playback stops and a toast is
            // shown, and the previous source stays set.
            Bitmap bitmap = BitmapFactory.decodeFile( filePath );
            if ( bitmap == null ){
                stop();
                Toast toast = Toast.makeText( getContext(), "Out of Memory!", Toast.LENGTH_LONG );
                toast.show();
                return;
            }
            setGif( filePath, bitmap );
        }


        /**
         * Resets decode and play state so a following play starts a fresh decode; cacheImage must
         * be non-null because its size is read next.
         */
        public void setGif( String filePath, Bitmap cacheImage ){
            this.resId = 0;
            this.filePath = filePath;

            this.imageType = IMAGE_TYPE_UNKNOWN;
            this.decodeStatus = DECODE_STATUS_UNDECODE;
            this.playFlag = false;
            this.bitmap = cacheImage;

            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            imageRect = new Rect( 0, 0, imageWidth, imageHeight );
            
            // Each frame is stretched from imageRect into drawRect, doubling both sides: a 540x960
            // image is drawn at 1080x1920.
            drawWidth = imageWidth*2;
            drawHeight = imageHeight*2;
            drawRect = new Rect( 0, 0, drawWidth, drawHeight );            
            setLayoutParams(new FrameLayout.LayoutParams(drawWidth, drawHeight));
            invalidate();
            
        }

        public void setGif( int resId ){
            Bitmap bitmap = BitmapFactory.decodeResource( getResources(), resId );
            setGif( resId, bitmap );
        }

        /**
         * Same as the file variant but for a raw resource; clearing filePath makes getInputStream
         * open resId.
         */
        public void setGif( int resId, Bitmap cacheImage ){
            this.filePath = null;
            this.resId = resId;
            this.imageType = IMAGE_TYPE_UNKNOWN;
            this.decodeStatus = DECODE_STATUS_UNDECODE;
            this.playFlag = false;
            this.bitmap = cacheImage;

            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            imageRect = new Rect( 0, 0, imageWidth, imageHeight );
            
            drawWidth = imageWidth*2;
            drawHeight = imageHeight*2;
            drawRect = new Rect( 0, 0, drawWidth, drawHeight );
            setLayoutParams(new FrameLayout.LayoutParams(drawWidth, drawHeight));
            invalidate();
        }

        /**
         * Sets the status to decoding first so draws made while the thread runs do not start a
         * second decode. The thread reads into its own decoder and hands it over on the UI thread,
         * only while it is still the current decode (a new source drops an older thread's result).
         */
        private void decode(){
            release();
            index = 0;
            decodeStatus = DECODE_STATUS_DECODING;
            decodeThread = new Thread(){
                public void run(){
                    final GifDecoder gifDecoder = new GifDecoder();
                        // getInputStream runs on the background thread and opens whichever source
                        // is set at that moment.
                        gifDecoder.read( getInputStream() );
                    final Thread thread = this;
                    post( new Runnable(){
                        public void run(){
                            if ( decodeThread != thread || decodeStatus != DECODE_STATUS_DECODING ){
                                return;
                            }
                            decoder = gifDecoder;
                            if ( decoder.width == 0 || decoder.height == 0 ){
                                imageType = IMAGE_TYPE_STATIC;
                            }
                            else{
                                imageType = IMAGE_TYPE_DYNAMIC;
                            }
                            time = System.currentTimeMillis();
                            decodeStatus = DECODE_STATUS_DECODED;
                        }
                    } );
                }

            };
            decodeThread.start();
        }

        public void release(){
            decoder = null;
        }

        /**
         * While playing, the first draw starts decoding; after decoding, a draw at or past time
         * advances one frame and draws it, and every playing draw schedules another. Example: a
         * frame drawn at 1000 ms sets time to 1400; a draw at 1200 advances nothing and
         * reschedules after max(450, 200) = 450 ms.
         */
        protected void onDraw( Canvas canvas ){
            super.onDraw( canvas );
            if ( playFlag ) {
                long now = System.currentTimeMillis();
                if ( decodeStatus == DECODE_STATUS_UNDECODE ){
                    decode();
                }
                else if ( decodeStatus == DECODE_STATUS_DECODED ){
                    if ( imageType == IMAGE_TYPE_DYNAMIC ){
                        if ( time < now ) {
                            time = now + 400;

                            incrementFrameIndex();
                            
                            Bitmap bitmap = decoder.getFrame(index);
                            if(bitmap!=null){
                                canvas.drawBitmap(bitmap, imageRect, drawRect, null);
                            }
                            else{
                                Timber.e( "Gif frame was null" );
                            }

                        }                    

                    }

                }

                // Waits at least 450 ms, so with the 400 ms frame step the next redraw usually
                // finds a frame due; during decoding time is in the past and the delay is 450 ms.
                postInvalidateDelayed( Math.max( 450, time - now ) );
            }
        }

        /**
         * Wraps from the last frame to 0; decoder must be set, which onDraw and nextFrame ensure
         * by checking DECODED.
         */
        private void incrementFrameIndex(){
            index++;
            if(index >= decoder.getFrameCount())
                index=0;
        }

        /**
         * Wraps from 0 to the last frame, e.g. index 0 of 10 frames becomes 9.
         */
        private void decrementFrameIndex(){
            index--;
            if(index < 0){
                index = decoder.getFrameCount() - 1;
            }
        }

        /**
         * Playback proceeds only through onDraw, so invalidate starts the first draw that may
         * begin decoding.
         */
        public void play(){
            time = System.currentTimeMillis();
            playFlag = true;
            invalidate();
        }

        public void pause(){
            playFlag = false;
            invalidate();
        }

        /**
         * Unlike pause, rewinds to the first frame; the decoder is kept, so a later play continues
         * without decoding again unless setGif was called.
         */
        public void stop(){
            playFlag = false;
            index = 0;
            invalidate();
        }

        public void nextFrame(){
            if ( decodeStatus == DECODE_STATUS_DECODED ){
                incrementFrameIndex();
                invalidate();
            }
        }

        public void prevFrame(){
            if ( decodeStatus == DECODE_STATUS_DECODED ){
                decrementFrameIndex();
                invalidate();
            }
        }

    }
    
}
