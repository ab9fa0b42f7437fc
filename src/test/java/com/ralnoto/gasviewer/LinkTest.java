/*
 * Drives the app against a simulated detector that is bonded before each test, reaching the main
 * screen and advancing the clock to check the link. It covers the version and settings queries
 * that come first, the forward-data poll every half second, and the resends after a NAK, a bad
 * check byte or silence. It also covers how readings and the signal strength reach the screen.
 * Each test notes the query count before changing the detector and counts FWD polls only after
 * that point, so earlier traffic is never counted.
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.gasviewer.host.LMmDetector;
import com.ralnoto.lmmlib.manager.MeasDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Job 4's link: the negotiation and polling with the detector, and the protocol's rules. */
public class LinkTest extends AppTest {
    /**
     * The poll for a reading; the tests count how often it is sent.
     */
    private static final String FWD = "ETC:FWD ?;";

    private LMmDetector detector;

    @Before
    public void bondDetector() {
        detector = Host.bondDetector();
    }

    private Activity connectToMain() {
        // The callback ignores each screen passed on the way to the main one.
        ActivityController<? extends Activity> main = Host.walkToMain((screen, what) -> { });
        assertTrue(main.get() instanceof MainActivity);
        return main.get();
    }

    private long count(List<String> queries, String text) {
        // Only whole queries equal to text are counted, not ones that merely contain it.
        return queries.stream().filter(text::equals).count();
    }

    @Test
    public void negotiatesThenPollsEveryHalfSecondAndEachReadingReachesTheMainScreen() {
        // The first master-data value, 40, is what the library later reports as its enable level.
        detector.setMasterData(40, 1, 0);
        detector.setReading(2500, 900, 1);
        Activity main = connectToMain();
        Host.pump(1000);
        List<String> queries = detector.getQueries();
        assertEquals("ETC:VER ?;", queries.get(0));
        assertEquals("CMN:ALL ?;", queries.get(1));
        assertEquals(40f, MeasDataManager.getEnableLevel(), 0);
        int before = queries.size();
        Host.pump(2000);
        // Counts polls over the 2 s after negotiation only.
        long polls = count(detector.getQueries().subList(before, detector.getQueries().size()), FWD);
        // every 500 ms, less the time the last exchange took
        assertTrue("polls in 2 s: " + polls, polls >= 2 && polls <= 8);
        assertEquals("2500", MainScreen.measurement(main));

        detector.setReading(1700, 900, 1);
        Host.pump(1000);
        assertEquals("1700", MainScreen.measurement(main));
    }

    @Test
    public void aNakIsAnsweredByAResendUpToThreeTimesThenTheLinkStops() {
        connectToMain();
        Host.pump(1500);
        int before = detector.getQueries().size();
        detector.setMode(LMmDetector.Mode.NAK);
        assertTrue(Host.pumpUntil(5000, () -> !detector.isLinked()));
        // Four FWD queries follow the switch to NAK, the poll and three resends, and then the link
        // closes.
        assertEquals(4, count(detector.getQueries().subList(before, detector.getQueries().size()), FWD));
    }

    @Test
    public void anAnswerWithABadBccIsNakedAndPollingGoesOn() {
        connectToMain();
        Host.pump(1500);
        // The detector corrupts the check byte of one answer; the app replies with a single NAK
        // instead of ending the link.
        detector.spoilNextBcc();
        Host.pump(1000);
        assertEquals(1, detector.getNaksReceived());
        int before = detector.getQueries().size();
        Host.pump(1500);
        // New queries after the NAK show that polling went on.
        assertTrue(detector.getQueries().size() > before);
        assertTrue(detector.isLinked());
    }

    @Test
    public void noAnswerInTimeGivesRetriesThenTheLinkStops() {
        connectToMain();
        Host.pump(1500);
        int before = detector.getQueries().size();
        detector.setMode(LMmDetector.Mode.SILENT);
        long silent = System.currentTimeMillis();
        assertTrue(Host.pumpUntil(30000, () -> !detector.isLinked()));
        // the query and three retries, each given 3 s
        assertTrue(System.currentTimeMillis() - silent >= 4 * 3000);
        // Silence gives the same count as the NAK case: the poll and three retries.
        assertEquals(4, count(detector.getQueries().subList(before, detector.getQueries().size()), FWD));
    }

    @Test
    public void anAnswerLostInTheNegotiationIsAskedForAgain() {
        // The first VER answer is dropped, so VER is sent twice before CMN:ALL and the first poll.
        detector.loseNextAnswer();
        connectToMain();
        assertTrue(Host.pumpUntil(10000, () -> detector.getQueries().contains(FWD)));
        assertEquals(List.of("ETC:VER ?;", "ETC:VER ?;", "CMN:ALL ?;", FWD), detector.getQueries().subList(0, 4));
    }

    @Test
    public void theFirstReadingStartsMeasuringAndStatusNineStopsIt() {
        Activity main = connectToMain();
        // The first button stays disabled until a reading arrives, and a status 9 reading disables
        // it again.
        assertFalse(main.findViewById(R.id.mainImageButton01).isEnabled());
        detector.setReading(800, 900, 1);
        Host.pump(1500);
        assertTrue(main.findViewById(R.id.mainImageButton01).isEnabled());
        assertTrue(MeasDataManager.getMeas());
        detector.setReading(0, 900, 9);
        Host.pump(1000);
        assertFalse(main.findViewById(R.id.mainImageButton01).isEnabled());
        assertFalse(MeasDataManager.getMeas());
    }

    @Test
    public void theRssiPicksTheStatusBarBluetoothIcon() {
        detector.setRssi(-75);
        Activity main = connectToMain();
        // a discovery ends every 2 s; pairing_1 is 67 px wide at (30, 25), pairing_2 100, pairing_3 134
        Host.pump(2500);
        // At -75 only the short pairing_1 icon is drawn, so x 60 is lit and x 150 is empty. At
        // -60, pairing_3's 134 px width reaches x 150.
        assertEquals(Color.rgb(60, 120, 220), MainScreen.topPixel(main, 60, 40));
        assertEquals(0, MainScreen.topPixel(main, 150, 40));
        detector.setRssi(-60);
        Host.pump(2500);
        assertEquals(Color.rgb(0, 160, 255), MainScreen.topPixel(main, 150, 40));
    }
}
