package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothLeAudioCodecConfig;
import android.bluetooth.BluetoothLeAudioCodecStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's LE Audio profile service, which Robolectric lacks: the linked devices and their
 * groups, each group's codec status and the preferences it was sent, and the registered callbacks.
 */
@Implements(BluetoothLeAudio.class)
public class ShadowBluetoothLeAudio {
    final Map<BluetoothDevice, Integer> groups = new LinkedHashMap<>();
    final List<BluetoothDevice> active = new ArrayList<>();
    final Map<Integer, BluetoothLeAudioCodecStatus> codecStatus = new HashMap<>();
    final Map<Integer, List<BluetoothLeAudioCodecConfig[]>> preferences = new HashMap<>();
    final Map<BluetoothLeAudio.Callback, Executor> callbacks = new LinkedHashMap<>();

    @Implementation
    protected List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(groups.keySet());
    }

    @Implementation
    protected List<BluetoothDevice> getActiveDevices() {
        return new ArrayList<>(active);
    }

    @Implementation
    protected int getGroupId(BluetoothDevice device) {
        // Only the groups map is read, so a device that was never put there gives GROUP_ID_INVALID
        // and nothing reaches the real stack.
        return groups.getOrDefault(device, BluetoothLeAudio.GROUP_ID_INVALID);
    }

    @Implementation
    protected BluetoothDevice getConnectedGroupLeadDevice(int groupId) {
        for (Map.Entry<BluetoothDevice, Integer> linked : groups.entrySet()) {
            if (linked.getValue() == groupId) return linked.getKey();
        }
        return null;
    }

    @Implementation
    protected BluetoothLeAudioCodecStatus getCodecStatus(int groupId) {
        // Null for any group whose status was never set through codecConfigChanged.
        return codecStatus.get(groupId);
    }

    @Implementation
    protected void setCodecConfigPreference(int groupId, BluetoothLeAudioCodecConfig input,
            BluetoothLeAudioCodecConfig output) {
        // Only records the pair: the codec status is not changed and no callback runs.
        preferences.computeIfAbsent(groupId, g -> new ArrayList<>()).add(new BluetoothLeAudioCodecConfig[] {input, output});
    }

    @Implementation
    protected void registerCallback(Executor executor, BluetoothLeAudio.Callback callback) {
        // No null checks here, unlike BluetoothLeAudio, which throws NullPointerException on a
        // null executor or callback.
        callbacks.put(callback, executor);
    }

    /** The stack reports a group's new codec status to the registered callbacks. */
    void codecConfigChanged(int groupId, BluetoothLeAudioCodecStatus status) {
        codecStatus.put(groupId, status);
        callbacks.forEach((callback, executor) -> executor.execute(() -> callback.onCodecConfigChanged(groupId, status)));
    }
}
