// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

import java.util.ArrayList;

/**
 * What every pjsua2 vector class (AuthCredInfoVector, StringVector ...) offers.
 */
abstract class ItemVector<T> {
    private final ArrayList<T> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public T get(int i) {
        return items.get(i);
    }

    public void add(T x) {
        items.add(x);
    }

    public void clear() {
        items.clear();
    }
}
