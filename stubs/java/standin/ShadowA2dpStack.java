package standin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

/** The phone's A2DP stack, which keeps every codec config preference it is sent, in order. */
@Implements(BluetoothA2dp.class)
public class ShadowA2dpStack extends ShadowBluetoothA2dp {
    final List<BluetoothDevice> devices = new ArrayList<>();
    final List<BluetoothCodecConfig> preferences = new ArrayList<>();

    @Implementation
    @Override
    protected void setCodecConfigPreference(BluetoothDevice device, BluetoothCodecConfig config) {
        // Unlike the platform call, which only passes the preference on to the stack, each call is
        // also appended to devices and preferences in call order.
        super.setCodecConfigPreference(device, config);
        devices.add(device);
        preferences.add(config);
    }
}
