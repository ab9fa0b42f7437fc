/*
 * Checks the route map that opens from a measurement file's graph. Before each test a CSV with
 * located rows is written into a folder of the same name. openRouteMap loads that CSV through
 * MeasResultManager, opens GraphActivity with the extras the file list passes and presses its
 * Route button. On the map the first overlay must be the route line and the second the alarm
 * markers, and taps are raw down and up touch events at projected pixel positions. Saving names
 * images NAME_mapNN.jpeg beside the CSV with a two-digit counter, which the numbering test drives
 * past 99.
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.gasviewer.overlay.CustomItemizedOverlay;
import com.ralnoto.gasviewer.overlay.RouteOverlay;
import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.manager.MeasResultManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** Job 10: the route map of a measurement file with located rows. */
public class RouteMapTest extends AppTest {
    /**
     * Used as the folder name, the CSV base name and the prefix of every saved map image.
     */
    private static final String NAME = "2026_12_01 100000";

    private File folder;
    private File csv;

    @Before
    public void storedFileWithARoute() {
        folder = new File(dataRoot(), NAME);
        // Csv.writeRoute returns the written file; every test opens this CSV and writes its map
        // images into folder.
        csv = Csv.writeRoute(folder, NAME + ".csv");
    }

    /** The graph of the file, as the file list opens it, and its Route button. */
    private ActivityController<? extends Activity> openRouteMap() {
        // The CSV is read through MeasResultManager before the graph starts, as the file list
        // does; because the rows carry locations, Route is expected to be enabled.
        MeasResultManager.getResultData(Host.app(), csv.getPath());
        // FOLDER_PATH is passed with a trailing slash, and FILE_PATH and FILE_NAME name the same
        // CSV.
        Intent intent = new Intent(Host.app(), GraphActivity.class)
                .putExtra("FOLDER_PATH", folder.getPath() + "/")
                .putExtra("FILE_PATH", csv.getPath())
                .putExtra("FILE_NAME", csv.getName());
        ActivityController<GraphActivity> graph = Host.launch(GraphActivity.class, intent);
        Button route = (Button) graph.get().findViewById(R.id.graphButton01);
        assertTrue(route.isEnabled());
        route.performClick();
        // Returns the controller of the route map screen that the Route button started.
        return Host.follow(graph);
    }

    private static MapView map(Activity activity) {
        return (MapView) activity.findViewById(R.id.routemapview);
    }

    private static void tap(View view, float x, float y) {
        // Both events share the down time t and the up is stamped 50 ms later, so the map reads a
        // short tap; idle then runs whatever the tap posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    @Test
    public void theRouteAndAMarkerAtEachAlarmPlaceShowAndAMarkerOpensItsBalloon() {
        Activity routeMap = openRouteMap().get();
        MapView map = map(routeMap);
        List<Overlay> overlays = map.getOverlays();
        assertTrue(overlays.get(0) instanceof RouteOverlay);
        CustomItemizedOverlay markers = (CustomItemizedOverlay) overlays.get(1);
        // Two markers, one for each alarm place in the route CSV.
        assertEquals(2, markers.size());

        // Projects the first alarm place to pixels; the tap lands 10 px above that point and is
        // expected to hit its marker.
        Point at = map.getProjection().toPixels(Utility.toGeo(35.68010, 139.76010), null);
        tap(map, at.x, at.y - 10);
        // The balloon opened by a marker is the map's first child view.
        View balloon = map.getChildAt(0);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        // The title is that row's time as formatted by mapDateToString, and the snippet is its
        // reading with the ppm-m unit.
        assertEquals(Utility.mapDateToString(Utility.stringToDate("2026/12/01 10:00:01.0")),
                ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
        assertEquals("1600ppm-m", ((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString());

        // A tap inside the balloon's inner layout hides it again.
        tap(balloon.findViewById(R.id.balloon_inner_layout), 5, 5);
        assertEquals(View.GONE, balloon.getVisibility());
    }

    @Test
    public void satelliteAndStandardToggle() {
        Activity routeMap = openRouteMap().get();
        Button satellite = (Button) routeMap.findViewById(R.id.satellite_button);
        assertEquals(s(R.string.satellite_button), satellite.getText().toString());
        // The button shows the mode a click switches to, so with satellite on it reads
        // standard_button.
        satellite.performClick();
        assertEquals(s(R.string.standard_button), satellite.getText().toString());
        assertTrue(map(routeMap).isSatellite());
        satellite.performClick();
        assertEquals(s(R.string.satellite_button), satellite.getText().toString());
        assertFalse(map(routeMap).isSatellite());
    }

    @Test
    public void saveAsksThenWritesTheMapBesideTheCsvAndDiscardWritesNothing() {
        Activity routeMap = openRouteMap().get();
        View save = routeMap.findViewById(R.id.save_button);
        save.performClick();
        // The confirm dialog names the file in quotes; in a folder with no images the first number
        // is 00.
        assertTrue(dialogText().contains("\"" + NAME + "_map00.jpeg\""));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Bitmap saved = BitmapFactory.decodeFile(new File(folder, NAME + "_map00.jpeg").getPath());
        assertNotNull(saved);
        // The saved JPEG is as wide as the map view, so it is a capture of the map.
        assertEquals(map(routeMap).getWidth(), saved.getWidth());

        // After one save the next number is 01; discarding writes nothing and does not use that
        // number up, so a second request offers 01 again.
        save.performClick();
        assertTrue(dialogText().contains(NAME + "_map01.jpeg"));
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(folder, NAME + "_map01.jpeg").exists());
        save.performClick();
        assertTrue(dialogText().contains(NAME + "_map01.jpeg"));
    }

    @Test
    public void numberingGoesOnAfterTheHighestAndWrapsAfterNinetyNine() {
        // Only _map02 and _map05 match NAME_mapNN; _1_map00 and _map2_map00 are ignored. The next
        // number is the highest plus one, 06, not the first free one.
        Host.writeJpeg(new File(folder, NAME + "_map02.jpeg"), 0);
        Host.writeJpeg(new File(folder, NAME + "_map05.jpeg"), 0);
        Host.writeJpeg(new File(folder, NAME + "_1_map00.jpeg"), 0);
        Host.writeJpeg(new File(folder, NAME + "_map2_map00.jpeg"), 0);
        Activity routeMap = openRouteMap().get();
        routeMap.findViewById(R.id.save_button).performClick();
        assertTrue(dialogText().contains(NAME + "_map06.jpeg"));
        Host.press(DialogInterface.BUTTON_NEGATIVE);

        // With _map99 present the highest plus one would be 100, so the counter wraps to 00;
        // reopening the map makes the screen look at the folder again.
        Host.writeJpeg(new File(folder, NAME + "_map99.jpeg"), 0);
        routeMap = openRouteMap().get();
        routeMap.findViewById(R.id.save_button).performClick();
        assertTrue(dialogText().contains(NAME + "_map00.jpeg"));
    }

    @Test
    public void graphGoesBackToTheGraph() {
        ActivityController<? extends Activity> routeMap = openRouteMap();
        // The Graph button finishes the route map and starts GraphActivity again with the same
        // FILE_PATH.
        routeMap.get().findViewById(R.id.graph_button).performClick();
        assertTrue(routeMap.get().isFinishing());
        Intent graph = org.robolectric.Shadows.shadowOf(routeMap.get()).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals(csv.getPath(), graph.getStringExtra("FILE_PATH"));
    }
}
