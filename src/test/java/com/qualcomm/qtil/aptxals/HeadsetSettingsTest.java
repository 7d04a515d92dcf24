/*
 * Tests the headset settings the app packs into the codec preference: Wi-Fi band, the gaming-mode
 * scan-mode control, a connection-count limit and repeated profile sends. wifiBits reads the Wi-Fi
 * field of the last preference, and wifiConnected broadcasts a connected Wi-Fi network at a chosen
 * frequency. Each test sets overlays before Phone.boot, connects the shared headset, and checks
 * the last preference, the adapter's scan mode or the number of preferences sent.
 */
package com.qualcomm.qtil.aptxals;

import static com.qualcomm.qtil.aptxals.TestActivityTest.START;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Phone;

/** Wi-Fi band, scan mode and profile refresh, as the headset receives them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HeadsetSettingsTest {

    static long wifiBits(BluetoothDevice headset) {
        // Keeps bit 29 and above of codec-specific-4; the tests expect 0x20000000 with Wi-Fi off,
        // 0x40000000 on a 2.4 GHz network and 0x80000000 on a 5 GHz one.
        return A2dpTest.last(headset).getCodecSpecific4() & 0xFFFFFFFFE0000000L;
    }

    static void wifiConnected(int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setFrequency(frequency);
        // A connected Wi-Fi NetworkInfo goes with the WifiInfo, since the broadcast carries both
        // extras.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Phone.broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
    }

    @Test
    public void withoutOffloadTheWifiBandIsSentToTheHeadset() {
        // With A2DP offload turned off, the app sends the Wi-Fi band to the headset.
        Phone.overlay("a2dp_offload_enabled", "false");
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();

        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        Phone.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(0x20000000L, wifiBits(headset));
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        Phone.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // 5180 MHz is a 5 GHz channel and 2437 MHz a 2.4 GHz channel, so the two calls cover both
        // bands.
        wifiConnected(5180);
        assertEquals(0x80000000L, wifiBits(headset));
        wifiConnected(2437);
        assertEquals(0x40000000L, wifiBits(headset));
    }

    @Test
    public void aConnectionCountAtTheLimitDropsGamingMode() {
        Phone.overlay("a2dp_offload_enabled", "false");
        Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        Phone.run(START + "profile GAMING_MODE");
        // Returning to AUTO_ADJUST after GAMING_MODE keeps the headset in gaming mode until an
        // automatic rule changes it.
        Phone.run(START + "profile AUTO_ADJUST");
        assertEquals(0x2000, A2dpTest.last(headset).getCodecSpecific4() & 0xFC00);

        // The headset now reports codec-specific-3 as 0x2, which this test treats as the
        // connection count at its limit; the app drops to high quality.
        Phone.a2dpCodecChanged(headset, A2dpTest.adaptive(0x2));
        assertEquals(0x1000, A2dpTest.last(headset).getCodecSpecific4() & 0xFC00);
    }

    @Test
    public void gamingModeWithScanControlMakesTheAdapterUnconnectableUntilMonitoringStops() {
        // Setting this overlay to false turns scanning off in gaming mode: the profile send sets
        // bit 0x8000 and the adapter becomes unconnectable.
        Phone.overlay("bt_scanning_enabled_for_audio_profile_gaming_mode", "false");
        Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        Phone.run(START + "profile GAMING_MODE");
        assertEquals(0x8000, A2dpTest.last(headset).getCodecSpecific4() & 0x8000);
        assertEquals(BluetoothAdapter.SCAN_MODE_NONE, Phone.adapter.getScanMode());

        // Clearing the active device stops monitoring, and the adapter goes back to connectable.
        Phone.a2dpActive(null);
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, Phone.adapter.getScanMode());
    }

    @Test
    public void aTwsPlusEarbudStaysConnectableUntilItsPartnerIsLinked() {
        Phone.overlay("bt_scanning_enabled_for_audio_profile_gaming_mode", "false");
        Phone.boot();
        BluetoothDevice earbud = Phone.device("00:11:22:33:44:55");
        BluetoothDevice partner = Phone.device("00:11:22:33:44:56");
        // Both earbuds are TWS+, but only one is linked, so the adapter stays connectable for the
        // partner.
        Phone.twsPlus(earbud);
        Phone.twsPlus(partner);
        Phone.connectA2dp(earbud, A2dpTest.adaptive(0));
        Phone.run(START + "profile GAMING_MODE");
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, Phone.adapter.getScanMode());

        ((standin.ShadowBluetoothPbap) org.robolectric.shadow.api.Shadow.extract(Phone.pbap)).addConnectedDevice(partner);
        Phone.broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        assertEquals(BluetoothAdapter.SCAN_MODE_NONE, Phone.adapter.getScanMode());
    }

    @Test
    public void playingAndProfileChangesResendTheProfileTheConfiguredNumberOfTimes() {
        // With the count overlay at 2, the test expects three extra refresh sends after a profile
        // change and two after a playing-state broadcast.
        Phone.overlay("refresh_audio_profile_count_enabled", "true");
        Phone.overlay("refresh_audio_profile_count", "2");
        Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        // The baseline count isolates the sends caused by the change that follows.
        int sent = Phone.a2dpPreferences(headset).size();
        Phone.run(START + "profile GAMING_MODE");
        Phone.idleFor(1000);
        // the profile, game audio recording off, then three refreshes
        assertEquals(sent + 2 + 3, Phone.a2dpPreferences(headset).size());

        sent = Phone.a2dpPreferences(headset).size();
        Phone.broadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        Phone.idleFor(1000);
        assertEquals(sent + 2, Phone.a2dpPreferences(headset).size());
    }
}
