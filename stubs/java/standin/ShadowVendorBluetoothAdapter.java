package standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The vendor framework's LE Audio broadcast query (stubs/VendorFramework.java), answered from
 * the state the stand-in phone is given.
 */
@Implements(BluetoothAdapter.class)
public class ShadowVendorBluetoothAdapter extends ShadowBluetoothAdapter {
    static boolean broadcastActive;

    @Implementation
    protected boolean isBroadcastActive() {
        return broadcastActive;
    }

}
