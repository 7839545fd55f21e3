/*
 * A horizontal list that scrolls itself with scrollBy(1, 0) every 30 ms, driven by a runnable that
 * each constructor posts to the view's Handler and that reposts itself. Touch events and
 * pause()/resume() set shared flags that the runnable reads. A touch pause lapses on its own after
 * a short idle, while an external pause lasts until resume(). The runnable holds the view only
 * weakly, so the loop ends once the view is collected.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.obdaro.android.mln.views.HorizontalListView;

import java.lang.ref.WeakReference;

@Deprecated
public class TickerStoryView extends HorizontalListView {

    private static final int ANIMATION_DELAY = 30;
    private static final int PAUSE_DELAY = 250;

    int lastEvent = -1;
    /**
     * Wall-clock time in ms of the latest touch-down, touch-move or pause() call, which the
     * runnable compares against to end a touch pause.
     */
    long lastPauseTime = -1;

    private Handler mHandler = new Handler();
    private boolean isPaused = false;
    private boolean isExternalPause = false;

    public TickerStoryView(Context context) {
        super(context);
        // The Handler field is created with the looper of the thread that builds the view, so the
        // loop starts on that thread's next message turn.
        UpdateRunnable mUpdateTimeTask = new UpdateRunnable(this);
        mHandler.post(mUpdateTimeTask);
    }

    public TickerStoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        UpdateRunnable mUpdateTimeTask = new UpdateRunnable(this);
        mHandler.post(mUpdateTimeTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Down and move both refresh lastPauseTime, so dragging keeps extending the pause. Up
        // clears it at once. Any other action, such as a cancel, leaves isPaused set until the
        // runnable's timeout clears it.
        if(ev != null && ev.getAction() == MotionEvent.ACTION_DOWN){
            isPaused = true;
            lastPauseTime = System.currentTimeMillis();
        }

        if (ev != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
            isPaused = true;
            lastPauseTime = System.currentTimeMillis();
        } else if (ev != null && ev.getAction() == MotionEvent.ACTION_UP) {
            isPaused = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void pause(){
        isPaused = true;
        isExternalPause = true;
        lastPauseTime = System.currentTimeMillis();
    }

    public void resume(){
        isExternalPause = false;
        isPaused = false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    private static class UpdateRunnable implements Runnable {
        WeakReference<TickerStoryView> wView = null;

        public UpdateRunnable( TickerStoryView view ) {
            wView = new WeakReference<TickerStoryView>( view );
        }

        public void run() {
            TickerStoryView v = wView.get();
            if ( v!= null ) {
                if( v.isPaused ){
                    long now = System.currentTimeMillis();
                    // The threshold is PAUSE_DELAY - 50 = 200 ms. If the last touch was 150 ms
                    // ago, the runnable checks again after 250 ms, sees 400 ms, clears isPaused
                    // and scrolls. An external pause keeps polling every 250 ms.
                    if(v.isExternalPause || now - v.lastPauseTime <= PAUSE_DELAY - 50){
                        v.mHandler.postDelayed(this, PAUSE_DELAY);
                        return;
                    } else {
                        v.isPaused = false;
                    }
                }

                // Scrolling and the 30 ms repost happen only here. When the weak reference returns
                // null, nothing is reposted and the loop stops.
                if(!v.isPaused ){
                    v.scrollBy( 1, 0 );
                    v.mHandler.postDelayed( this, ANIMATION_DELAY );
                }
            }
        }

    };
}
