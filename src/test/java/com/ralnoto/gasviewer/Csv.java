/*
 * Builds measurement CSV files for the tests. write puts out five header lines, a blank line and
 * the column line, then the given rows, each ending in a newline. row formats one data line, whose
 * location is either a quoted map query or the no-data text.
 */
package com.ralnoto.gasviewer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/** Writes measurement files in the format storing writes. */
final class Csv {
    private Csv() {
    }

    /** A row; lat null for a row stored without a location. */
    static String row(int no, String time, int intensity, int value, int error, Double lat, Double lon) {
        String location = lat == null ? "No data"
                : String.format(Locale.US, "\"http://maps.google.com/maps?q=loc:%s,%s\"", lat, lon);
        // Every row falls on the same day; only the time of day differs.
        return no + ",2026/12/01 " + time + "," + intensity + "," + value + "," + error + "," + location;
    }

    /** A walk of six located rows at 1000: alarms at one place (rows 2, 3), then at another (row 5). */
    static File writeRoute(File folder, String name) {
        // With an alarm level of 1000, rows 2, 3 and 5 exceed it (1500, 1600 and 2000), and rows 2
        // and 3 share one point.
        return write(folder, name, 1000, "ppm-m", "",
                row(1, "10:00:00.0", 900, 200, 1, 35.68000, 139.76000),
                row(2, "10:00:00.5", 900, 1500, 1, 35.68010, 139.76010),
                row(3, "10:00:01.0", 900, 1600, 1, 35.68010, 139.76010),
                row(4, "10:00:01.5", 900, 300, 1, 35.68020, 139.76030),
                row(5, "10:00:02.0", 900, 2000, 1, 35.68040, 139.76050),
                row(6, "10:00:02.5", 900, 100, 1, 35.68050, 139.76060));
    }

    static File write(File folder, String name, int alarmLevel, String unit, String distance, String... rows) {
        folder.mkdirs();
        File file = new File(folder, name);
        StringBuilder sb = new StringBuilder();
        sb.append("Alarm Level :,").append(alarmLevel).append('\n');
        sb.append("Storage cycle [sec] :,0.5\n");
        sb.append("Average :,OFF\n");
        sb.append("Unit :,").append(unit).append('\n');
        sb.append("Distance [m] :,").append(distance).append('\n');
        sb.append('\n');
        sb.append("No,yyyy/mm/dd hh:mm:ss.s,Intensity,Measured Value,Error,Location\n");
        for (String row : rows) {
            sb.append(row).append('\n');
        }
        try (FileWriter out = new FileWriter(file)) {
            out.write(sb.toString());
        } catch (IOException e) {
            // A failed write stops the test at once, rather than leaving a missing file to cause a
            // failure later.
            throw new IllegalStateException(e);
        }
        return file;
    }
}
