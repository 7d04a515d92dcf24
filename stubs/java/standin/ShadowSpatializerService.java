/*
 * Spatializer whose enabled, available and head-tracker answers come from static fields shared by
 * every instance, changed only by set and cleared by forget, rather than from the audio service
 * that Android's Spatializer queries; adding a listener only records it with its executor.
 */
package standin;

import android.media.Spatializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's spatializer: its enabled, available and head-tracker state, which the stand-in phone
 * sets, and the listeners it calls when that state changes.
 */
@Implements(Spatializer.class)
public class ShadowSpatializerService {
    static boolean enabled;
    static boolean available;
    static boolean headTracker;
    static final Map<Spatializer.OnSpatializerStateChangedListener, Executor> stateListeners = new LinkedHashMap<>();
    static final Map<Spatializer.OnHeadTrackerAvailableListener, Executor> headTrackerListeners = new LinkedHashMap<>();

    static void forget() {
        enabled = available = headTracker = false;
        stateListeners.clear();
        headTrackerListeners.clear();
    }

    @Implementation
    protected boolean isEnabled() {
        return enabled;
    }

    @Implementation
    protected boolean isAvailable() {
        return available;
    }

    @Implementation
    protected boolean isHeadTrackerAvailable() {
        return headTracker;
    }

    @Implementation
    protected void addOnSpatializerStateChangedListener(Executor executor, Spatializer.OnSpatializerStateChangedListener listener) {
        stateListeners.put(listener, executor);
    }

    @Implementation
    protected void removeOnSpatializerStateChangedListener(Spatializer.OnSpatializerStateChangedListener listener) {
        stateListeners.remove(listener);
    }

    @Implementation
    protected void addOnHeadTrackerAvailableListener(Executor executor, Spatializer.OnHeadTrackerAvailableListener listener) {
        headTrackerListeners.put(listener, executor);
    }

    @Implementation
    protected void removeOnHeadTrackerAvailableListener(Spatializer.OnHeadTrackerAvailableListener listener) {
        headTrackerListeners.remove(listener);
    }

    /**
     * The spatializer's state changes; each listener hears of what changed, on the executor it
     * gave, and the phone waits until they all have.
     */
    static void set(Spatializer spatializer, boolean isEnabled, boolean isAvailable, boolean hasHeadTracker) {
        Map<Runnable, Executor> calls = new LinkedHashMap<>();
        if (enabled != isEnabled) {
            enabled = isEnabled;
            stateListeners.forEach((l, e) -> calls.put(() -> l.onSpatializerEnabledChanged(spatializer, isEnabled), e));
        }
        if (available != isAvailable) {
            available = isAvailable;
            stateListeners.forEach((l, e) -> calls.put(() -> l.onSpatializerAvailableChanged(spatializer, isAvailable), e));
        }
        if (headTracker != hasHeadTracker) {
            headTracker = hasHeadTracker;
            headTrackerListeners.forEach((l, e) -> calls.put(() -> l.onHeadTrackerAvailableChanged(spatializer, hasHeadTracker), e));
        }
        CountDownLatch done = new CountDownLatch(calls.size());
        calls.forEach((call, executor) -> executor.execute(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        }));
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
