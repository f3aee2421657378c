package dk.alnolin.devicesdk.device;

/**
 * Holds the information values read from a device. Each revision is parsed from its string form
 * when it is set and stays null until then.
 */
public class DeviceInfo {
    private Revision firmwareRevision = null;
    private Revision hardwareRevision = null;
    private Revision softwareRevision = null;
    private String manufacturerName = null;

    /**
     * The firmwareRevision of the device
     * @return The firmwareRevision of the device, e.g. 2.0.2.0024
     */
    public Revision getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * The hardwareRevision of the device
     * @return The hardwareRevision of the device, e.g. 1.0.0.0001
     */
    public Revision getHardwareRevision() {
        return hardwareRevision;
    }

    /**
     * The software revision of the device
     * @return The software revision of the device
     */
    public Revision getSoftwareRevision() {
        return softwareRevision;
    }

    /**
     * The name of the company that produces the device
     * @return The name of the company that produces the device
     */
    public String getManufacturerName() {
        return manufacturerName;
    }

    /**
     * Sets the firmwareRevision revision string for the device
     * @param firmwareRevision The firmwareRevision in the form major.minor.patch.build e.g. 1.0.0.0001
     */
    public void setFirmwareRevisionString(String firmwareRevision) {
        // The string must not be null, because Revision hands it to Pattern.matcher. A string that
        // is not made of digits and dots still gives a revision of 0.0.00.0000 rather than null,
        // so isComplete() treats it as set.
        this.firmwareRevision = Revision.createFromString(firmwareRevision);
    }

    /**
     * Sets the hardwareRevision revision string for the device
     * @param hardwareRevision The hardwareRevision revision in the form major.minor.patch.build e.g. 1.0.0.0001
     */
    public void setHardwareRevisionString(String hardwareRevision) {
        // The hardware revision is not required by isComplete(); it may remain null on a complete
        // info.
        this.hardwareRevision = Revision.createFromString(hardwareRevision);
    }

    /**
     * Sets the software revision string for the device
     * @param softwareRevision The software revision string for the device
     */
    public void setSoftwareRevisionString(String softwareRevision) {
        this.softwareRevision = Revision.createFromString(softwareRevision);
    }

    /**
     * Sets the name of the manufacturer of the device
     * @param manufacturerName The name of the manufacturer of the device
     */
    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    /**
     * Returns true if the required values have been set on the device info
     * @return true if the required values have been set on the device info
     */
    public boolean isComplete() {
        // Only these three fields are required. hardwareRevision may still be null.
        return firmwareRevision != null &&
                softwareRevision != null &&
                manufacturerName != null;
    }

    /**
     * All four fields take part, and null equals only null, which matches hashCode().
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (firmwareRevision != null ? !firmwareRevision.equals(that.firmwareRevision) : that.firmwareRevision != null)
            return false;
        if (hardwareRevision != null ? !hardwareRevision.equals(that.hardwareRevision) : that.hardwareRevision != null)
            return false;
        if (manufacturerName != null ? !manufacturerName.equals(that.manufacturerName) : that.manufacturerName != null)
            return false;
        if (softwareRevision != null ? !softwareRevision.equals(that.softwareRevision) : that.softwareRevision != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = firmwareRevision != null ? firmwareRevision.hashCode() : 0;
        result = 31 * result + (hardwareRevision != null ? hardwareRevision.hashCode() : 0);
        result = 31 * result + (softwareRevision != null ? softwareRevision.hashCode() : 0);
        result = 31 * result + (manufacturerName != null ? manufacturerName.hashCode() : 0);
        return result;
    }
}
