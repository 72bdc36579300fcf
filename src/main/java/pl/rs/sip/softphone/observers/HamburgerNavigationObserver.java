/*
 * Abstract RxJava Observer base that only keeps the Context passed at construction in mContext for
 * subclasses; all four Observer callbacks stay abstract, so every subclass must implement each of
 * them.
 */
package pl.rs.sip.softphone.observers;

import android.content.Context;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class HamburgerNavigationObserver<T> implements Observer<T> {
    protected Context mContext;

    public HamburgerNavigationObserver(Context context) {
        this.mContext = context;
    }

    @Override
    public abstract void onSubscribe(Disposable d);

    @Override
    public abstract void onNext(T o);

    @Override
    public abstract void onError(Throwable e);

    @Override
    public abstract void onComplete();
}
