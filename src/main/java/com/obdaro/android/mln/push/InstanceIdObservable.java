/*
 * Fetches a GCM instance-ID token for a sender id and emits it once as an Optional. Each
 * subscription runs the fetch anew on the io scheduler; the result is absent if the context has
 * been collected, the Play Services check fails, or getToken throws IOException.
 */
package com.obdaro.android.mln.push;

import android.content.Context;

import com.obdaro.android.data.push.PushUtils;
import com.google.android.gms.iid.InstanceID;
import com.google.common.base.Optional;

import java.io.IOException;
import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class InstanceIdObservable implements Func0<Observable<Optional<String>>> {
  private static final String TAG = "InstanceIdObservable";
  private final String senderId;
  /**
   * Weak reference so holding this observable does not keep the context from being collected.
   */
  private WeakReference<Context> wContext;

  public static Observable<Optional<String>> create(Context context, String senderId){
    // defer calls call() on each subscription, so the blocking token request runs on an io thread
    // every time.
    return Observable.defer(new InstanceIdObservable(context, senderId)).subscribeOn(Schedulers.io());
  }
  private InstanceIdObservable(Context context, String senderId) {
    this.senderId = senderId;
    wContext = new WeakReference<Context>(context);
  }

  @Override
  public Observable<Optional<String>> call() {
    Optional<String> fetchedToken = Optional.absent();
    Context requiredContext = wContext.get();
    if(null != requiredContext &&
        PushUtils.checkPlayServices(requiredContext)){
      InstanceID instanceID = InstanceID.getInstance(requiredContext);
      if(null != instanceID){
        try {
          // Requests a token scoped to "GCM" with no extra options; a null result becomes absent.
          String iidToken = instanceID.getToken(senderId, "GCM", null);
          fetchedToken = Optional.fromNullable(iidToken);
        } catch (IOException e) {
          Timber.d("exception during token acquisition!");
          e.printStackTrace();
        }

      }
    }
    return Observable.just(fetchedToken);
  }
}
