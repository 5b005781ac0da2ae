/*
 * Each constant joins a major class prefix (AudioVideo, Computer, Health, Phone, Toy, Wearable)
 * with a minor class, and the six groups are listed as blocks, one per line. Unknown stands apart
 * from the groups and is BluetoothDevice's default for its DeviceClass.
 */
package com.alvonia.insight.enums.bluetooth;

/**
 * A Bluetooth device's class, by major class.
 */
public enum BluetoothDeviceClasses {
	AudioVideoCamcorder, AudioVideoCarAaudio, AudioVideoHandsfree, AudioVideoHeadphones, AudioVideoHifiAudio, AudioVideoLoudspeaker, AudioVideoMicrophone, AudioVideoPortableAudio, AudioVideoSetTopBox, AudioVideoUncategorized, AudioVideoVcr, AudioVideoVideoCamera, AudioVideoVideoConferencing, AudioVideoVideoDisplayAndLoudspeaker, AudioVideoVideoGamingToy, AudioVideoVideoMonitor, AudioVideoWearableHeadset,
	ComputerDesktop, ComputerHandheldPcPda, ComputerLaptop, ComputerPalmSizePcPda, ComputerServer, ComputerUncategorized, ComputerWearable,
	HealthBloodPressure, HealthDataDisplay, HealthGlucose, HealthPulseOximeter, HealthPulseRate, HealthThermometer, HealthUncategorized, HealthWeighing,
	PhoneCellular, PhoneCordless, PhoneIsdn, PhoneModemOoGateway, PhoneSmart, PhoneUncategorized,
	ToyController, ToyDollActionFigure, ToyGame, ToyRobot, ToyUncategorized, ToyVehicle,
	WearableGlasses, WearableHelmet, WearableJacket, WearablePager, WearableUncategorized, WearableWristWatch,
	Unknown
}
