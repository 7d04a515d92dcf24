package standin;

import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The vendor framework's TWS+ query (stubs/VendorFramework.java) answered from the devices the
 * stand-in phone marks as TWS+ earbuds.
 */
@Implements(BluetoothDevice.class)
public class ShadowVendorBluetoothDevice extends ShadowBluetoothDevice {
    static final Set<String> twsPlusAddresses = new HashSet<>();

    @RealObject BluetoothDevice realDevice;

    @Implementation
    protected boolean isTwsPlusDevice() {
        return twsPlusAddresses.contains(realDevice.getAddress());
    }

}
