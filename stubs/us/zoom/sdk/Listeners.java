// Part of the meeting SDK stand-in (no registry serves the SDK): the registered listeners of one
// service, called back on the main looper.
package us.zoom.sdk;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

class Listeners<T> extends CopyOnWriteArrayList<T> {
    void fire(Consumer<? super T> callback) {
        ZoomSDK.getInstance().post(() -> forEach(callback));
    }
}
