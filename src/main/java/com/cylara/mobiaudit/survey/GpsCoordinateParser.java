/*
 * Adds each comma-separated rational, divided by a growing power of 60, into one decimal value.
 */
package com.cylara.mobiaudit.survey;

/**
 * Reads an EXIF GPS coordinate ("degrees/1,minutes/1,seconds/100") as decimal degrees.
 */
public class GpsCoordinateParser {

    public static Number parse(String exifRational) {
        String[] parts = exifRational.split(",");
        double value = 0;
        double unit = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            double number = Double.parseDouble(fraction[0]);
            if (fraction.length > 1) {
                number /= Double.parseDouble(fraction[1]);
            }
            value += number / unit;
            // Example: "50/1,30/1,3600/100" gives 50 + 30/60 + 36/3600 = 50.51; a part without a
            // slash is read as a whole number.
            unit *= 60;
        }
        return value;
    }
}
