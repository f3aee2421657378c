/*
 * Describes one GATT characteristic that a service expects: its name, owning service definition,
 * UUID, whether it is required, bit masks of mandatory and recommended property flags, and
 * permissions. validateDefinitionIsSatisfiedByCharacteristic checks a discovered characteristic's
 * property bits against the masks: missing mandatory bits throw an LDSDKError, while missing
 * recommended bits only log a warning. toString and toStringShort read the owning service's name
 * and turn masks into readable names through BluetoothHelper. equals and hashCode compare the
 * name, UUID, mandatory flag and both property masks, but not the service definition or the
 * permissions.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.List;
import java.util.UUID;

/**
 * Represents a Bluetooth characteristic and it's metadata ex. if it's human-readable name,
 * associated service, UUID and properties.
 */
public class CharacteristicDefinition {

    /**
     * toString and toStringShort read serviceName from this reference, so it must be non-null
     * before either is called.
     */
    private BluetoothServiceDefinition serviceDefinition;
    private String name;
    private UUID uuid;
    private boolean mandatory;
    /**
     * Bit mask of BluetoothGattCharacteristic PROPERTY_* flags that a characteristic must all
     * carry; 0 means nothing is required.
     */
    private int mandatoryProperties;
    private int recommendedProperties;
    /**
     * Only stored and returned; validation does not check it, and equals and hashCode ignore it.
     */
    private int permissions;

    public BluetoothServiceDefinition getServiceDefinition() {
        return serviceDefinition;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public int getMandatoryProperties() {
        return mandatoryProperties;
    }

    public int getRecommendedProperties() {
        return recommendedProperties;
    }

    public int getPermissions() {
        return permissions;
    }

    /**
     * Initializer of the <code>CharacteristicDefinition</code> object.
     */
    public CharacteristicDefinition(String name,
                                 BluetoothServiceDefinition serviceDefinition,
                                 UUID uuid, boolean isMandatory,
                                 int mandatoryProperties, int recommendedProperties,
                                 int permissions) {

        this.name = name;
        this.serviceDefinition = serviceDefinition;
        this.uuid = uuid;
        this.mandatory = isMandatory;
        this.mandatoryProperties = mandatoryProperties;
        this.recommendedProperties = recommendedProperties;
        this.permissions = permissions;
    }

    // WARNING: Will not check BluetoothGattCharacteristic's permissions
    public void validateDefinitionIsSatisfiedByCharacteristic(BluetoothGattCharacteristic
                                                                      characteristic)
            throws LDSDKError {

        // All mandatory bits must be present. For example, with mandatory READ|NOTIFY (0x02|0x10 =
        // 0x12) and characteristic properties 0x02, 0x02 & 0x12 = 0x02, which is not 0x12, so this
        // throws. Because of the else-if, recommended properties are checked only when the
        // mandatory check passes.
        if (mandatoryProperties != 0
                && (characteristic.getProperties() & mandatoryProperties) != mandatoryProperties) {

            String message = String.format("Characteristic %s with properties %s does not include " +
                            "mandatory properties %s",
                    this.toStringShort(),
                    this.arrayOfStringsFromProperties(characteristic.getProperties())
                    , this.arrayOfStringsFromProperties(mandatoryProperties));
            throw LDSDKError.deviceError(LDSDKError.ErrorCode
                            .BLUETOOTH_INVALID_CHARACTERISTIC_PROPERTIES
                    , message);

        } else if (recommendedProperties != 0 &&
                (characteristic.getProperties() & recommendedProperties) != recommendedProperties) {

            // A missing recommended property is reported only as a warning, and the method returns
            // normally.
            LDSDKLogger.w(String.format("Characteristic %s with properties %s does not include " +
                            "recommended properties %s",
                    this.toStringShort(),
                    this.arrayOfStringsFromProperties(characteristic.getProperties()),
                    this.arrayOfStringsFromProperties(recommendedProperties)
            ));
        }
    }

    /**
     * Matches on UUID alone; properties are not compared, so validation must be called separately.
     */
    public boolean matchesCharacteristic(BluetoothGattCharacteristic characteristic) {
        return uuid.equals(characteristic.getUuid());
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("<");
        string.append(String.format("%s: ", this.getClass().getSimpleName()));
        string.append(String.format(", serviceName=%s", serviceDefinition.serviceName));
        string.append(String.format(", UUID=%s", uuid.toString()));
        string.append(String.format(", isMandatory=%b", mandatory));
        string.append(String.format(", mandatoryProperties=%s",
                arrayOfStringsFromProperties(mandatoryProperties)));
        string.append(String.format(", recommendedProperties=%s",
                arrayOfStringsFromProperties(recommendedProperties)));
        string.append(">");

        return string.toString();
    }

    public String toStringShort() {
        return String.format("%s.%s(%s)",
            serviceDefinition.serviceName, name, uuid.toString());
    }

    private List arrayOfStringsFromProperties(int properties) {
        return BluetoothHelper.arrayOfStringsFromCharacteristicProperties(properties);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CharacteristicDefinition that = (CharacteristicDefinition) o;

        if (mandatory != that.mandatory) return false;
        if (mandatoryProperties != that.mandatoryProperties) return false;
        if (recommendedProperties != that.recommendedProperties) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        // Null-safe UUID comparison, negated so that it returns true only when both UUIDs are
        // equal or both are null.
        return !(uuid != null ? !uuid.equals(that.uuid) : that.uuid != null);

    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal definitions always produce the same hash.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (mandatory ? 1 : 0);
        result = 31 * result + mandatoryProperties;
        result = 31 * result + recommendedProperties;
        return result;
    }
}
