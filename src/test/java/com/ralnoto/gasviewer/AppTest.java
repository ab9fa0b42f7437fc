/*
 * Base class for the Robolectric tests. Before each test Host.prepare sets up a fresh app, and
 * after it Host.disconnect ends the link, so every test starts from the same state. The static
 * helpers read the app's preferences, its data folder, string resources, the next started
 * activity, the shown dialog's texts and the latest toast.
 */
package com.ralnoto.gasviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ralnoto.gasviewer.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Each test is a new run of the app on a phone just switched on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void newProcess() {
        Host.prepare();
    }

    @After
    public void endProcess() {
        Host.disconnect();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** The app's data root on the phone's storage. */
    protected static File dataRoot() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/Gas Viewer");
    }

    protected static String s(int id) {
        return Host.app().getString(id);
    }

    protected static String nextStarted(Activity activity) {
        android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
        // Null when nothing was started, or when the intent names no component, as with an
        // implicit intent.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    protected static String dialogText() {
        return Host.dialog() == null ? null : String.join("\n", Host.texts(Host.dialog().getWindow().getDecorView()));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
