package com.soltavex.production.check.network;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs the request on the io scheduler and delivers its results on Android's main thread, so the
 * observers may touch the screen.
 */
public class DeafaultTransformer<T> implements ObservableTransformer<T, T> {

    public static <T> DeafaultTransformer<T> create() {
        return new DeafaultTransformer<>();
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
