/*
 * Models one Bluetooth LE hub, first from its scan adverts and then over a GATT connection opened
 * by connectGatt. Adverts feed a median signal strength, button state, category, supported
 * functions and last network id. After services are discovered, only the device-info
 * characteristics are read at first. When that info is complete and the firmware major version is
 * accepted, the other services are set up: the name is read, notifications are enabled, the IO
 * handler is created and the battery level is read. Every GATT read and write goes through one
 * queue that allows a single operation in flight. Notifications for attached IOs add or remove
 * LegoService entries in the inherited services list, and each change is reported through
 * callbackHelper.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BatteryServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceInfoServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.IOServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDeviceImpl;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.LegoServiceFactory;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class LegoBluetoothDeviceImpl extends LegoDeviceImpl implements LegoBluetoothDevice {

	/**
	 * Size of the sliding window of RSSI samples. calculateAverageRSSI takes the median of this
	 * window, not the mean.
	 */
	public static final int NUMBER_OF_RSSI_VALUES_TO_AVERAGE = 10;
	private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * An attach notification must be exactly this many bytes. A detach needs only 2.
	 */
	private static final int SIZE_OF_ATTACHED_IO_DATA = 12;
	private final AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper;
	/**
	 * Holds the gatt from the latest callback. It is null until the first callback arrives, and
	 * the queue and notification code need it to be set.
	 */
	private BluetoothGatt bluetoothGatt = null;
	private ScanRecord scanRecord;
	private int medianRSSI;
	private int rssiIndex;
	/**
	 * Makes sure the move to INTERROGATION_FINISHED happens once per connection. resetState clears
	 * it again.
	 */
	private boolean interrogationFinished = false;
	private boolean advertising = false;
	/**
	 * FIFO of the latest RSSI samples, at most NUMBER_OF_RSSI_VALUES_TO_AVERAGE long.
	 */
	private Queue<Integer> rssiValues = new LinkedList<>();
	/**
	 * The head is the GATT operation in flight. It stays queued until its completion callback
	 * polls it, and then the next one is issued.
	 */
	private Queue<SynchronousQueueElement> synchronousOperationsQueue = new LinkedList<>();
	private BluetoothIO bluetoothIO;
	/**
	 * Set by disconnectGatt. It is reset to false only after the outer callback has seen the
	 * disconnect, so that callback can still read hasUserInitiatedDisconnect.
	 */
	private boolean userInitiatedDisconnect = false;

	/**
	 * These stay null until discoverCharacteristicsForService finds their service. Any that the
	 * service lacks stays null.
	 */
	private BluetoothGattCharacteristic nameCharacteristic;
	private BluetoothGattCharacteristic buttonCharacteristic;
	private BluetoothGattCharacteristic ioCharacteristic;
	private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
	private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
	private BluetoothGattCharacteristic softwareRevisionCharacteristic;
	private BluetoothGattCharacteristic manufacturerCharacteristic;
	private BluetoothGattCharacteristic batteryLevelCharacteristic;
	private BluetoothGattCharacteristic lowVoltageAlertCharacteristic;

	/**
	 * The device-info, device and battery definitions are replaced by the discovered definitions
	 * during characteristic discovery. The IO definition keeps this default.
	 */
	private IOServiceDefinition ioServiceDefinition = BluetoothServiceDefinition.ioServiceDefinition();
	private DeviceServiceDefinition deviceServiceDefinition = BluetoothServiceDefinition.deviceServiceDefinition();
	private DeviceInfoServiceDefinition deviceInfoServiceDefinition = BluetoothServiceDefinition.deviceInfoServiceDefinition();
	private BatteryServiceDefinition batteryServiceDefinition = BluetoothServiceDefinition.batteryServiceDefinition();


	/**
	 * The name from the wrapper overrides the one taken from the scan record. resetState then
	 * clears the RSSI sample just added, although medianRSSI keeps its value.
	 */
	private LegoBluetoothDeviceImpl(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, ScanRecord scanRecord, int rssi) {
		super();
		updateWithAdvertisementDataAndRSSI(scanRecord, rssi);
		this.androidBluetoothDeviceWrapper = androidBluetoothDeviceWrapper;
		this.scanRecord = scanRecord;
		this.name = androidBluetoothDeviceWrapper.getName();
		resetState();
	}

	/**
	 * Builds a device and feeds in the first advert at once, so that RSSI, button and category
	 * values are filled from the start.
	 */
	public static LegoBluetoothDevice deviceWithWrapper(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, ScanRecord scanRecord, int rssi) {
		return new LegoBluetoothDeviceImpl(androidBluetoothDeviceWrapper, scanRecord, rssi);
	}

	/**
	 * Drops per-connection data: discovered services, the battery level, the advertising flag and
	 * the RSSI samples. connectState and the characteristic references are left as they are.
	 */
	private void resetState() {
		LDSDKLogger.i("Resetting state for device: " + getName());
		interrogationFinished = false;
		rssiValues.clear();
		services.clear();
		batteryLevel = null;
		advertising = false;
	}

	public boolean isAdvertising() {
		return advertising;
	}

	public void setAdvertising(boolean advertising) {
		this.advertising = advertising;
		updateConnectionStateUponAdvertisingChange();
	}

	@Override
	public String getDeviceId() {
		// Uses the Bluetooth address as the id, or null when there is no wrapper.
		return androidBluetoothDeviceWrapper != null ? androidBluetoothDeviceWrapper.getAddress() : null;
	}

	@Override
	public void setName(String newName) {
		// Renaming is allowed only once interrogation has finished, because nameCharacteristic is
		// set during interrogation.
		if (connectState != DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED) {
			LDSDKLogger.w("Ignoring call to set device name - not connected to device");
			return;
		}
		String oldName = name;
		this.name = newName;
		byte[] byteArray;
		// An empty name becomes a zero-length array, which is non-null, so the queue treats it as
		// a write and not as a read.
		if (name.isEmpty()) {
			byteArray = new byte[0];
		}
		else {
			byteArray = name.getBytes(StandardCharsets.UTF_8);
		}
		addWriteOfCharacteristicToQueue(nameCharacteristic, byteArray, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		// The new name is stored and reported before the write completes. If the write fails, the
		// name is read back and reported again.
		callbackHelper.performDidChangeNameCallback(this, oldName, newName);
	}

	public void updateWithAdvertisementDataAndRSSI(ScanRecord scanRecord, int rssi) {
		// The sample enters the median window before any other advert field is parsed.
		calculateAverageRSSI(rssi);
		this.scanRecord = scanRecord;
		String oldDeviceName = this.name;
		// The scan record's name always replaces the current one, even when it is null. A null
		// name fires no callback.
		name = this.scanRecord.getDeviceName();
		if (name != null && !name.equals(oldDeviceName)) {
			callbackHelper.performDidChangeNameCallback(this, oldDeviceName, name);
		}
		if (this.scanRecord.getManufacturerSpecificData() == null) {
			LDSDKLogger.d("Manufacturer ScanRecord was null");
		}
		// Service data is looked up under one fixed service UUID, and the same text is used in the
		// error log.
		byte[] serviceData = this.scanRecord.getServiceData(ParcelUuid.fromString("00001523-0000-1000-8000-00805f9b34fb"));
		// With no service data, the button, category, functions and network id keep their earlier
		// values.
		if (serviceData == null || serviceData.length == 0) {
			LDSDKLogger.e(String.format("Did not find any ServiceData for service %s", "00001523-0000-1000-8000-00805f9b34fb"));
			return;
		}
		// Byte 0 is the button, byte 1 the category, byte 2 the supported functions and byte 3 the
		// last network id. Each is updated only if the array reaches it. For example, a 2-byte
		// array updates the button and category and leaves the other two unchanged.
		if (serviceData.length >= 1) {
			updateButtonState(serviceData[0]);
		}
		if (serviceData.length >= 2) {
			category = DeviceCategory.fromInteger(serviceData[1]);
		}
		if (serviceData.length >= 3) {
			supportedFunctions = DeviceFunction.fromInteger(serviceData[2]);
		}
		if (serviceData.length >= 4) {
			lastConnectedNetworkId = serviceData[3];
		}
	}

	private void updateButtonState(byte buttonState) {
		boolean oldState = buttonPressed;
		// Only 0x01 counts as pressed, and every other value counts as released. The callback
		// fires only on a change.
		buttonPressed = buttonState == 0x01;
		if (buttonPressed != oldState) {
			LDSDKLogger.d(String.format("Button %s", buttonPressed ? "pushed" : "released"));
			callbackHelper.performDidChangeButtonStateCallback(this, buttonPressed);
		}
	}

	public void calculateAverageRSSI(int rssi) {
		// Until the window is full, samples are only added.
		if (rssiValues.size() < NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
			rssiValues.add(rssi);
		} else {
			rssiValues.add(rssi);
			// Once the window is full, the new sample is added and the oldest is removed, so the
			// size stays at the limit.
			rssiValues.remove();
		}
		if (rssiIndex <= NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
				List<Integer> rssis = new ArrayList<>();
				rssis.addAll(rssiValues);
				// The median comes from a sorted copy, so the queue keeps arrival order. For
				// example, samples -70, -60, -80 sort to -80, -70, -60, and index 3/2 = 1 gives
				// -70. With an even count it takes the upper middle: -80, -70, -65, -60 gives
				// index 2, which is -65.
				Collections.sort(rssis);
				medianRSSI = rssis.get(rssis.size() / 2);
		}
		if (rssiIndex == NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
			rssiIndex = 0;
		}
	}

	/**
	 * Sets the state directly and logs it, without checking the transition.
	 */
	public void updateDeviceState(DeviceState connectState) {
		LDSDKLogger.i("DeviceConnectionState updated! New state: " + connectState);
		this.connectState = connectState;
	}

	@Override
	public int getRSSIValue() {
		return medianRSSI;
	}

	@Override
	public DeviceCategory getCategory() {
		return category;
	}

	@Override
	public DeviceFunction getSupportedFunctions() {
		return supportedFunctions;
	}

	@Override
	public int getLastConnectedNetworkId() {
		return lastConnectedNetworkId;
	}

	@Override
	public boolean isLowVoltage() {
		return lowVoltage;
	}

	private void addService(LegoService service) {
		services.add(service);
		// The list is re-sorted by ascending connect id after every add. For example, adding ids 5
		// then 2 leaves [2, 5].
		Collections.sort(services, new Comparator<LegoService>() {
			@Override
			public int compare(LegoService lhs, LegoService rhs) {
				int lhsId = lhs.getConnectInfo().getConnectId();
				int rhsId = rhs.getConnectInfo().getConnectId();
				if (lhsId == rhsId) {
					return 0;
				} else if (lhsId > rhsId) {
					return 1;
				} else {
					return -1;
				}
			}
		});
	}

	private void removeService(LegoService service) {
		services.remove(service);
	}

	protected void connectGatt(final Context context, final boolean autoConnect, final BluetoothGattCallback bluetoothGattCallback) {
		// The state becomes CONNECTING before the connection attempt is made.
		updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_CONNECTING);
		// Wraps the caller's callback. Each override saves the gatt, forwards the event, and then
		// updates this device's own state, queue and services.
		androidBluetoothDeviceWrapper.connectGatt(context, autoConnect, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);
				// The state is updated before the disconnect check below, so closeGatt runs on the
				// same callback that reports the drop. The gatt is stored first, so even a first
				// attempt that fails is closed, and it is closed before the outer callback is told.
				updateConnectionStateUponConnectionStateChange(status, newState);
				final boolean disconnected = connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING ||
					connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING;
				bluetoothGatt = gatt;
				if (disconnected) {
					closeGatt();
				}
				bluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
				if (disconnected) {
					userInitiatedDisconnect = false;
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);
				// The outer callback hears about discovery before any characteristic reads are
				// queued.
				bluetoothGatt = gatt;
				bluetoothGattCallback.onServicesDiscovered(gatt, status);
				if (status == BluetoothGatt.GATT_SUCCESS) {
					LDSDKLogger.d(String.format("Did discover services for device: %s", getName()));
					// An empty service list is only logged. The loop then does nothing, and
					// interrogation never finishes.
					if (bluetoothGatt.getServices().size() == 0) {
						LDSDKLogger.e(String.format("Did not find any services for device %s", getName()));
					}
					for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
						// The looked-up definition is used only for logging here.
						BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(bluetoothGattService.getUuid());
						if (serviceDefinition != null) {
							LDSDKLogger.d(String.format("Adding service: %s", serviceDefinition.toString()));
						} else {
							LDSDKLogger.e(String.format("Did discover service with unknown UUID %s", bluetoothGattService.getUuid().toString()));
						}
						// Only the device-info service is set up now. The other services wait
						// until handleUpdatedDeviceInfoServiceCharacteristic accepts the firmware
						// version.
						if (DeviceInfoServiceDefinition.getInstance().matchesService(bluetoothGattService)) {
							discoverCharacteristicsForService(bluetoothGattService);
						}
					}
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicRead(gatt, characteristic, status);
				// The finished read is removed from the head before its value is handled. Handling
				// it can queue more operations.
				synchronousOperationsQueue.poll();
				bluetoothGatt = gatt;
				bluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status);
				// Logs the characteristic UUID and its raw bytes.
				LDSDKLogger.i(String.format("Read characteristic %s with value %s", characteristic.getUuid(), Arrays.toString(characteristic.getValue())));
				handleReadOrUpdatedCharacteristic(characteristic);
				executeNextQueuedOperation();
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) throws LDSDKError {
				super.onCharacteristicWrite(gatt, characteristic, status);
				// A write completion removes its operation from the head, whether it succeeded or
				// failed.
				synchronousOperationsQueue.poll();
				bluetoothGatt = gatt;
				bluetoothGattCallback.onCharacteristicWrite(gatt, characteristic, status);
				// A non-success status becomes an error that is passed to the matching handler and
				// thrown at the end.
				LDSDKError error = null;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					LDSDKLogger.e(String.format("Failed to write value for characteristic %s with status %d", characteristic.toString(), status));
					error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, "Failed with status: " + status);
				}
				// IO service writes are answered by bluetoothIO, and device service writes by the
				// local handler. Writes to other services are only logged.
				if (ioServiceDefinition.matchesService(characteristic.getService())) {
					bluetoothIO.handleWriteResponseFromIOServiceWithCharacteristic(characteristic, error);
				} else if (deviceServiceDefinition.matchesService(characteristic.getService())) {
					handleWriteResponseFromDeviceServiceWithCharacteristic(characteristic, error);
				} else {
					LDSDKLogger.w(String.format("Received a did-write characteristic value for characteristic %s, but did not find a service to deliver it to", characteristic.toString()));
				}
				// The next operation starts before a failure is thrown, so the queue goes on.
				executeNextQueuedOperation();
				if (error != null ) {
					throw(error);
				}
			}

			// Only a failed write to the name characteristic gets handling, by queuing a read of
			// the current name. Other failures on this service are ignored here.
			public void handleWriteResponseFromDeviceServiceWithCharacteristic(BluetoothGattCharacteristic characteristic, LDSDKError error) {
				if (error == null) {
					return; //no need to handle successful writes
				}
				if (characteristic.equals(nameCharacteristic)) {
					//We failed to write the name - read back the current one
					addReadOfCharacteristicToQueue(nameCharacteristic);
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				super.onCharacteristicChanged(gatt, characteristic);
				// Notifications are not queued operations, so nothing is polled and the queue is
				// not advanced.
				bluetoothGatt = gatt;
				bluetoothGattCallback.onCharacteristicChanged(gatt, characteristic);
				handleReadOrUpdatedCharacteristic(characteristic);
			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorRead(gatt, descriptor, status);
				// Removes the finished descriptor read from the queue head.
				synchronousOperationsQueue.poll();
				bluetoothGatt = gatt;
				bluetoothGattCallback.onDescriptorRead(gatt, descriptor, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorWrite(gatt, descriptor, status);
				// Descriptor writes, such as enabling notifications, complete here. Polling and
				// then executing the next operation keeps the setup sequence moving.
				synchronousOperationsQueue.poll();
				bluetoothGatt = gatt;
				bluetoothGattCallback.onDescriptorWrite(gatt, descriptor, status);
				executeNextQueuedOperation();
			}

			@Override
			public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
				super.onReliableWriteCompleted(gatt, status);
				// Reliable-write and RSSI callbacks only save the gatt and forward the event.
				bluetoothGatt = gatt;
				bluetoothGattCallback.onReliableWriteCompleted(gatt, status);
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				super.onReadRemoteRssi(gatt, rssi, status);
				bluetoothGatt = gatt;
				bluetoothGattCallback.onReadRemoteRssi(gatt, rssi, status);
			}
		});
	}

	/**
	 * Routes by the characteristic's service: IO goes to bluetoothIO, then the device service,
	 * then device info. The battery characteristic is matched by the characteristic object itself,
	 * not by its service.
	 */
	public void handleReadOrUpdatedCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (ioServiceDefinition.matchesService(characteristic.getService())) {
			bluetoothIO.handleUpdatedInputServiceCharacteristic(characteristic);
		}
		else if (deviceServiceDefinition.matchesService(characteristic.getService())) {
			handleUpdatedDeviceServiceCharacteristic(characteristic);
		}
		else if (deviceInfoServiceDefinition.matchesService(characteristic.getService())) {
			handleUpdatedDeviceInfoServiceCharacteristic(characteristic);
		}
		else if (batteryLevelCharacteristic.equals(characteristic)) {
			handleUpdatedBatteryLevelCharacteristic(characteristic);
		}

		else {
			LDSDKLogger.w(String.format("Received update for unknown characteristic: %s", characteristic));
		}
	}

	@Override
	public BluetoothDevice getAndroidBluetoothDevice() {
		return androidBluetoothDeviceWrapper.getDevice();
	}

	/**
	 * Clearing the queue first means no pending read or write is issued during the disconnect.
	 */
	protected void disconnectGatt(boolean userInitiatedDisconnect) {
		this.userInitiatedDisconnect = userInitiatedDisconnect;
		synchronousOperationsQueue.clear(); //drop any pending reads and writes
		if (bluetoothGatt != null) {
			// The gatt is only asked to disconnect here. It is closed later, in
			// onConnectionStateChange, when the disconnect is reported.
			bluetoothGatt.disconnect();
			// State is reset only when a gatt exists. Without one, the flag is stored and the
			// queue is emptied.
			resetState();
		}
	}

	private void discoverCharacteristicsForService(BluetoothGattService bluetoothGattService) {
		BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(bluetoothGattService.getUuid());
		if (serviceDefinition != null) {
			LDSDKLogger.d(String.format("Did discover characteristics for %s", serviceDefinition.getServiceName()));
			LDSDKLogger.i(String.format("%s sucessfully added", serviceDefinition.getServiceName()));
			// For device info, all four characteristic reads are queued. Hardware revision is read
			// only if the service has it.
			if (BluetoothServiceDefinition.deviceInfoServiceDefinition().matchesService(bluetoothGattService)) {
				deviceInfoServiceDefinition = (DeviceInfoServiceDefinition) serviceDefinition;
				firmwareRevisionCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getFirmwareRevision().getUuid(), bluetoothGattService);
				hardwareRevisionCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getHardwareRevision().getUuid(), bluetoothGattService);
				softwareRevisionCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getSoftwareRevision().getUuid(), bluetoothGattService);
				manufacturerCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getManufacturerName().getUuid(), bluetoothGattService);
				addReadOfCharacteristicToQueue(firmwareRevisionCharacteristic);
				if (hardwareRevisionCharacteristic != null) {
					addReadOfCharacteristicToQueue(hardwareRevisionCharacteristic);
				}
				addReadOfCharacteristicToQueue(softwareRevisionCharacteristic);
				addReadOfCharacteristicToQueue(manufacturerCharacteristic);
			} else if (BluetoothServiceDefinition.deviceServiceDefinition().matchesService(bluetoothGattService)) {
				deviceServiceDefinition = (DeviceServiceDefinition) serviceDefinition;
				// The name is read, and attached IO, button and low voltage are subscribed. Each
				// step happens only if the service has that characteristic.
				nameCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getDeviceName().getUuid(), bluetoothGattService);
				ioCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getAttachedIO().getUuid(), bluetoothGattService);
				buttonCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getDeviceButton().getUuid(), bluetoothGattService);
				lowVoltageAlertCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getLowVoltageAlert().getUuid(), bluetoothGattService);
				if (nameCharacteristic != null) {
					LDSDKLogger.i("Succesfully added device 'name' characteristic");
					addReadOfCharacteristicToQueue(nameCharacteristic);
				}
				if (ioCharacteristic != null) {
					LDSDKLogger.i("Succesfully added device 'Attached IO' characteristic");
					setCharacteristicNotification(ioCharacteristic, true);
				}
				if (buttonCharacteristic != null) {
					LDSDKLogger.i("Succesfully added device 'Button state' characteristic");
					setCharacteristicNotification(buttonCharacteristic, true);
				}
				if (lowVoltageAlertCharacteristic != null) {
					LDSDKLogger.i("Succesfully added device 'Low Voltage Alert' characteristic");
					setCharacteristicNotification(lowVoltageAlertCharacteristic, true);
				}
			} else if (BluetoothServiceDefinition.ioServiceDefinition().matchesService(bluetoothGattService)) {
				// Creating the IO handler marks interrogation finished, on its first pass only.
				// The state moves to INTERROGATION_FINISHED unless the link has already dropped.
				bluetoothIO = BluetoothIO.bluetoothIO(bluetoothGattService, this);
				if (!interrogationFinished) {
					interrogationFinished = true;
					updateConnectionStateUponServicesDiscovered();
				}
			} else if (BluetoothServiceDefinition.batteryServiceDefinition().matchesService(bluetoothGattService)) {
				batteryServiceDefinition = (BatteryServiceDefinition) serviceDefinition;
				batteryLevelCharacteristic = BluetoothHelper.create(batteryServiceDefinition.getBatteryLevel().getUuid(), bluetoothGattService);
				// The battery read is queued before the notification descriptor write, so the
				// first value comes from the read.
				addReadOfCharacteristicToQueue(batteryLevelCharacteristic);
				setCharacteristicNotification(batteryLevelCharacteristic, true);
			} else {
				LDSDKLogger.w(String.format("Discovered characteristics for unknown service with UUID %s", bluetoothGattService.getUuid().toString()));
			}
		}
	}

	private void addReadOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic) {
		// A null value marks a read, so a value left from an earlier read or write is dropped.
		characteristic.setValue((byte[]) null);
		// A null characteristic value becomes a null snapshot in the queue element, and a null
		// snapshot means read.
		addOperationToSynchronousQueue(characteristic, null);
	}

	@Override
	public void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] value, int type) {
		// Write type and value are set on the shared characteristic object, and the queue copies
		// the value reference at enqueue time.
		characteristic.setWriteType(type);
		characteristic.setValue(value);
		addOperationToSynchronousQueue(characteristic, null);
	}

	private synchronized void addOperationToSynchronousQueue(BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothGattDescriptor bluetoothGattDescriptor) {
		if (bluetoothGattCharacteristic != null) {
			// The value is captured now, so a later setValue on the same characteristic cannot
			// change an operation that is already queued. executeNextQueuedOperation puts the
			// captured value back before writing.
			synchronousOperationsQueue.add(new SynchronousQueueElement(bluetoothGattCharacteristic, bluetoothGattCharacteristic.getValue()));
		} else {
			synchronousOperationsQueue.add(new SynchronousQueueElement(bluetoothGattDescriptor, bluetoothGattDescriptor.getValue()));
		}
		// The operation starts at once only if the queue was empty before this add. Otherwise it
		// waits for a completion callback.
		if (synchronousOperationsQueue.size() == 1) {
			executeNextQueuedOperation();
		}
	}

	private synchronized void executeNextQueuedOperation() {
		if (synchronousOperationsQueue.size() > 0) {
			// element() peeks without removing. The completion callback does the removal.
			SynchronousQueueElement queueElement = synchronousOperationsQueue.element();
			if (queueElement.characteristic != null) {
				// A non-null captured value means write, and null means read. The same rule
				// applies to descriptors.
				if (queueElement.value != null) {
					queueElement.characteristic.setValue(queueElement.value);
					bluetoothGatt.writeCharacteristic(queueElement.characteristic);
				} else {
					bluetoothGatt.readCharacteristic(queueElement.characteristic);
				}
			} else {
				if (queueElement.value != null) {
					queueElement.descriptor.setValue(queueElement.value);
					bluetoothGatt.writeDescriptor(queueElement.descriptor);
				} else {
					bluetoothGatt.readDescriptor(queueElement.descriptor);
				}
			}
		}
	}

	@Override
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		LDSDKLogger.d(String.format("Notifications for characteristic %s set to %b", characteristic.getUuid(), enabled));
		// Notification is turned on locally at once. The descriptor write that tells the remote
		// device goes through the queue.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		// The descriptor value is set before enqueueing, so the queue captures it as a write.
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		addOperationToSynchronousQueue(null, descriptor);
	}

	@Override
	public ScanRecord getScanRecord() {
		return scanRecord;
	}

	/**
	 * Any status other than GATT_SUCCESS is treated as a disconnect whatever newState says.
	 * Connected maps to INTERROGATING because services still have to be discovered and read.
	 */
	public void updateConnectionStateUponConnectionStateChange(int status, int newState) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
		}
		else {
			switch (newState) {
				case BluetoothProfile.STATE_DISCONNECTED:
					updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
					break;
				case BluetoothProfile.STATE_CONNECTING:
					updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_CONNECTING);
					break;
				case BluetoothProfile.STATE_CONNECTED:
					updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING);
					break;
				// Disconnecting counts as already disconnected, and the advertising flag picks
				// which disconnected state. STATE_DISCONNECTED always maps to NOT_ADVERTISING, and
				// setAdvertising can move it to ADVERTISING later.
				case BluetoothProfile.STATE_DISCONNECTING:
					if (isAdvertising()) {
						updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING);
					} else {
						updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
					}
					break;
				default:
					LDSDKLogger.e("Reached default case when trying to determine new LegeBluetoothDevice state. Unknown state was: " + newState);
					break;
			}
		}
	}

	private void updateConnectionStateUponServicesDiscovered() {
		// A disconnect that arrives during interrogation is not overwritten by the finished state.
		if (connectState != DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING &&
				connectState != DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING) {
			updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED);
		}
	}

	private void updateConnectionStateUponAdvertisingChange() {
		// This switches only between the two disconnected states. Connected and interrogating
		// states ignore advertising changes.
		if (connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING && advertising) {
			updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING);
		}
		if (connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING && !advertising) {
			updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
		}
	}

	private void handleUpdatedDeviceServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (deviceServiceDefinition.getDeviceName().matchesCharacteristic(characteristic)) {
			String oldName = getName();
			// The name is decoded from the raw bytes as UTF-8. A read-back after a failed rename
			// therefore restores the device's actual name, and a callback fires only if the name
			// differs.
			String newName = new String(characteristic.getValue(), StandardCharsets.UTF_8);
			LDSDKLogger.d(String.format("Received new device name: %s", newName));
			this.name = newName;
			if (!newName.equals(oldName)) {
				callbackHelper.performDidChangeNameCallback(this, oldName, newName);
			}
		} else if (deviceServiceDefinition.getAttachedIO().matchesCharacteristic(characteristic)) {
			LDSDKLogger.d(String.format("Received characteristics for attacthed IOs: %s", ByteUtils.toHexString(characteristic.getValue())));
			handleAttachedIOData(characteristic.getValue());
		} else if (deviceServiceDefinition.getDeviceButton().matchesCharacteristic(characteristic)) {
			LDSDKLogger.d(String.format("Received update for button state characteristic: %s", ByteUtils.toHexString(characteristic.getValue())));
			// A button value that is not exactly one byte is logged and ignored.
			if (characteristic.getValue().length != 1) {
				LDSDKLogger.e(String.format("Unexpected lenght of button state characteristic, expected 1 but was %d", characteristic.getValue().length));
				return;
			}
			// Reads the byte as unsigned. Only 1 means pressed.
			int buttonValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			boolean oldState = buttonPressed;
			this.buttonPressed = buttonValue == 0x01;
			if (oldState != buttonPressed) {
				callbackHelper.performDidChangeButtonStateCallback(this, buttonPressed);
			}
		} else if (deviceServiceDefinition.getLowVoltageAlert().matchesCharacteristic(characteristic)) {
			LDSDKLogger.d(String.format("Received updated value for lowVoltageAlert: %s", ByteUtils.toHexString(characteristic.getValue())));
			handleUpdatedLowVoltageAlertCharacteristic(characteristic);
		} else {
			LDSDKLogger.w(String.format("Received updated value for unknown characteristic %s", characteristic));
		}
	}

	/**
	 * Layout: byte 0 is the connect id and byte 1 is the status, where 0x00 means detached. A
	 * detach needs only these 2 bytes. An attach must be exactly 12 bytes: byte 2 is the hub index,
	 * byte 3 is the IO type id, bytes 4-7 are the hardware revision and bytes 8-11 are the software
	 * revision.
	 */
	private void handleAttachedIOData(byte[] dataValue) {
		// Fewer than 2 bytes cannot hold the connect id and status, so this is reported as a
		// failure to add a service.
		if (dataValue.length < 2) {
			String errorString = String.format("Did receive IO attached/detached notification from Device with size %d, must be size %d for attached and size 2 for detached", dataValue.length, SIZE_OF_ATTACHED_IO_DATA);
			LDSDKLogger.e(errorString);
			LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorString);
			callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
			return;
		}
		byte connectId = dataValue[0];
		byte connectStatus = dataValue[1];
		// Status 0 means detach. Anything else is treated as an attach and must meet the full
		// length. For example, bytes 03 00 remove the service whose connect id is 3.
		if (connectStatus == 0x00) {
			// connectId is a signed byte widened to int, so 0x80 and above compare as negative
			// values.
			LegoService detachedService = serviceWithConnectID(connectId);
			if (detachedService != null) {
				removeService(detachedService);
				callbackHelper.performDidRemoveServiceCallback(this, detachedService);
				LDSDKLogger.i(String.format("Removed input/output: %s", detachedService.getConnectInfo()));
			} else {
				LDSDKLogger.w(String.format("Recieved notification for detached IO with unknown connect id %d", connectId));
			}
		} else {
			// An attach shorter or longer than 12 bytes is rejected and reported, and no service
			// is added.
			if (dataValue.length != SIZE_OF_ATTACHED_IO_DATA) {
				String errorString = String.format("Did receive IO attached notification from Device with size %d, must be size %d", dataValue.length, SIZE_OF_ATTACHED_IO_DATA);
				LDSDKLogger.e(errorString);
				LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorString);
				callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
				return;
			}
			byte hubIndex = dataValue[2];
			byte ioTypeId = dataValue[3];
			// Bytes 4 to 7 hold the hardware revision and bytes 8 to 11 the software revision,
			// each 4 bytes with an exclusive end index.
			byte[] hwRevData = Arrays.copyOfRange(dataValue, 4, 8);
			byte[] swRevData = Arrays.copyOfRange(dataValue, 8, 12);
			ConnectInfo connectInfo = new ConnectInfo(connectId, hubIndex, ioTypeId, Revision.createFromData(hwRevData), Revision.createFromData(swRevData));
			LegoService legoService = LegoServiceFactory.create(connectInfo, bluetoothIO, this);
			// A repeated attach notice is dropped when LegoService equality finds a match in the
			// list.
			if (services.contains(legoService)) {
				LDSDKLogger.w(String.format("Will ignore duplicate notification for attached IO: %s", connectInfo));
				return;
			}
			// The factory can return null, and then nothing is added or reported.
			if (legoService != null) {
				addService(legoService);
				LDSDKLogger.i(String.format("Added input/output %s", legoService.getConnectInfo().toString()));
				callbackHelper.performDidAddServiceCallback(this, legoService);
			}
		}
	}

	private void handleUpdatedDeviceInfoServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The value is decoded as UTF-8 before the branch, so all four fields are stored as text.
		String stringValue = new String(characteristic.getValue(), StandardCharsets.UTF_8);
		if (deviceInfoServiceDefinition.getFirmwareRevision().matchesCharacteristic(characteristic)) {
			//firmware revision
			deviceInfo.setFirmwareRevisionString(stringValue);
		} else if (deviceInfoServiceDefinition.getHardwareRevision().matchesCharacteristic(characteristic)) {
			//hardware revision
			deviceInfo.setHardwareRevisionString(stringValue);
		} else if (deviceInfoServiceDefinition.getSoftwareRevision().matchesCharacteristic(characteristic)) {
			//software revision
			deviceInfo.setSoftwareRevisionString(stringValue);
		} else if (deviceInfoServiceDefinition.getManufacturerName().matchesCharacteristic(characteristic)) {
			//manufacturer
			deviceInfo.setManufacturerName(stringValue);
		}
		LDSDKError sdkError = null;
		// Every device-info update rechecks completeness. The firmware check and its callback run
		// only once all the needed fields are present.
		if (deviceInfo.isComplete()) {
			Revision supportedFirmwareRevision = Revision.createFromString("1.0.3.0");
			Revision receivedFirmwareRevision = deviceInfo.getFirmwareRevision();
			if (receivedFirmwareRevision.getMajorVersion() <= supportedFirmwareRevision.getMajorVersion()) {
				//query the rest of the characteristics
				LDSDKLogger.i("Did find Device with firmware supported by SDK - querying characteristics for remaining services");
				// Sets up every service except device info. This includes the IO service, which
				// finishes interrogation.
				for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
					if (!DeviceInfoServiceDefinition.getInstance().matchesService(bluetoothGattService)) {
						discoverCharacteristicsForService(bluetoothGattService);
					}
				}
				if (receivedFirmwareRevision.getMajorVersion() == supportedFirmwareRevision.getMajorVersion() &&
						receivedFirmwareRevision.getMinorVersion() > supportedFirmwareRevision.getMinorVersion()) {
					LDSDKLogger.w(String.format("SDK is tested to work with Device Firmware version %s but is connected to a Device with Firmware version %s.%n All Device features may not be supported by SDK.", supportedFirmwareRevision, receivedFirmwareRevision));
				}

			} else {
				LDSDKLogger.e(String.format("Did connect to Device with firmware version %s where minimum required major version is %d", receivedFirmwareRevision, supportedFirmwareRevision.getMajorVersion()));
				sdkError = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION, String.format("Device firmware version %s not supported by SDK, SDK requires firmware major version %d", receivedFirmwareRevision, supportedFirmwareRevision.getMajorVersion()));
			}
			// The callback fires with the info in both cases. sdkError is null on success.
			callbackHelper.performDidUpdateDeviceInfoCallback(this, deviceInfo, sdkError);
		}
	}

	private void handleUpdatedBatteryLevelCharacteristic(BluetoothGattCharacteristic characteristic) {
		LDSDKLogger.d(String.format("Received new batterylevel %s", Arrays.asList(characteristic.getValue())));
		// A battery value that is not exactly one byte is ignored and fires no callback.
		if (characteristic.getValue().length != 1) {
			return;
		}
		// Read as unsigned, so the range is 0 to 255.
		batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		callbackHelper.performDidUpdateBatteryLevelCallback(this, batteryLevel);
	}

	private void handleUpdatedLowVoltageAlertCharacteristic(BluetoothGattCharacteristic characteristic) {
		LDSDKLogger.d(String.format("Received new low voltage alert %s", ByteUtils.toHexString(characteristic.getValue())));
		if (characteristic.getValue().length != 1) {
			return;
		}
		// Only 1 means low voltage. Any other single byte clears the flag.
		lowVoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 0x01;
		callbackHelper.performDidUpdateLowVoltageStateCallback(this, lowVoltage);
	}

	/**
	 * Returns the first service with a matching connect id, or null if there is none.
	 */
	private LegoService serviceWithConnectID(int connectID) {
		for (LegoService service : services) {
			if (service.getConnectInfo().getConnectId() == connectID) {
				return service;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// Devices are equal when they are the same class and have the same Bluetooth address. Two
		// null addresses also count as equal.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LegoBluetoothDeviceImpl that = (LegoBluetoothDeviceImpl) o;
		String addressToMatch = that.androidBluetoothDeviceWrapper.getAddress();
		if (androidBluetoothDeviceWrapper.getAddress() != null ? !androidBluetoothDeviceWrapper.getAddress().equals(addressToMatch) : addressToMatch != null)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The hash uses the address, to match equals. A null address hashes to 0.
		return androidBluetoothDeviceWrapper.getAddress() != null ? androidBluetoothDeviceWrapper.getAddress().hashCode() : 0;
	}

	/**
	 * Exactly one of characteristic or descriptor is set. A null value means read, and a non-null
	 * value is the captured bytes to write.
	 */
	private static class SynchronousQueueElement {

		private BluetoothGattCharacteristic characteristic = null;
		private BluetoothGattDescriptor descriptor = null;
		private byte[] value = null;

		public SynchronousQueueElement(BluetoothGattCharacteristic characteristic, byte[] value) {
			this.characteristic = characteristic;
			this.value = value;
		}

		public SynchronousQueueElement(BluetoothGattDescriptor descriptor, byte[] value) {
			this.descriptor = descriptor;
			this.value = value;
		}

	}

	/**
	 * Clears per-connection data only. It does not disconnect or close the gatt.
	 */
	public void cleanUp() {
		LDSDKLogger.d(String.format("Cleaning up device %s", name));
		resetState();
	}

	/**
	 * Close errors are logged and swallowed, so the connection-state callback still reaches the
	 * outer callback. The gatt reference is kept.
	 */
	private void closeGatt() {
		if (bluetoothGatt == null) {
			return;
		}
		try {
			LDSDKLogger.d("Closing BluetoothGatt");
			bluetoothGatt.close();
		} catch (Exception e) {
			LDSDKLogger.e("An exception has occurred while closing BluetoothGatt: " + e.getMessage());
		}
	}

	/**
	 * True between a disconnectGatt(true) call and the end of the outer callback's handling of the
	 * disconnect.
	 */
	public boolean hasUserInitiatedDisconnect() {
		return userInitiatedDisconnect;
	}
}
