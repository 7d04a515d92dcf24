package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPbap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's PBAP profile service, which Robolectric lacks: the devices linked over PBAP. */
@Implements(BluetoothPbap.class)
public class ShadowBluetoothPbap {
    final List<BluetoothDevice> connected = new ArrayList<>();

    @Implementation
    protected List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(connected);
    }

    public void addConnectedDevice(BluetoothDevice device) {
        connected.add(device);
    }
}
