/*
 * Formats a byte count as text in bytes, KB, MB or GB, stepping by 1024 and showing two decimals
 * for every unit above bytes.
 */
package obrolio.common.utils;

import java.text.DecimalFormat;

public class DataSizeConverter {

    private static final double ONE_K = 1024;

    public enum UNIT {
        /**
         * toString returns the short label, which getSize appends after a space.
         */
        UNIT_BYTE("Byte"), UNIT_KILOBYTE("KB"), UNIT_MEGABYTE("MB"), UNIT_GIGABYTE("GB");
        private String unit;

        private UNIT(String unit) {
            this.unit = unit;
        }

        @Override
        public String toString() {
            return this.unit;
        }
    }

    public static class DataSizeObject {

        private final String sizeStr;
        private final UNIT unit;

        public DataSizeObject(String sizeStr, UNIT unit) {
            this.sizeStr = sizeStr;
            this.unit = unit;
        }

        public String getSizeString() {
            return sizeStr;
        }

        public UNIT getUnit() {
            return unit;
        }
    }

    /**
     * For example, 1536 gives "1.50 KB".
     */
    public static String getSize(long bytes) {
        DataSizeObject obj = convertToAppropriateUnit(bytes);
        return obj.getSizeString() + " " + obj.getUnit();
    }

    public static DataSizeObject convertToAppropriateUnit(long bytes) {
        // Values below 1024, including negative ones, are returned unscaled, with no decimals.
        if (bytes < ONE_K) {
            return new DataSizeObject(String.valueOf(bytes), UNIT.UNIT_BYTE);
        }

        double sizeInKb = bytes / ONE_K;
        DecimalFormat df = new DecimalFormat("###.00");
        // For example, 1048576 bytes give exactly 1024 KB, which is not below the limit, so the
        // result is "1.00 MB".
        if (Double.compare(sizeInKb, ONE_K) < 0) {
            return new DataSizeObject(df.format(sizeInKb), UNIT.UNIT_KILOBYTE);
        } else {
            double sizeInMb = sizeInKb / ONE_K;
            if (Double.compare(sizeInMb, ONE_K) < 0) {
                return new DataSizeObject(df.format(sizeInMb), UNIT.UNIT_MEGABYTE);
            } else {
                // GB is the largest unit, so 5 TiB comes out as "5120.00 GB".
                double sizeInGb = sizeInMb / ONE_K;
                return new DataSizeObject(df.format(sizeInGb), UNIT.UNIT_GIGABYTE);
            }
        }
    }
}
