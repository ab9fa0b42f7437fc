/*
 * Checks the detector library's own rules without the screens: the ppm and ppm-m conversions, the
 * meter and intensity percentages, the high-density and stop statuses, how many CSV rows each
 * storage cycle writes, and how a stored CSV is read back into results. The store helper sets the
 * storage settings and feeds synthetic answers through MeasDataManager. Each add followed by
 * saveStorage stands for one half-second poll. It then reads back the file ExternalFileManager
 * wrote and keeps only the numbered data rows. The settings and managers are static, so every
 * setting a check depends on is set before it stores.
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.lmmlib.data.MeasDisplayData;
import com.ralnoto.lmmlib.data.MeasResultData;
import com.ralnoto.lmmlib.data.SettingData;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;
import com.ralnoto.lmmlib.manager.MeasResultManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules of lmmlib that the jobs rest on: conversions, CSV rows per cycle, reading results. */
public class LibraryRulesTest extends AppTest {

    /** An ETC:FWD answer's fields: one reading whose five 100 ms parts convert to the same value. */
    private static String[] reading(float value, float intensity1f, int status) {
        // The first thirteen fields carry the intensity, the value doubled, the status and then
        // the value itself, followed by fixed fields; each of the five part groups repeats the
        // intensity, the doubled value and the status.
        List<String> f = new ArrayList<String>(List.of(String.valueOf(intensity1f), "0", String.valueOf(2 * value),
                String.valueOf(status), String.valueOf(value), "0", "0", "100", "100", "0", "0", "25", "3300"));
        // Five groups, one for each of the five rows a 100 ms cycle writes for a reading.
        for (int i = 0; i < 5; i++) {
            f.addAll(List.of(String.valueOf(intensity1f), "0", String.valueOf(2 * value), String.valueOf(status)));
        }
        return f.toArray(new String[0]);
    }

    /** Stores the readings as the link does, one a half second; returns the rows: No, value, location. */
    private static List<String> store(int cycle, boolean average, int unit, float distance, float... values)
            throws Exception {
        // These settings are static and shared across tests, so all four are set here before any
        // reading is stored.
        SettingData.setStorageCycle(cycle);
        SettingData.setAverage(average);
        SettingData.setUnit(unit);
        SettingData.setDistance(distance);
        // The root folder has to exist before saveStorage can write into it.
        ExternalFileManager.createRootFolder(Host.app());
        // Saving is on only for this loop, so only the readings passed in here reach the file.
        MeasDataManager.setSaved(true);
        for (float value : values) {
            MeasDataManager.add(reading(value, 600, 1));
            MeasDataManager.saveStorage(Host.app());
        }
        MeasDataManager.setSaved(false);
        List<String> rows = new ArrayList<String>();
        for (String line : header()) {
            String[] f = line.split(",", -1);
            // Splitting with a limit of -1 keeps trailing empty fields, so a row with an empty
            // location still has six fields and yields "n,value,". Header lines such as "Unit
            // :,ppm" and the column titles fail the numeric check on the first field.
            if (f.length >= 6 && f[0].matches("\\d+")) {
                // Fields 0, 3 and 5 are No, Measured Value and Location in the file's column order
                // of No, time, Intensity, Measured Value, Error and Location.
                rows.add(f[0] + "," + f[3] + "," + f[5]);
            }
        }
        return rows;
    }

    private static List<String> header() throws Exception {
        // Reads the whole stored file, header included, from the folder and name that
        // ExternalFileManager holds.
        return Files.readAllLines(new File(ExternalFileManager.FolderPath, ExternalFileManager.FileName).toPath());
    }

    @Test
    public void ppmComesFromPpmMByTheDistance() {
        // ppm is ppm-m divided by the distance, so 3000 at 2 m gives 1500. A distance of 0 leaves
        // the value unchanged instead of dividing by zero. getPpmmVal multiplies back, so 3000
        // times 2 gives 6000.
        assertEquals(1500f, MeasDataManager.getPpmVal(3000, 2), 0);
        assertEquals(3000f, MeasDataManager.getPpmVal(3000, 0), 0);
        assertEquals(6000f, MeasDataManager.getPpmmVal(3000, 2), 0);
    }

    @Test
    public void meterAndIntensityPercent() {
        // With the second argument fixed at 1000, a first argument of 1000 gives 22, 500 gives 17
        // and 8000 gives 43, so the meter grows far more slowly than the reading.
        assertEquals(22f, MeasDataManager.getMeterPercent(1000, 1000), 0);
        assertEquals(17f, MeasDataManager.getMeterPercent(500, 1000), 0);
        assertEquals(43f, MeasDataManager.getMeterPercent(8000, 1000), 0);

        MeasDisplayData data = new MeasDisplayData();
        data.fmain_1f = 250;
        // The result is a fraction of one, not of 100: fmain_1f at 250 with igain at its default
        // gives 5/24, and igain set to 1 brings the same signal to exactly 1.
        assertEquals(5f / 24, MeasDataManager.getIntensityPercent(data), 1e-6);
        data.igain = 1;
        assertEquals(1f, MeasDataManager.getIntensityPercent(data), 0);
    }

    @Test
    public void readingsFromFiftyThousandUpAreHighDensityGas() {
        // The status field here is 1, yet error 6 is reported, so the library raises the
        // high-density error from the value alone.
        MeasDataManager.add(reading(50000, 600, 1));
        assertEquals(6, MeasDataManager.getMeasDisplayData().ierrMain);
        MeasDataManager.add(reading(60000, 600, 9));
        assertEquals(6, MeasDataManager.getMeasDisplayData().ierrMain);
        // A status 9 reading at or above the threshold keeps error 6 and leaves measuring on; only
        // the low status 9 reading after it stops measuring.
        assertTrue(MeasDataManager.getMeas());
        MeasDataManager.add(reading(100, 600, 9));
        assertFalse(MeasDataManager.getMeas());
    }

    @Test
    public void a100msCycleStoresFiveRowsAReadingTheLastWithTheLocation() throws Exception {
        // Cycle 1 is 100 ms: each reading becomes five rows, numbered on from the earlier ones.
        // Only the fifth row carries a location, "No data" here because none was set.
        List<String> rows = store(1, false, SettingData.UNIT_PPM_M, 1, 700, 800);
        assertEquals(List.of("1,700,", "2,700,", "3,700,", "4,700,", "5,700,No data",
                "6,800,", "7,800,", "8,800,", "9,800,", "10,800,No data"), rows);
    }

    @Test
    public void a500msCycleStoresEachReadingAndPpmIsByTheDistanceInRowsAndHeader() throws Exception {
        // The location is written as a quoted link containing a comma, so the row split in store
        // cuts it after the latitude.
        SettingData.setLocation(35.5, 139.25);
        // Cycle 5 is 500 ms, one row per reading; in ppm at 2 m the values 3000 and 1000 are
        // stored as 1500 and 500.
        List<String> rows = store(5, false, SettingData.UNIT_PPM, 2, 3000, 1000);
        assertEquals(List.of("1,1500,\"http://maps.google.com/maps?q=loc:35.5", "2,500,\"http://maps.google.com/maps?q=loc:35.5"),
                rows);
        // The fourth and fifth header lines record the unit and the distance that the stored
        // values used.
        assertEquals("Unit :,ppm", header().get(3));
        assertEquals("Distance [m] :,2.0", header().get(4));
    }

    @Test
    public void theHeaderHasNoDistanceForPpmM() throws Exception {
        store(5, false, SettingData.UNIT_PPM_M, 2, 3000);
        assertEquals("Unit :,ppm-m", header().get(3));
        // In ppm-m the distance field is written empty even though 2 m was set.
        assertEquals("Distance [m] :,", header().get(4));
    }

    @Test
    public void anNSecondCycleStoresOneRowEveryNOverHalfASecondReadings() throws Exception {
        // Cycle 10 is one second, so each row takes one of every two half-second readings. Of 100,
        // 200, 300 and 400, the rows hold 100 and 300, the first of each pair.
        assertEquals(List.of("1,100,No data", "2,300,No data"), store(10, false, SettingData.UNIT_PPM_M, 1, 100, 200, 300, 400));
    }

    @Test
    public void anAveragedNSecondCycleStoresTheRunningAverageOfItsReadings() throws Exception {
        // With averaging, each row holds the mean of the readings since the previous row: 100
        // alone, then (200 + 300) / 2 = 250.
        assertEquals(List.of("1,100,No data", "2,250,No data"), store(10, true, SettingData.UNIT_PPM_M, 1, 100, 200, 300, 400));
    }

    @Test
    public void resultsMarkAlarmsAndClampValuesAndTheScaleIsTheNextStepAboveTheMaximum() {
        File folder = new File(dataRoot(), "r");
        // The alarm level is 1000, so 999 is no alarm and 1000 is one; the comparison is at or
        // above. The 150000 reading is clamped to 100000 on reading, and the scale stays at
        // 100000.
        Csv.write(folder, "a.csv", 1000, "ppm-m", "",
                Csv.row(1, "10:00:00.0", 1, 999, 1, null, null),
                Csv.row(2, "10:00:00.5", 1, 1000, 1, null, null),
                Csv.row(3, "10:00:01.0", 1, 150000, 1, null, null));
        List<MeasResultData> rows = MeasResultManager.getResultData(Host.app(), new File(folder, "a.csv").getPath());
        assertFalse(rows.get(0).isAlarm);
        assertTrue(rows.get(1).isAlarm);
        assertTrue(rows.get(2).isAlarm);
        assertEquals(100000, rows.get(2).iMeas_value);
        assertEquals(100000, MeasResultManager.getYScale());
        // No row has a location, so the result reports none.
        assertFalse(MeasResultManager.isLocation());

        // Each maximum beside the scale it must give: 250 gives 300, 99 gives 100, 45000 gives
        // 50000, and 1000 gives 2000, since a maximum equal to a step still moves up to the next
        // one.
        int[][] scales = {{250, 300}, {1000, 2000}, {99, 100}, {45000, 50000}};
        for (int[] scale : scales) {
            Csv.write(folder, "b.csv", 1000, "ppm", "2.5", Csv.row(1, "10:00:00.0", 1, scale[0], 1, null, null));
            MeasResultManager.getResultData(Host.app(), new File(folder, "b.csv").getPath());
            assertEquals(scale[1], MeasResultManager.getYScale());
            // getUnit reports the unit named in the header of the file just read, here ppm.
            assertEquals(SettingData.UNIT_PPM, MeasResultManager.getUnit());
        }

        // a malformed number: the rows before it, scaled to them, and the user is told
        Csv.write(folder, "c.csv", 1000, "ppm-m", "", Csv.row(1, "10:00:00.0", 1, 250, 1, null, null),
                "2,2026/12/01 10:00:00.5,1,25O,1,No data");
        // The letter O in "25O" makes the second row unreadable; the single row before it stays,
        // and its 250 sets the scale to 300.
        assertEquals(1, MeasResultManager.getResultData(Host.app(), new File(folder, "c.csv").getPath()).size());
        assertEquals(300, MeasResultManager.getYScale());
        assertEquals("Unable to read the whole file", lastToast());
    }

    @Test
    public void aGeoAlarmMarksTheLastAlarmRowOfEachPlace() {
        File folder = new File(dataRoot(), "r");
        // writeRoute writes a six-row route, and the third and fifth rows are the last alarm rows
        // before the place changes.
        Csv.writeRoute(folder, "g.csv");
        List<MeasResultData> rows = MeasResultManager.getResultData(Host.app(), new File(folder, "g.csv").getPath());
        boolean[] marked = new boolean[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            marked[i] = rows.get(i).isGeoAlarm;
        }
        assertEquals("[false, false, true, false, true, false]", java.util.Arrays.toString(marked));
        // GeoPoint holds the latitude in millionths of a degree.
        assertEquals(35680400, rows.get(4).geoPoint.getLatitudeE6());
        assertTrue(MeasResultManager.isLocation());
    }
}
