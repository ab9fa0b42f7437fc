/*
 * Drives the pairing flow through Robolectric. The opening screen hands off to pairing start,
 * whose Bluetooth dialog leads to the system settings; their result leads to the device list, and
 * a picked row starts a connect to the simulated detector and then the pairing screen's GPS check.
 * The two private helpers must run in order, pairingStartToSettings then pickDetector, because the
 * second answers the settings request the first leaves pending. Time only advances through
 * Host.pump and Host.pumpUntil, so the millisecond values are thresholds the screens are held to.
 * Tests share state through Host (Bluetooth, GPS, the bonded detector) and through the preferences
 * read by prefs().
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.gasviewer.host.LMmDetector;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 and 3: pairing start, the device list, connecting, pairing and the GPS check. */
public class PairingTest extends AppTest {

    /** Opening, then pairing start with its Bluetooth dialog; Setting opens the Bluetooth settings. */
    private ActivityController<? extends Activity> pairingStartToSettings() {
        ActivityController<? extends Activity> opening = Host.startApp();
        // 2100 ms is just past the two-second splash delay, so follow finds the pairing start
        // screen the opening screen launched.
        Host.pump(2100);
        ActivityController<? extends Activity> start = Host.follow(opening);
        // The dialog text can span several lines and only its first line is the Bluetooth message,
        // so the rest is split off before comparing.
        assertEquals(s(R.string.bluetooth_msg), dialogText().split("\n")[0]);
        // The positive button must start the Bluetooth settings for a result; peeking reads that
        // request without consuming it, so it can still be answered later.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(start.get()).peekNextStartedActivityForResult().intent.getAction());
        return start;
    }

    /** Back from the settings with Bluetooth on, the detector picked from the device list. */
    private void pickDetector(Activity pairingStart) {
        // Bluetooth is switched on before the settings answer arrives, because the screen checks
        // the adapter on return; with it off the dialog comes back, as the next test shows.
        Host.setBluetooth(true);
        // A settings screen answers RESULT_CANCELED with no data, so moving on depends on the
        // Bluetooth state, not on the result code.
        Host.answer(pairingStart, Activity.RESULT_CANCELED, null);
        // Picks up the device list that pairing start launched for a result.
        ActivityController<? extends Activity> list = Host.startForResult(pairingStart);
        ListView devices = (ListView) list.get().findViewById(R.id.paired_devices);
        // Each bonded device is one row holding its name and address on two lines.
        assertEquals(Host.DETECTOR_NAME + "\n" + Host.DETECTOR_ADDRESS, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // Feeds the list's RESULT_OK and its data back to pairing start, which then starts
        // connecting.
        Host.returnResult(pairingStart, list);
    }

    @Test
    public void pickingTheBondedDetectorConnectsAndOpensPairing() {
        // The detector is bonded before the list opens so that it appears as the first row.
        LMmDetector detector = Host.bondDetector();
        Activity start = pairingStartToSettings().get();
        pickDetector(start);
        assertTrue(dialogText().startsWith("Connecting"));

        // Connecting runs in the background, so the test pumps for up to 5000 ms until pairing
        // start has launched PairingActivity.
        assertTrue(Host.pumpUntil(5000, () -> PairingActivity.class.getName().equals(nextStarted(start))));
        assertTrue(detector.isLinked());
        // The picked address is stored under connect_addr.
        assertEquals(Host.DETECTOR_ADDRESS, prefs().getString("connect_addr", null));
    }

    @Test
    public void bluetoothOffOrNoBondedDeviceBringsTheDialogBack() {
        Activity start = pairingStartToSettings().get();
        Host.setBluetooth(true);
        // Bluetooth is on but nothing is bonded: returning from settings shows the Bluetooth
        // dialog again with a toast and starts nothing.
        Host.answer(start, Activity.RESULT_CANCELED, null);
        assertEquals(s(R.string.bluetooth_msg), dialogText().split("\n")[0]);
        assertEquals(s(R.string.bt_not_enabled_leaving), lastToast());
        assertNull(nextStarted(start));

        // The second case is a bonded detector with Bluetooth off; the positive press reopens the
        // settings, and answering them still brings the dialog back.
        Host.bondDetector();
        Host.setBluetooth(false);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.answer(start, Activity.RESULT_CANCELED, null);
        assertEquals(s(R.string.bluetooth_msg), dialogText().split("\n")[0]);
        assertNull(nextStarted(start));
    }

    @Test
    public void failedConnectOffersRetryToTheLastAddress() {
        LMmDetector detector = Host.bondDetector();
        // An unreachable detector makes the connect fail, so the connecting_failed dialog must
        // appear within 3000 ms.
        detector.setReachable(false);
        Activity start = pairingStartToSettings().get();
        pickDetector(start);
        assertTrue(Host.pumpUntil(3000, () -> Host.dialog() != null
                && dialogText().startsWith(s(R.string.connecting_failed))));

        detector.setReachable(true);
        // The detector is reachable again and nothing is picked from the list a second time, so
        // the retry behind the positive button must reuse the address from the first pick.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.pumpUntil(5000, () -> PairingActivity.class.getName().equals(nextStarted(start))));
        assertTrue(detector.isLinked());
    }

    @Test
    public void deviceListWithoutBondedDevicesSaysSoAndBackCancels() {
        Host.setBluetooth(true);
        // Launched directly rather than from pairing start, with Bluetooth on and no bonded
        // device.
        ActivityController<DeviceListActivity> list = Host.launch(DeviceListActivity.class,
                new Intent(Host.app(), DeviceListActivity.class));
        assertEquals(s(R.string.select_device), list.get().getTitle().toString());
        ListView devices = (ListView) list.get().findViewById(R.id.paired_devices);
        // With no bonded device the only row is the none_paired text, and clicking it must not
        // finish the list.
        assertEquals(s(R.string.none_paired), devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertFalse(list.get().isFinishing());

        // Back ends the list with RESULT_CANCELED, which is how pairing start learns that nothing
        // was picked.
        list.get().onBackPressed();
        assertTrue(list.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list.get()).getResultCode());
    }

    @Test
    public void pairingWithGpsOnOpensTheMainScreenAfterTwoSeconds() {
        ActivityController<PairingActivity> pairing = Host.launch(PairingActivity.class,
                new Intent(Host.app(), PairingActivity.class));
        // 1900 ms and then 200 more bracket the two-second delay: nothing has started at 1900,
        // MainActivity has started at 2100, and the pairing screen finishes itself.
        Host.pump(1900);
        assertNull(nextStarted(pairing.get()));
        Host.pump(200);
        assertEquals(MainActivity.class.getName(), nextStarted(pairing.get()));
        assertTrue(pairing.get().isFinishing());
    }

    @Test
    public void gpsOffAsksForTheLocationSettingsAndBothAnswersLeadOn() {
        // GPS is off before launch, so the check after the delay shows gps_msg.
        Host.setGps(false);
        ActivityController<PairingActivity> pairing = Host.launch(PairingActivity.class,
                new Intent(Host.app(), PairingActivity.class));
        Host.pump(2100);
        assertEquals(s(R.string.gps_msg), dialogText().split("\n")[0]);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(pairing.get()).peekNextStartedActivityForResult().intent.getAction());
        Host.setGps(true);
        // Location settings also answer RESULT_CANCELED; with GPS now on, the screen moves on to
        // MainActivity.
        Host.answer(pairing.get(), Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), nextStarted(pairing.get()));

        Host.setGps(false);
        ActivityController<PairingActivity> again = Host.launch(PairingActivity.class,
                new Intent(Host.app(), PairingActivity.class));
        Host.pump(2100);
        // The negative button skips the settings and still leads to MainActivity, so GPS is asked
        // for but never required.
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(again.get()));
    }
}
