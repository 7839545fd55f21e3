/*
 * Caches two images, a tablet logo and a splash image, as files directly under the cache root
 * passed to the constructor, and exposes reads and writes as RxJava Observables. Reads decode the
 * file through the configured Decoder and emit an Optional that is absent when the file is missing
 * or unreadable or when decoding yields null. Writes either copy a stream fetched through
 * OkNetwork or PNG-encode a Bitmap, and create the parent directory first if needed. Every read
 * and write of a slot synchronizes on that slot's File field, so on one instance a read never sees
 * a half-written file from another of these methods.
 */
package com.obdaro.android.mln.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.annotation.NonNull;

import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class CoreImageUtils {
  public static final String TAG = CoreImageUtils.class.getSimpleName();
  private static final boolean DEBUG = false;
  /**
   * Derived from TAG, so the file name is "CoreImageUtils.tablet_logo"; SPLASH_FILE below follows
   * the same pattern.
   */
  protected static final String TABLET_LOGO_FILE = TAG + ".tablet_logo";
  protected static final String SPLASH_FILE = TAG + ".splash_image";

  private final File tabletLogoFile;
  private final File splashFile;
  private final Decoder decoder;

  /**
   * Default decoder; BitmapFactory returns null for data it cannot decode, which getImageFromDisk
   * turns into an absent Optional.
   */
  public static final Decoder BITMAP_DECODER = new Decoder() {
    @Override public Bitmap decodeStream(InputStream is) {
      return BitmapFactory.decodeStream(is);
    }
  };

  /**
   * Decoding step used by getImageFromDisk, so callers of the two-argument constructor can
   * substitute their own.
   */
  public interface Decoder {
    Bitmap decodeStream(InputStream is);
  }

  public CoreImageUtils(@NonNull File cacheRoot) {
    this(cacheRoot, BITMAP_DECODER);
  }

  /**
   * Only builds the two paths; nothing is created on disk until a write calls makeValidCacheFile.
   */
  public CoreImageUtils(@NonNull File cacheRoot, @NonNull Decoder decoder) {
    this.tabletLogoFile = new File(cacheRoot, TABLET_LOGO_FILE);
    this.splashFile = new File(cacheRoot, SPLASH_FILE);
    this.decoder = decoder;
  }

  public boolean hasCachedTablet() {
    return isValidCacheFile(tabletLogoFile);
  }

  public boolean hasCachedSplash() {
    return isValidCacheFile(splashFile);
  }

  /**
   * Lazy: the disk read runs at subscription on the io scheduler and emits exactly one Optional,
   * then completes.
   */
  public Observable<Optional<Bitmap>> getTabletLogoFromCache() {
    return Observable.create(new Observable.OnSubscribe<Optional<Bitmap>>() {
      @Override public void call(Subscriber<? super Optional<Bitmap>> subscriber) {
        Optional<Bitmap> bitmapOptional;
        synchronized (tabletLogoFile) {
          bitmapOptional = getImageFromDisk(tabletLogoFile);
        }
        subscriber.onNext(bitmapOptional);
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.io());
  }

  /**
   * Unlike the tablet read, no scheduler is applied, so the read and decode run on the subscribing
   * thread unless the caller adds one.
   */
  public Observable<Optional<Bitmap>> getSplashLogoFromCache() {
    return Observable.create(new Observable.OnSubscribe<Optional<Bitmap>>() {
      @Override public void call(Subscriber<? super Optional<Bitmap>> subscriber) {
        Optional<Bitmap> bitmapOptional;
        synchronized (splashFile) {
          bitmapOptional = getImageFromDisk(splashFile);
        }
        subscriber.onNext(bitmapOptional);
        subscriber.onCompleted();
      }
    });
  }

  public Observable<File> updateTabletLogo(@Nonnull OkNetwork networkClient, @NonNull String url) {
    // Both checks throw at call time, before any Observable exists; a null or empty url gives
    // IllegalArgumentException.
    Preconditions.checkNotNull(networkClient, "Must specify a valid ObservableNetworkClient");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(url), "Must specify a tablet logo url for update");
    return networkClient
        .getUrl(url)
        .compose(OkNetwork.AS_INPUT_STREAM)
        .map(new Func1<InputStream, File>() {
          @Override public File call(InputStream response) {
            File file = tabletLogoFile;
            synchronized (tabletLogoFile) {
              // Write failures are only logged inside writeStreamToFile, so the map still emits
              // the file even when nothing new was written.
              writeStreamToFile(response, file);
            }
            // Closed outside the lock; closeQuietly ignores any error on close.
            IOUtils.closeQuietly(response);
            return file;
          }
        });

  }

  /**
   * Encodes on the subscribing thread and emits the tablet file once the write returns.
   */
  public Observable<File> updateTabletLogo(@NonNull final Bitmap image) {
    return Observable.create(new Observable.OnSubscribe<File>() {
      @Override public void call(Subscriber<? super File> subscriber) {
        File file = tabletLogoFile;
        synchronized (tabletLogoFile) {
          writeBitmapToFile(image, file);
        }
        subscriber.onNext(file);
        subscriber.onCompleted();
      }
    });
  }

  public Observable<File> updateSplashLogo(@NonNull OkNetwork networkClient, @NonNull String url) {
    Preconditions.checkNotNull(networkClient, "Must specify a valid ObservableNetworkClient");
    // Same contract as the tablet update, except an empty url raises IllegalStateException here.
    Preconditions.checkState(!Strings.isNullOrEmpty(url), "Must specify a splash url for update");
    return networkClient
        .getUrl(url)
        .compose(OkNetwork.AS_INPUT_STREAM)
        .map(new Func1<InputStream, File>() {
          @Override public File call(InputStream response) {
            File file = splashFile;
            synchronized (splashFile) {
              writeStreamToFile(response, file);
            }
            IOUtils.closeQuietly(response);
            return file;
          }
        });
  }

  /**
   * After a successful delete, hasCachedSplash returns false and the splash read emits absent.
   */
  public void clearSplashLogo() {
    if (splashFile.exists()) {
      splashFile.delete();
    }
  }

  /**
   * The validity check and the open are separate steps, so a file removed in between raises
   * FileNotFoundException, rethrown unchecked; the stream is closed in every case.
   */
  private Optional<Bitmap> getImageFromDisk(@NonNull File cacheFile) {
    if (!isValidCacheFile(cacheFile)) {
      return Optional.absent();
    }

    InputStream fileStream = null;
    try {
      try {
        fileStream = new FileInputStream(cacheFile);
        Bitmap decoded = decoder.decodeStream(fileStream);
        return Optional.fromNullable(decoded);
      } catch (FileNotFoundException e) {
        throw new RuntimeException("Unable to open file " + cacheFile.getAbsolutePath(), e);
      }
    } finally {
      IOUtils.closeQuietly(fileStream);
    }
  }

  private boolean isValidCacheFile(@NonNull File cacheFile) {
    // A directory at the cache path fails isFile, so it counts as no cached image.
    return cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead();
  }

  private void writeStreamToFile(InputStream stream, File location) {
    // Only the parent directory is checked; an unusable directory aborts the write with a log
    // entry and no exception.
    if (!makeValidCacheFile(location)) {
      Timber.e("Caching failed due to invalid cache directory: " + location);
      return;
    }

    try {
      // Replaces any previous contents of the cache file.
      FileUtils.copyInputStreamToFile(stream, location);
    } catch (IOException e) {
      Timber.e(e, "Unable to write stream to file due to IOException");
    }
  }

  private void writeBitmapToFile(Bitmap bitmap, File location) {
    if (!makeValidCacheFile(location)) {
      Timber.e("Caching failed due to invalid cache directory: " + location);
      return;
    }

    OutputStream outStream = null;
    try {
      outStream = new FileOutputStream(location);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
    } catch (FileNotFoundException e) {
      // Reaching this means the file could not be opened for writing even though its directory
      // passed the check.
      throw new RuntimeException("File should be valid", e);
    } finally {
      if (outStream != null) IOUtils.closeQuietly(outStream);
    }
  }

  /**
   * True if the parent already exists as a readable, writable directory, or if mkdirs creates it
   * and it then passes the same check; an existing but unwritable directory makes mkdirs return
   * false and so gives false.
   */
  private boolean makeValidCacheFile(File location) {
    File parent = location.getParentFile();
    if (!isValidDirectory(parent)) {
      if (!parent.mkdirs() || !isValidDirectory(parent)) {
        return false;
      }
    }

    return true;
  }

  private boolean isValidDirectory(File location) {
    // Null-safe, so a path without a parent reads as invalid here.
    return location != null && location.exists() && location.isDirectory() && location.canRead() && location.canWrite();
  }
}
