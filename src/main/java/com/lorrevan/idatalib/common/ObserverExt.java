/*
 * Holds the Disposable handed over in onSubscribe in a volatile field, so dispose can be called
 * from any thread. onError and onComplete drop it, and after that dispose does nothing.
 */
package com.lorrevan.idatalib.common;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * An Observer that keeps its subscription, so whoever holds the observer can cancel the stream
 * with dispose(). Subclasses override the callbacks they need and call super first; the base
 * callbacks do nothing besides dropping the subscription when the stream ends.
 */
public class ObserverExt<T> implements Observer<T> {

    private volatile Disposable mDisposable;

    @Override
    public void onSubscribe(Disposable d) {
        mDisposable = d;
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        mDisposable = null;
    }

    @Override
    public void onComplete() {
        mDisposable = null;
    }

    /**
     * Cancels the stream if it is still running; later calls, or a call before onSubscribe, do
     * nothing.
     */
    public void dispose() {
        // Copied to a local so the null check and dispose act on the same object, even if a
        // callback clears the field in between.
        Disposable disposable = mDisposable;
        mDisposable = null;
        // A stream that was already cancelled elsewhere is not disposed a second time.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
