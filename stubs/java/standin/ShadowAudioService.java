package standin;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.Spatializer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The phone's audio service: one state behind every AudioManager, as on a phone, where
 * Robolectric keeps it per AudioManager object. It holds the active playback and recording
 * configurations, the audio devices, the registered callbacks, and the spatializer.
 */
@Implements(AudioManager.class)
public class ShadowAudioService extends ShadowAudioManager {
    static final List<AudioPlaybackConfiguration> playback = new ArrayList<>();
    static final List<AudioRecordingConfiguration> recording = new ArrayList<>();
    static final List<AudioDeviceInfo> devices = new ArrayList<>();
    static final Map<AudioManager.AudioPlaybackCallback, Handler> playbackCallbacks = new LinkedHashMap<>();
    static final Map<AudioManager.AudioRecordingCallback, Handler> recordingCallbacks = new LinkedHashMap<>();
    static final Map<AudioDeviceCallback, Handler> deviceCallbacks = new LinkedHashMap<>();
    static Spatializer spatializer;

    static void forget() {
        playback.clear();
        recording.clear();
        devices.clear();
        playbackCallbacks.clear();
        recordingCallbacks.clear();
        deviceCallbacks.clear();
        spatializer = null;
    }

    private static Handler handler(Handler given) {
        return given != null ? given : new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected boolean isAudioServerRunning() {
        // Always true here, while AudioManager asks the running audio server.
        return true;
    }

    @Implementation
    @Override
    protected List<AudioPlaybackConfiguration> getActivePlaybackConfigurations() {
        return new ArrayList<>(playback);
    }

    @Implementation
    @Override
    protected void registerAudioPlaybackCallback(AudioManager.AudioPlaybackCallback callback, Handler handler) {
        // Unlike AudioManager, which throws IllegalArgumentException on a null callback, this stub
        // stores a null key.
        playbackCallbacks.put(callback, handler(handler));
    }

    @Implementation
    @Override
    protected void unregisterAudioPlaybackCallback(AudioManager.AudioPlaybackCallback callback) {
        playbackCallbacks.remove(callback);
    }

    @Implementation
    @Override
    protected List<AudioRecordingConfiguration> getActiveRecordingConfigurations() {
        return new ArrayList<>(recording);
    }

    @Implementation
    @Override
    protected void registerAudioRecordingCallback(AudioManager.AudioRecordingCallback callback, Handler handler) {
        recordingCallbacks.put(callback, handler(handler));
    }

    @Implementation
    @Override
    protected void unregisterAudioRecordingCallback(AudioManager.AudioRecordingCallback callback) {
        recordingCallbacks.remove(callback);
    }

    @Implementation
    @Override
    public AudioDeviceInfo[] getDevices(int flags) {
        // The flags are ignored: every listed device comes back, where AudioManager filters inputs
        // and outputs by these flags.
        return devices.toArray(new AudioDeviceInfo[0]);
    }

    @Implementation
    @Override
    protected void registerAudioDeviceCallback(AudioDeviceCallback callback, Handler handler) {
        deviceCallbacks.put(callback, handler(handler));
        // as on a phone, a new callback first hears of the devices already there
        AudioDeviceInfo[] present = devices.toArray(new AudioDeviceInfo[0]);
        if (present.length > 0) handler(handler).post(() -> callback.onAudioDevicesAdded(present));
    }

    @Implementation
    @Override
    protected void unregisterAudioDeviceCallback(AudioDeviceCallback callback) {
        deviceCallbacks.remove(callback);
    }

    @Implementation
    protected Spatializer getSpatializer() {
        if (spatializer == null) spatializer = Shadow.newInstanceOf(Spatializer.class);
        return spatializer;
    }

    static void playbackChanged() {
        List<AudioPlaybackConfiguration> now = new ArrayList<>(playback);
        playbackCallbacks.forEach((callback, handler) -> handler.post(() -> callback.onPlaybackConfigChanged(now)));
    }

    static void recordingChanged() {
        List<AudioRecordingConfiguration> now = new ArrayList<>(recording);
        recordingCallbacks.forEach((callback, handler) -> handler.post(() -> callback.onRecordingConfigChanged(now)));
    }

    static void deviceAdded(AudioDeviceInfo device) {
        devices.add(device);
        deviceCallbacks.forEach((callback, handler) ->
                handler.post(() -> callback.onAudioDevicesAdded(new AudioDeviceInfo[] {device})));
    }
}
