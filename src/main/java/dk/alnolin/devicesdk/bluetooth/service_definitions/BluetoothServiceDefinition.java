package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents a Bluetooth service and it's metadata ex. if it's human-readable name. It keeps
 * track of which characteristics it contains.
 * <p>
 * The BluetoothServiceDefinition holds a <code>List</code> of
 * <code>CharacteristicDefinition</code>s.
 * <p>
 * This class should not be used directly and instead product specific
 * implementations/subclasses should be used.
 */
public class BluetoothServiceDefinition {

    /** The <code>BluetoothServiceDefinition</code>'s <code>List</code> of
     * <code>CharacteristicDefinition</code>s. The list
     * should be populated when the service is configured.*/
    protected List<CharacteristicDefinition> characteristicDefinitions = new ArrayList<>();

    // Human readable name of the Gatt Service.
    protected String serviceName;

    // The UUID of the service.
    protected UUID serviceUUID;

    /**
     * Checks the four known services in a fixed order and returns the first singleton whose UUID
     * matches. Returns null for an unknown UUID or for null, since UUID.equals(null) is false.
     */
    public static BluetoothServiceDefinition serviceDefinitionWithUUID(UUID uuid) {

        if (ioServiceDefinition().getServiceUUID().equals(uuid)) {
            return ioServiceDefinition();
        }
        if (deviceServiceDefinition().getServiceUUID().equals(uuid)) {
            return deviceServiceDefinition();
        }
        if (deviceInfoServiceDefinition().getServiceUUID().equals(uuid)) {
            return deviceInfoServiceDefinition();
        }
        if (batteryServiceDefinition().getServiceUUID().equals(uuid)) {
            return batteryServiceDefinition();
        }
        return null;
    }

    public static BatteryServiceDefinition batteryServiceDefinition() {
        return BatteryServiceDefinition.getInstance();
    }

    public static DeviceInfoServiceDefinition deviceInfoServiceDefinition() {
        return DeviceInfoServiceDefinition.getInstance();
    }

    public static DeviceServiceDefinition deviceServiceDefinition() {
        return DeviceServiceDefinition.getInstance();
    }

    public static IOServiceDefinition ioServiceDefinition() {
        return IOServiceDefinition.getInstance();
    }

    public String getServiceName() {
        return serviceName;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    /**
     * Generic matcher for the <code>BluetoothServiceDefinition</code>, comparing service UUIDs.
     */
    public boolean matchesService(BluetoothGattService service) {
        // Only the UUID is compared, so a service matches even if its characteristics differ from
        // characteristicDefinitions.
        return serviceUUID.equals(service.getUuid());
    }

    /**
     * Loops through all <code>BluetoothGattCharacteristic</code>s in the <code>
     * BluetoothGattService</code> and returns the one that matches the UUID of the given
     * <code>CharacteristicDefinition</code>. If there is no match
     * then return <code>null</code>.
     * @return <code>null</code> if no characteristic matches, otherwise the matching
     * <code>BluetoothGattCharacteristic</code>
     */
    BluetoothGattCharacteristic characteristicForDefinition
    (CharacteristicDefinition characteristicDefinition, BluetoothGattService service) {

        // Walks the service's characteristics in the order the service reports them. If a UUID
        // appears twice, the first occurrence wins.
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().equals(characteristicDefinition.getUuid())) {
                return characteristic;
            }
        }

        return null;
    }

    // Get All Characteristic UUID's
    private List<UUID> characteristicUUIDs;

    /**
     * The list is built on the first call and cached. Definitions added to
     * characteristicDefinitions afterwards are not reflected, and every caller gets the same list
     * instance.
     */
    public List<UUID> characteristicUUIDs() {
        if (characteristicUUIDs == null) {
            characteristicUUIDs = new ArrayList(characteristicDefinitions.size());

            for (CharacteristicDefinition characteristicDefinition : characteristicDefinitions) {
                characteristicUUIDs.add(characteristicDefinition.getUuid());
            }
        }
        return characteristicUUIDs;
    }

    /**
     * Linear search that returns the first definition with this UUID. A miss is logged at debug
     * level and returns null rather than throwing.
     */
    public CharacteristicDefinition characteristicDefinitionWithUUID(UUID uuid) {
        for (CharacteristicDefinition characteristicDefinition : characteristicDefinitions) {
            if (characteristicDefinition.getUuid().equals(uuid)) {
                return characteristicDefinition;
            }
        }

        // Calls uuid.toString(), so a null uuid that finds no match throws here instead of
        // returning null.
        LDSDKLogger.d(String.format("Did not find characteristic with UUID %s in service %s",
                uuid.toString(), serviceName));

        return null;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("<");

        string.append(String.format("%s: ", this.getClass().getSimpleName()));
        string.append(String.format("< %s", serviceName));
        string.append(String.format("(%s)", serviceUUID));
        string.append(String.format(", self.characteristicDefinitions=%s",
                characteristicDefinitions));
        string.append(">");

        return string.toString();
    }

    private String toStringShort() {
        return String.format("%s(%s)", serviceName, serviceUUID.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared rather than instanceof, so two different subclasses are never
        // equal even when all their fields match.
        if (o == null || getClass() != o.getClass()) return false;

        BluetoothServiceDefinition that = (BluetoothServiceDefinition) o;

        return isEqualToDefinition(that);

    }

    /**
     * Compare this <code>BluetoothServiceDefinition</code> with the object that it is compared to.
     * It compares all their <code>List</code>s of <code>CharacteristicDefinition</code>s,
     * the <code>List</code> of <code>UUID</code>s, before finally comparing their service names
     * and service UUIDs.
     *
     * @return <code>true</code> if and only if all these fields are equal (or <code>null</code>
     * in both objects) and <code>false</code> otherwise.
     */
    public boolean isEqualToDefinition(BluetoothServiceDefinition definition) {
        // the characteristic definitions are set
        if (characteristicDefinitions != null) {
            if (!characteristicDefinitions.equals(definition.characteristicDefinitions))
                return false;
            // not set here, so they must not be set in the other object either.
        } else if (definition.characteristicDefinitions != null){
            return false;
        }

        // the characteristic UUIDs are set
        // The UUID list is read through characteristicUUIDs(), so whether its cache has been
        // built yet makes no difference to equality.
        if (characteristicUUIDs() != null) {
            if (!characteristicUUIDs().equals(definition.characteristicUUIDs()))
                return false;
            // not set here, so they must not be set in the other object either.
        } else if (definition.characteristicUUIDs() != null){
            return false;
        }

        // the service name is set
        if (serviceName != null) {
            if (!serviceName.equals(definition.serviceName))
                return false;
            // not set here, so it must not be set in the other object either.
        } else if (definition.serviceName != null){
            return false;
        }

        // the service UUID is set
        if (serviceUUID != null) {
            if (!serviceUUID.equals(definition.serviceUUID))
                return false;
            // not set here, so it must not be set in the other object either.
        } else if (definition.serviceUUID != null){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that isEqualToDefinition compares, so equal definitions get
        // equal hashes. A null field contributes 0, so with every field null the result is 0.
        int result = (serviceName != null ? serviceName.hashCode() : 0) * 31;
        result = (result + (serviceUUID != null ? serviceUUID.hashCode() : 0)) * 31;
        result = (result + (characteristicDefinitions != null ? characteristicDefinitions.hashCode() : 0)) * 31;
        result += characteristicUUIDs() != null ? characteristicUUIDs().hashCode() : 0;

        return result;
    }
}
