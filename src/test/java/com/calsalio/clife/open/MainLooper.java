package com.calsalio.clife.open;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import rx.Observable;

/**
 * Results delivered on the main thread come only while the test thread, Robolectric's paused
 * main looper, idles it: toBlocking() there would deadlock.
 */
public class MainLooper {

    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The observable's first item, or its error thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Observable<T> observable) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(result::set, result::set);
        idleUntil(() -> result.get() != null, 15000);
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        return (T) result.get();
    }
}
