/*
 * Checks that BatteryController and BluetoothController turn what Android reports into the app's
 * info objects. Each test first stages platform state through Robolectric. The battery test uses a
 * sticky battery broadcast plus a BatteryManager property; the Bluetooth test uses an enabled
 * adapter with one bonded device and one profile state. It then builds the controller on the
 * shared application and compares each reported field with the value the staged input implies.
 */
package com.alvonia.insight.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.data.device.BluetoothInfo;
import com.alvonia.insight.enums.BatteryChargePlugTypes;
import com.alvonia.insight.enums.BatteryHealthStates;
import com.alvonia.insight.enums.BatteryStatusStates;
import com.alvonia.insight.enums.bluetooth.BluetoothBondStates;
import com.alvonia.insight.enums.bluetooth.BluetoothConnectionState;
import com.alvonia.insight.enums.bluetooth.BluetoothDeviceClasses;
import com.alvonia.insight.enums.bluetooth.BluetoothMajorDeviceClasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    /**
     * Robolectric's application for the running test; the broadcasts, shadows and system services
     * set up through it are what the controllers read.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Every battery field is checked against one staged broadcast, so a change to any conversion
     * shows up here.
     */
    @Test
    public void batteryControllerReportsTheBatteryBroadcastAndProperties() {
        // Level 45 on scale 50 is expected as a percentage, 45 / 50 × 100 = 90. Temperature 315,
        // in tenths of a degree, is expected as the text "31.5".
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // Sent sticky, so a registration for ACTION_BATTERY_CHANGED made later, inside the
        // controller, still receives this intent.
        mApp.sendStickyBroadcast(battery);
        // The charge counter comes from BatteryManager, not from the broadcast; the test expects
        // it back unchanged as BatteryCapacity.
        shadowOf((BatteryManager) mApp.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2500000);

        BatteryInfo info = new BatteryController(mApp).getBatteryInfo();

        assertEquals(BatteryStatusStates.Charging, info.BatteryStatus);
        assertEquals(BatteryChargePlugTypes.USB, info.BatteryChargePlug);
        assertEquals(90.0f, info.BatteryLevel, 0.01f);
        assertEquals(BatteryHealthStates.Overheat, info.BatteryHealth);
        assertEquals("31.5", info.BatteryTemp);
        assertEquals(3900, info.BatteryVoltage);
        assertEquals("Li-ion", info.BatteryTechnology);
        assertEquals(2500000, info.BatteryCapacity);
    }

    @Test
    public void bluetoothControllerReportsPairedDevicesAndProfileStates() {
        // Grants BLUETOOTH to the application before the controller queries the adapter.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headphones = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headphones).setName("Headphones");
        shadowOf(headphones).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(headphones).setBondState(BluetoothDevice.BOND_BONDED);
        // The headphones class must map to both the AudioVideo major class and the
        // AudioVideoHeadphones device class asserted below.
        shadowOf(headphones).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        shadowOf(adapter).setBondedDevices(Collections.singleton(headphones));
        // Only A2DP is given a state, so the headset profile is expected to read as Disconnected.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);

        BluetoothInfo info = new BluetoothController(mApp).getBluetoothInfo();

        assertTrue(info.BluetoothEnabled);
        assertEquals(1, info.PairedBluetoothDevices.length);
        assertEquals("Headphones", info.PairedBluetoothDevices[0].Name);
        assertEquals(BluetoothBondStates.Bonded, info.PairedBluetoothDevices[0].BondState);
        assertEquals(BluetoothMajorDeviceClasses.AudioVideo, info.PairedBluetoothDevices[0].MajorDeviceClass);
        assertEquals(BluetoothDeviceClasses.AudioVideoHeadphones, info.PairedBluetoothDevices[0].DeviceClass);
        assertEquals(BluetoothConnectionState.Connected, info.A2DPConnectionState);
        assertEquals(BluetoothConnectionState.Disconnected, info.HeadsetConnectionState);
    }
}
