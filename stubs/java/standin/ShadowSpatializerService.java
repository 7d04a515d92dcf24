package standin;

import android.media.Spatializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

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

    /** The spatializer's state changes; each listener hears of what changed. */
    static void set(Spatializer spatializer, boolean isEnabled, boolean isAvailable, boolean hasHeadTracker) {
        if (enabled != isEnabled) {
            enabled = isEnabled;
            stateListeners.forEach((l, e) -> e.execute(() -> l.onSpatializerEnabledChanged(spatializer, isEnabled)));
        }
        if (available != isAvailable) {
            available = isAvailable;
            stateListeners.forEach((l, e) -> e.execute(() -> l.onSpatializerAvailableChanged(spatializer, isAvailable)));
        }
        if (headTracker != hasHeadTracker) {
            headTracker = hasHeadTracker;
            headTrackerListeners.forEach((l, e) -> e.execute(() -> l.onHeadTrackerAvailableChanged(spatializer, hasHeadTracker)));
        }
    }
}
