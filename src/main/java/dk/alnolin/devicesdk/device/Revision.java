/*
 * Stores a four-part version (major, minor, bug fix, build) parsed either from a dotted text
 * string or from a little-endian byte array, and prints it in a fixed padded form. Both factory
 * methods call private constructors, so every instance is built through createFromString or
 * createFromData. Fields that are left unset stay 0. equals and hashCode compare the four numbers
 * only, so a string-built and a data-built revision with the same parts are equal.
 */
package dk.alnolin.devicesdk.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Wrapper object for revision string
 *  e.g. 2.0.1.0024 would be stored as 2,0,1 and 24
 */
public class Revision {
    private int majorVersion;
    private int minorVersion;
    private int bugFixVersion;
    private int buildNumber;

    public static Revision createFromString(String string) {
        return new Revision(string);
    }

    public static Revision createFromData(byte[] data) {
        return new Revision(data);
    }

    private Revision(String revisionString) {
        parseRevision(revisionString);
    }

    /**
     * Bytes 0 and 1 hold the build number and byte 2 the bug fix version; each is printed as hex
     * and the hex digits are read back as decimal. For example, {0x24, 0x00, 0x01, 0x20} gives
     * build 24, bug fix 1, minor 0 and major 2. Nibbles above 9 make parseInt throw
     * NumberFormatException. Shorter arrays leave the later fields at 0.
     */
    private Revision(byte[] revisionData) {
        if (revisionData.length >= 2) {
            ByteBuffer buffer = ByteBuffer.wrap(revisionData, 0, 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            short buildNumberShort = buffer.getShort();
            String buildNumberHex = String.format("%X", buildNumberShort);
            buildNumber =  Integer.parseInt(buildNumberHex);
        }
        if (revisionData.length >= 3)  {
            String bugFixVersionHex = String.format("%X", revisionData[2]);
            bugFixVersion = Integer.parseInt(bugFixVersionHex);
        }
        if (revisionData.length >= 4)  {
            // Byte 3 packs both parts, with the low nibble as minor and the high nibble as major,
            // so 0x21 gives major 2, minor 1.
            minorVersion = revisionData[3] & 0xF;
            majorVersion = (revisionData[3] & 0xF0) >> 4;
        }
    }

    private void parseRevision(String revisionString) {
        // Accepts only strings made wholly of digits and dots; anything else, e.g. v1.2, takes the
        // else branch and leaves all parts 0.
        Pattern pattern = Pattern.compile("(^\\d*?(\\.?\\d?)*$)");
        Matcher matcher = pattern.matcher(revisionString);
        if (matcher.find()) {
            String revisionSubString = matcher.group(1);

            // Parts beyond the fourth are ignored, and an empty part from doubled dots, e.g. 1..3,
            // leaves that field 0. parseInt drops leading zeros, so 2.0.1.0024 gives build 24.
            String[] components = revisionSubString.split("\\.");
            // major version
            if (components.length >= 1) {
                String component = components[0];
                if (!component.isEmpty()) {
                    majorVersion = Integer.parseInt(component);
                }
            }
            // minor version
            if (components.length >= 2) {
                String component = components[1];
                if (!component.isEmpty()) {
                    minorVersion = Integer.parseInt(component);
                }
            }

            // bug fix version
            if (components.length >= 3) {
                String bugFixVersionString = components[2];
                if (!bugFixVersionString.isEmpty()) {
                    bugFixVersion = Integer.parseInt(bugFixVersionString);
                }
            }

            if (components.length >= 4) {
                String buildVersionString = components[3];
                if (!buildVersionString.isEmpty()) {
                    buildNumber = Integer.parseInt(buildVersionString);
                }
            }
        } else {
            majorVersion = 0;
            minorVersion = 0;
            bugFixVersion = 0;
            buildNumber = 0;
        }
    }

    /** Major version
     *
     * @return The major version e.g. in 1.0.0.0024 it is 1
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /** Minor version
     *
     * @return The minor version e.g. in 1.0.0.0024 it is 0
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    /** Bug fix version
     *
     * @return The bug fix version e.g. in 1.0.0.0024 it is 0
     */
    public int getBugFixVersion() {
        return bugFixVersion;
    }

    /**
     * Build number
     * @return The build number e.g. in 1.0.0.0024 it is 24
     */
    public int getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String toString() {
        // Pads bug fix to two digits and build to four, so a revision with parts 2, 0, 1 and 24
        // prints as 2.0.01.0024.
        return String.format(Locale.getDefault(), "%01d.%01d.%02d.%04d", majorVersion, minorVersion, bugFixVersion, buildNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Revision revision = (Revision) o;

        if (bugFixVersion != revision.bugFixVersion) return false;
        if (buildNumber != revision.buildNumber) return false;
        if (majorVersion != revision.majorVersion) return false;
        if (minorVersion != revision.minorVersion) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = majorVersion;
        result = 31 * result + minorVersion;
        result = 31 * result + bugFixVersion;
        result = 31 * result + buildNumber;
        return result;
    }
}
