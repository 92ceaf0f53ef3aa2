package com.dratara.dorbero.tool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One repeating timer for the whole app: a new interval replaces the running one.
 */
public class RxTimerUtil {

    private static Disposable mDisposable;

    /**
     * Calls doNext on the main thread once per period, with the tick count from 0, until
     * cancel.
     */
    public static void interval(long milliseconds, final IRxNext next) {
        cancel();
        Handler handler = new Handler(Looper.getMainLooper());
        mDisposable = Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.from(handler::post))
                .subscribe(next::doNext);
    }

    public static void cancel() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    public interface IRxNext {
        void doNext(long number);
    }
}
