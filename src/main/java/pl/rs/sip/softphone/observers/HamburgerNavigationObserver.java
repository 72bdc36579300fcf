package pl.rs.sip.softphone.observers;

import android.content.Context;

import d.a.f_2;
import d.a.j.b_2;

/**
 * Base for observers that keep a Context; subclasses must supply all four callbacks.
 */
public abstract class HamburgerNavigationObserver<T> implements f_2<T> {
    protected Context mContext;

    public HamburgerNavigationObserver(Context context) {
        this.mContext = context;
    }

    @Override
    public abstract void onSubscribe(b_2 d);

    @Override
    public abstract void onNext(T o);

    @Override
    public abstract void onError(Throwable e);

    @Override
    public abstract void onComplete();
}
