/*
 * Immutable value describing one data layout, built only through create, which calls the private
 * constructor. equals, hashCode and toString each use all five fields, so formats compare field by
 * field and can serve as keys in hash-based collections.
 */
package dk.alnolin.devicesdk.input_output;

/**
 * One data layout a service accepts: in a mode and unit, the value is dataSetCount sets of
 * dataSetSize bytes each. Two formats with the same fields are equal.
 */
public class DataFormat {
    private final String modeName;
    private final int mode;
    private final InputFormat.InputFormatUnit unit;
    private final int dataSetSize;
    private final int dataSetCount;

    private DataFormat(String modeName, int mode, InputFormat.InputFormatUnit unit, int dataSetSize, int dataSetCount) {
        this.modeName = modeName;
        this.mode = mode;
        this.unit = unit;
        this.dataSetSize = dataSetSize;
        this.dataSetCount = dataSetCount;
    }

    public static DataFormat create(String modeName, int mode, InputFormat.InputFormatUnit unit, int dataSetSize, int dataSetCount) {
        return new DataFormat(modeName, mode, unit, dataSetSize, dataSetCount);
    }

    public String getModeName() {
        return modeName;
    }

    public int getMode() {
        return mode;
    }

    public InputFormat.InputFormatUnit getUnit() {
        return unit;
    }

    public int getDataSetSize() {
        return dataSetSize;
    }

    public int getDataSetCount() {
        return dataSetCount;
    }

    @Override
    public String toString() {
        return "DataFormat{" +
                "modeName=" + modeName +
                ", mode=" + mode +
                ", unit=" + unit +
                ", dataSetSize=" + dataSetSize +
                ", dataSetCount=" + dataSetCount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataFormat that = (DataFormat) o;

        if (mode != that.mode) return false;
        if (dataSetSize != that.dataSetSize) return false;
        if (dataSetCount != that.dataSetCount) return false;
        // unit is compared by reference with !=, while modeName, which may be null, is compared
        // with equals; two null mode names count as equal.
        if (unit != that.unit) return false;
        return modeName != null ? modeName.equals(that.modeName) : that.modeName == null;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, with 0 for a null modeName or unit, so equal
        // formats hash alike. For example, null name, mode 1, null unit, size 2, count 1: 0, then
        // 31*0+1=1, 31*1+0=31, 31*31+2=963, 31*963+1=29854.
        int result = modeName != null ? modeName.hashCode() : 0;
        result = 31 * result + mode;
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        result = 31 * result + dataSetSize;
        result = 31 * result + dataSetCount;
        return result;
    }
}
