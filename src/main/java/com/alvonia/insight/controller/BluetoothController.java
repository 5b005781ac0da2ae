package com.alvonia.insight.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alvonia.insight.data.device.BluetoothInfo;
import com.alvonia.insight.enums.bluetooth.BluetoothBondStates;
import com.alvonia.insight.enums.bluetooth.BluetoothConnectionState;
import com.alvonia.insight.enums.bluetooth.BluetoothDeviceClasses;
import com.alvonia.insight.enums.bluetooth.BluetoothMajorDeviceClasses;
import com.alvonia.insight.enums.bluetooth.BluetoothTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects information about the bluetooth adapter, its profiles and
 * the paired and connected devices.
 */
public class BluetoothController implements BluetoothProfile.ServiceListener
{
	// Local variables
	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	/**
	 * The proxies are null until onServiceConnected delivers them and again after
	 * onServiceDisconnected, so every reader must check for null first.
	 */
	private BluetoothProfile mBluetoothHeadsetProxy;
	private BluetoothProfile mBluetoothHealthProxy;
	private BluetoothProfile mBluetoothA2DPProxy;
	
	/**
	 * Initialize objects throughout module
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	public BluetoothController(Context context)
	{
		// Get the calling context
		mContext = context;

		// Request bluetooth adapter
		if(mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
		{

			// Check system api version if we can use the new bluetooth api
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				// The permission is checked only at construction. If it is missing then,
				// mBluetoothAdapter stays null for this instance and getBluetoothInfo collects
				// nothing even after the permission is granted. API 18+ reaches the adapter
				// through BluetoothManager, older versions through the static default adapter.
				BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}
			else
			{
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
			}

			// Make sure we have a bluetooth adapter module to work with
			if(mBluetoothAdapter != null)
			{
				// Setup bluetooth profiles
				mBluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
				// getProfileProxy returns at once and delivers each proxy later through
				// onServiceConnected. A getBluetoothInfo call right after construction can
				// therefore find the proxy fields still null and leave the connected-device lists
				// unset.
				mBluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
				mBluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEALTH);
			}
		}
	}
	
	
	/**
	 * Collects all the gathered bluetooth information about the current device state and
	 * puts it into a bluetooth info object.
	 * 
	 * @return Bluetooth information for the user.
	 */
	public BluetoothInfo getBluetoothInfo()
	{
		// Initialize info container
		BluetoothInfo bluetoothInfo = new BluetoothInfo();
		
		// Check for missing permission to be able to get bluetooth data at all
		if(mContext.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_DENIED)
		{
			// Missing permission: Bluetooth data cannot be collected
			bluetoothInfo.MissingPermission = true;
		}
		else
		{
			// Make sure bluetooth is supported and enabled on the device
			if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
			{
				// Check if bluetooth is enabled
				bluetoothInfo.BluetoothEnabled = mBluetoothAdapter.isEnabled();
							
				// Get the currently paired/bonded devices
				Set<BluetoothDevice> bondedDevicesSet = mBluetoothAdapter.getBondedDevices();
				// This is reached only when the adapter exists and is enabled, so BluetoothEnabled
				// is always true here; a missing or disabled adapter leaves it and all device
				// lists at their defaults. The bonded Set is copied into a list because
				// getBluetoothDeviceInfo takes a List.
				bluetoothInfo.PairedBluetoothDevices = getBluetoothDeviceInfo(new ArrayList<BluetoothDevice>(bondedDevicesSet));
	
				// Get the health connection state
				bluetoothInfo.HealthConnectionState = getBluetoothProfileConnectionState(BluetoothProfile.HEALTH);
				
				// Get the headset connection state
				bluetoothInfo.HeadsetConnectionState = getBluetoothProfileConnectionState(BluetoothProfile.HEADSET);
				
				// Get the A2DP connection state
				bluetoothInfo.A2DPConnectionState = getBluetoothProfileConnectionState(BluetoothProfile.A2DP);
		
				// Check if the health bluetooth profile if available to query further information
				if(mBluetoothHealthProxy != null)
				{
					// Get connected health bluetooth devices
					List<BluetoothDevice> connectedHealthDevicesSet = mBluetoothHealthProxy.getConnectedDevices();
					// Each connected-device list is filled only while its proxy is connected;
					// otherwise that field stays unset.
					bluetoothInfo.ConnectedHealthBluetoothDevices = getBluetoothDeviceInfo(connectedHealthDevicesSet);
				}
				
				// Check if the headset bluetooth profile if available to query further information
				if(mBluetoothHeadsetProxy != null)
				{
					// Get connected headset bluetooth devices
					List<BluetoothDevice> connectedHeadsetDevicesSet = mBluetoothHeadsetProxy.getConnectedDevices();
					bluetoothInfo.ConnectedHeadsetBluetoothDevices = getBluetoothDeviceInfo(connectedHeadsetDevicesSet);
				}
				
				// Check if the A2DP bluetooth profile if available to query further information
				if(mBluetoothA2DPProxy != null)
				{
					// Get connected A2DP bluetooth devices
					List<BluetoothDevice> connectedA2DPDevicesSet = mBluetoothA2DPProxy.getConnectedDevices();
					bluetoothInfo.ConnectedA2DPBluetoothDevices = getBluetoothDeviceInfo(connectedA2DPDevicesSet);
				}
			}
		}
		
		return bluetoothInfo;
	}
	
	

	
	/**
	 * Gets the current connection state of the provided Bluetooth profile.
	 * 
	 * @param profileId: ID of the relevant bluetooth profile.
	 * 
	 * @return Bluetooth connection state.
	 */
	public BluetoothConnectionState getBluetoothProfileConnectionState(int profileId)
	{
		// This requires a non-null mBluetoothAdapter. getBluetoothInfo calls it only after
		// checking that the adapter exists and is enabled.
		return getBluetoothConnectionState(mBluetoothAdapter.getProfileConnectionState(profileId));
	}
	
	
	
	
	/**
	 * Returns a basic information container about all the devices
	 * in the list.
	 * 
	 * @param DeviceListRaw: List of the raw devices to gather information from
	 * @return List of converted basic bluetooth device information
	 */
	@SuppressLint("NewApi")
	private com.alvonia.insight.data.device.BluetoothDevice[] getBluetoothDeviceInfo(List<BluetoothDevice> DeviceListRaw)
	{
		// Each platform device is converted into the app's own BluetoothDevice. DeviceListRaw must
		// not be null, and an empty list yields an empty array. getType exists only from API 18,
		// so on older versions Type stays unset, as it also does for an unknown device type or an
		// unlisted bond state.
		ArrayList<com.alvonia.insight.data.device.BluetoothDevice> deviceList = new ArrayList<com.alvonia.insight.data.device.BluetoothDevice>();
		
		for(BluetoothDevice rawDevice : DeviceListRaw)
		{
			com.alvonia.insight.data.device.BluetoothDevice bluetoothDevice = new com.alvonia.insight.data.device.BluetoothDevice();
			bluetoothDevice.Name = rawDevice.getName();
			
			// Check Android version for the correct API calls to avoid exceptions
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				// Get the actual bluetooth type
				if(rawDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) bluetoothDevice.Type = BluetoothTypes.Classic;
				else if(rawDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) bluetoothDevice.Type = BluetoothTypes.LowEnergy;
				else if(rawDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) bluetoothDevice.Type = BluetoothTypes.DualMode;
			}
			
			// Check the bond state
			if(rawDevice.getBondState() == BluetoothDevice.BOND_NONE) bluetoothDevice.BondState = BluetoothBondStates.None;
			else if(rawDevice.getBondState() == BluetoothDevice.BOND_BONDING) bluetoothDevice.BondState = BluetoothBondStates.Bonding;
			else if(rawDevice.getBondState() == BluetoothDevice.BOND_BONDED) bluetoothDevice.BondState = BluetoothBondStates.Bonded;
			
			// Get the bluetooth device class information
			BluetoothClass bluetoothClass = rawDevice.getBluetoothClass();
			// getBluetoothClass can return null, and both class fields then stay unset.
			if(bluetoothClass != null)
			{
				// getDeviceClass carries major and minor bits while getMajorDeviceClass carries
				// only the major bits, so each value goes to its own converter.
				bluetoothDevice.DeviceClass = getBluetoothDeviceClass(bluetoothClass.getDeviceClass());
				bluetoothDevice.MajorDeviceClass = getBluetoothMajorDeviceClass(bluetoothClass.getMajorDeviceClass());
			}
			
			// Add the bluetooth device to the list
			deviceList.add(bluetoothDevice);
		}
		
		// The array is sized to the list, so toArray fills it instead of allocating another.
		return deviceList.toArray(new com.alvonia.insight.data.device.BluetoothDevice[deviceList.size()]);
	}

	
	
	/**
	 * Converts a bluetooth connection state type to an internal representation which
	 * can be added to an bluetooth information container.
	 * 
	 * @param state: Raw bluetooth state from the Android API
	 * @return Enum Connection state
	 */
	private BluetoothConnectionState getBluetoothConnectionState(int state)
	{
		// Unlisted states map to Unknown rather than failing.
		BluetoothConnectionState connectionState;
		
		switch(state)
		{
		case BluetoothProfile.STATE_CONNECTED:
			connectionState = BluetoothConnectionState.Connected;
			break;
		case BluetoothProfile.STATE_CONNECTING:
			connectionState = BluetoothConnectionState.Connecting;
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			connectionState = BluetoothConnectionState.Disconnected;
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			connectionState = BluetoothConnectionState.Disconnecting;
			break;
		default:
			connectionState = BluetoothConnectionState.Unknown;
			break;
		}
		
		return connectionState;
	}
	
	
	
	/**
	 * Converts a bluetooth device major class type to an internal representation which
	 * can be added to an bluetooth information container.
	 * 
	 * @param value: Constant value of the bluetooth device class
	 * @return Bluetooth class enum
	 */
	private BluetoothMajorDeviceClasses getBluetoothMajorDeviceClass(int value)
	{
		// This expects the value from BluetoothClass.getMajorDeviceClass(); any value not listed
		// maps to Unknown.
		BluetoothMajorDeviceClasses MajorDeviceClass;
		
		switch(value)
		{
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			MajorDeviceClass = BluetoothMajorDeviceClasses.AudioVideo;
			break;
		case BluetoothClass.Device.Major.COMPUTER:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Computer;
			break;
		case BluetoothClass.Device.Major.HEALTH:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Health;
			break;
		case BluetoothClass.Device.Major.IMAGING:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Imaging;
			break;
		case BluetoothClass.Device.Major.MISC:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Misc;
			break;
		case BluetoothClass.Device.Major.NETWORKING:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Networking;
			break;
		case BluetoothClass.Device.Major.PERIPHERAL:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Peripheral;
			break;
		case BluetoothClass.Device.Major.PHONE:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Phone;
			break;
		case BluetoothClass.Device.Major.TOY:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Toy;
			break;
		case BluetoothClass.Device.Major.UNCATEGORIZED:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Uncategorized;
			break;
		case BluetoothClass.Device.Major.WEARABLE:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Wearable;
			break;
		default:
			MajorDeviceClass = BluetoothMajorDeviceClasses.Unknown;
			break;
		}
		
		return MajorDeviceClass;
	}
	
	
	/**
	 * Converts a bluetooth device class type to an internal representation which
	 * can be added to an bluetooth information container.
	 * 
	 * @param value: Constant value of the bluetooth device class
	 * @return Bluetooth class enum
	 */
	private BluetoothDeviceClasses getBluetoothDeviceClass(int value)
	{
		// This expects the value from BluetoothClass.getDeviceClass(), major plus minor bits; any
		// value not listed maps to Unknown.
		BluetoothDeviceClasses DeviceClass;
		
		switch(value)
		{		
			case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
				DeviceClass = BluetoothDeviceClasses.AudioVideoCamcorder;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
				DeviceClass = BluetoothDeviceClasses.AudioVideoCarAaudio;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
				DeviceClass = BluetoothDeviceClasses.AudioVideoHandsfree;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
				DeviceClass = BluetoothDeviceClasses.AudioVideoHeadphones;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
				DeviceClass = BluetoothDeviceClasses.AudioVideoHifiAudio;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
				DeviceClass = BluetoothDeviceClasses.AudioVideoLoudspeaker;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
				DeviceClass = BluetoothDeviceClasses.AudioVideoMicrophone;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
				DeviceClass = BluetoothDeviceClasses.AudioVideoPortableAudio;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
				DeviceClass = BluetoothDeviceClasses.AudioVideoSetTopBox;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
				DeviceClass = BluetoothDeviceClasses.AudioVideoUncategorized;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VCR:
				DeviceClass = BluetoothDeviceClasses.AudioVideoVcr;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
				DeviceClass = BluetoothDeviceClasses.AudioVideoVideoCamera;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
				DeviceClass = BluetoothDeviceClasses.AudioVideoVideoConferencing;
				break;	
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
				DeviceClass = BluetoothDeviceClasses.AudioVideoVideoDisplayAndLoudspeaker;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
				DeviceClass = BluetoothDeviceClasses.AudioVideoVideoGamingToy;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
				DeviceClass = BluetoothDeviceClasses.AudioVideoVideoMonitor;
				break;
			case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
				DeviceClass = BluetoothDeviceClasses.AudioVideoWearableHeadset;
				break;
			case BluetoothClass.Device.COMPUTER_DESKTOP:
				DeviceClass = BluetoothDeviceClasses.ComputerDesktop;
				break;	
			case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
				DeviceClass = BluetoothDeviceClasses.ComputerHandheldPcPda;
				break;
			case BluetoothClass.Device.COMPUTER_LAPTOP:
				DeviceClass = BluetoothDeviceClasses.ComputerLaptop;
				break;
			case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
				DeviceClass = BluetoothDeviceClasses.ComputerPalmSizePcPda;
				break;
			case BluetoothClass.Device.COMPUTER_SERVER:
				DeviceClass = BluetoothDeviceClasses.ComputerServer;
				break;		
			case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
				DeviceClass = BluetoothDeviceClasses.ComputerUncategorized;
				break;	
			case BluetoothClass.Device.COMPUTER_WEARABLE:
				DeviceClass = BluetoothDeviceClasses.ComputerWearable;
				break;	
			case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
				DeviceClass = BluetoothDeviceClasses.HealthBloodPressure;
				break;	
			case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
				DeviceClass = BluetoothDeviceClasses.HealthDataDisplay;
				break;	
			case BluetoothClass.Device.HEALTH_GLUCOSE:
				DeviceClass = BluetoothDeviceClasses.HealthGlucose;
				break;	
			case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
				DeviceClass = BluetoothDeviceClasses.HealthPulseOximeter;
				break;	
			case BluetoothClass.Device.HEALTH_PULSE_RATE:
				DeviceClass = BluetoothDeviceClasses.HealthPulseRate;
				break;
			case BluetoothClass.Device.HEALTH_THERMOMETER:
				DeviceClass = BluetoothDeviceClasses.HealthThermometer;
				break;
			case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
				DeviceClass = BluetoothDeviceClasses.HealthUncategorized;
				break;
			case BluetoothClass.Device.HEALTH_WEIGHING:
				DeviceClass = BluetoothDeviceClasses.HealthWeighing;
				break;	
			case BluetoothClass.Device.PHONE_CELLULAR:
				DeviceClass = BluetoothDeviceClasses.PhoneCellular;
				break;	
			case BluetoothClass.Device.PHONE_CORDLESS:
				DeviceClass = BluetoothDeviceClasses.PhoneCordless;
				break;	
			case BluetoothClass.Device.PHONE_ISDN:
				DeviceClass = BluetoothDeviceClasses.PhoneIsdn;
				break;		
			case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
				DeviceClass = BluetoothDeviceClasses.PhoneModemOoGateway;
				break;
			case BluetoothClass.Device.PHONE_SMART:
				DeviceClass = BluetoothDeviceClasses.PhoneSmart;
				break;	
			case BluetoothClass.Device.PHONE_UNCATEGORIZED:
				DeviceClass = BluetoothDeviceClasses.PhoneUncategorized;
				break;	
			case BluetoothClass.Device.TOY_CONTROLLER:
				DeviceClass = BluetoothDeviceClasses.ToyController;
				break;	
			case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
				DeviceClass = BluetoothDeviceClasses.ToyDollActionFigure;
				break;	
			case BluetoothClass.Device.TOY_GAME:
				DeviceClass = BluetoothDeviceClasses.ToyGame;
				break;	
			case BluetoothClass.Device.TOY_ROBOT:
				DeviceClass = BluetoothDeviceClasses.ToyRobot;
				break;	
			case BluetoothClass.Device.TOY_UNCATEGORIZED:
				DeviceClass = BluetoothDeviceClasses.ToyUncategorized;
				break;	
			case BluetoothClass.Device.TOY_VEHICLE:
				DeviceClass = BluetoothDeviceClasses.ToyVehicle;
				break;	
			case BluetoothClass.Device.WEARABLE_GLASSES:
				DeviceClass = BluetoothDeviceClasses.WearableGlasses;
				break;	
			case BluetoothClass.Device.WEARABLE_HELMET:
				DeviceClass = BluetoothDeviceClasses.WearableHelmet;
				break;	
			case BluetoothClass.Device.WEARABLE_JACKET:
				DeviceClass = BluetoothDeviceClasses.WearableJacket;
				break;	
			case BluetoothClass.Device.WEARABLE_PAGER:
				DeviceClass = BluetoothDeviceClasses.WearablePager;
				break;	
			case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
				DeviceClass = BluetoothDeviceClasses.WearableUncategorized;
				break;	
			case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
				DeviceClass = BluetoothDeviceClasses.WearableWristWatch;
				break;	
			default:
				DeviceClass = BluetoothDeviceClasses.Unknown;
				break;	 		
		}
		
		return DeviceClass;
	}
	
	
	/**
	 * Is called when a bluetooth profile service connects, used to get a reference to these
	 * service modules
	 * @param profile Constant bluetooth profile value
	 * @param proxy Connected bluetooth profile proxy
	 */
	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy)
	{
		// Check the type of the profile to determine what to do with the new profile connection
		if(profile == BluetoothProfile.HEADSET)
		{
			// Only the three profiles requested in the constructor are kept, and callbacks for any
			// other profile are ignored.
			mBluetoothHeadsetProxy = proxy;
		}
		else if(profile == BluetoothProfile.HEALTH)
		{
			mBluetoothHealthProxy = proxy;
		}
		else if(profile == BluetoothProfile.A2DP)
		{
			mBluetoothA2DPProxy = proxy;
		}
	}
	
	
	/**
	 * Is called when a bluetooth profile is disconnecting or disconnected, 
	 * used to remove any previously set references to these service modules
	 * @param profile: Constant bluetooth profile value
	 */
	@Override
	public void onServiceDisconnected(int profile)
	{
		// Check the type of the profile to determine what to reset
		if(profile == BluetoothProfile.HEADSET)
		{
			// Clearing the reference makes getBluetoothInfo skip that profile's connected-device
			// list until the proxy is delivered again.
			mBluetoothHeadsetProxy = null;
		}
		else if(profile == BluetoothProfile.HEALTH)
		{
			mBluetoothHealthProxy = null;
		}
		else if(profile == BluetoothProfile.A2DP)
		{
			mBluetoothA2DPProxy = null;
		}		
	}
}
