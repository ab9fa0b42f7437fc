/*
 * Host: what the phone does around the app, for the launcher and the tests. A fresh process (the
 * app's static state as a new process has it), mounted storage with Android/data, the GPS
 * provider and its fixes, the Bluetooth adapter and its settings screen, the camera app, media
 * info for the raw sounds, and the way Android starts the next screen. Never part of the app.
 */
package com.ralnoto.gasviewer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Host {
    public static final String DETECTOR_NAME = "LMm-0001";
    public static final String DETECTOR_ADDRESS = "00:11:22:33:44:55";

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone just switched on, and a new process for the app. */
    public static void prepare() {
        AppState.reset();
        LMmDetector.forgetAll();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        setGps(true);
        // Robolectric's MediaPlayer knows no file by itself: each raw sound lasts a minute here, so a
        // looping tone does not wrap within a run.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
    }

    /** The stand-in detector, bonded to the adapter under the host's name and address. */
    public static LMmDetector bondDetector() {
        return LMmDetector.bond(DETECTOR_NAME, DETECTOR_ADDRESS);
    }

    /**
     * The demo feed: a process in which BaseActivity.isRandom was set before the screens' classes
     * loaded (PairingStartActivity reads it once then).
     */
    public static void demoFeed() {
        com.ralnoto.gasviewer.base.BaseActivity.isRandom = true;
        com.ralnoto.gasviewer.PairingStartActivity.isRandom = true;
    }

    /** Ends the app's link as a new process would find it: closed. */
    public static void disconnect() {
        AppState.reset();
    }

    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    public static void setGps(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** A GPS fix, delivered as the phone delivers it. */
    public static void deliverLocation(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The fix takes its wall time from the real clock and its elapsed time from Robolectric's
        // clock, so the two need not agree.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Runs what the main thread has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, the main thread's clock and the real one together. */
    public static void pump(long millis) {
        // Real time passes in 10 ms steps alongside the looper, so threads other than the main one
        // get to run. A request below 10 still takes one step, and one that is not a multiple of
        // 10 rounds up: 15 gives two steps, 20 ms.
        for (long t = 0; t < millis; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Pumps until the condition holds, at most the given time; returns whether it held. */
    public static boolean pumpUntil(long maxMillis, java.util.function.BooleanSupplier condition) {
        for (long t = 0; t <= maxMillis; t += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            pump(10);
        }
        return condition.getAsBoolean();
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /**
     * Starts the screen that the given one started last, as Android would, and stops the given
     * one (destroying it if it finished). Returns null when it started none.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // The next screen is created and resumed before the old one is paused, the reverse of
        // Android, which pauses the old screen first.
        ActivityController<? extends Activity> controller = start(next);
        leave(from);
        return controller;
    }

    /** Starts the activity an intent names, in a new controller. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves a screen out of the foreground: paused and stopped, destroyed if finishing. */
    public static void leave(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            controller.pause().stop();
            if (activity.isFinishing()) {
                controller.destroy();
            }
        }
        idle();
    }

    /** Told of each screen the walk reaches. */
    public interface Watcher {
        void at(ActivityController<? extends Activity> screen, String what);
    }

    /**
     * Walks from the launcher to the main screen as a user would: opening, pairing start, the
     * Bluetooth settings (where Bluetooth is turned on), the device list, the detector, pairing and
     * the GPS check. With BaseActivity.isRandom set, pairing start goes straight on. Returns the
     * main screen, or the screen the walk stopped at.
     */
    public static ActivityController<? extends Activity> walkToMain(Watcher watcher) {
        ActivityController<? extends Activity> screen = startApp();
        watcher.at(screen, "opening");
        pump(2100);
        screen = follow(screen);
        if (screen.get() instanceof com.ralnoto.gasviewer.PairingStartActivity && !screen.get().isFinishing()) {
            Activity pairingStart = screen.get();
            watcher.at(screen, "pairing start");
            press(android.content.DialogInterface.BUTTON_POSITIVE);
            // Bluetooth is switched on directly, and the settings screen is answered as cancelled
            // without ever being shown.
            setBluetooth(true);
            answer(pairingStart, Activity.RESULT_CANCELED, null);
            ActivityController<? extends Activity> list = startForResult(pairingStart);
            watcher.at(list, "device list");
            shadowOf((android.widget.ListView) list.get().findViewById(com.ralnoto.gasviewer.R.id.paired_devices)).performItemClick(0);
            returnResult(pairingStart, list);
            watcher.at(screen, "connecting");
            if (!pumpUntil(5000, () -> shadowOf(pairingStart).peekNextStartedActivity() != null)) {
                return screen;
            }
        }
        screen = follow(screen);
        watcher.at(screen, "pairing");
        pump(2100);
        return follow(screen);
    }

    /** Starts the app as the phone's launcher does. */
    public static ActivityController<? extends Activity> startApp() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Starts the app's screen that the requester started for a result. */
    public static ActivityController<? extends Activity> startForResult(Activity requester) {
        // Robolectric records a screen started for a result in both of its started lists. The
        // plain one is drained here so that a later follow does not start the screen again.
        shadowOf(requester).getNextStartedActivity();
        return start(shadowOf(requester).peekNextStartedActivityForResult().intent);
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    public static void returnResult(Activity requester, ActivityController<? extends Activity> child) {
        ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
        Activity done = child.get();
        shadowOf(requester).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        leave(child);
    }

    /** The screen started for a result, answered by the host as the given code and data. */
    public static Intent answer(Activity requester, int resultCode, Intent data) {
        shadowOf(requester).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
        shadowOf(requester).receiveResult(request.intent, resultCode, data);
        idle();
        return request.intent;
    }

    /**
     * The camera app: writes a JPEG where the capture intent asks and returns RESULT_OK. Android
     * recreates the asking screen meanwhile, as after a rotation in the camera app.
     */
    public static File answerCamera(ActivityController<? extends Activity> screen) {
        Activity requester = screen.get();
        shadowOf(requester).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(requester).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(output.getPath());
        if ("content".equals(output.getScheme())) {
            try (android.database.Cursor c = app().getContentResolver().query(output,
                    new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                file = new File(c.getString(0));
            }
        }
        // The photo is imitated by a 64 by 48 JPEG of one flat colour.
        writeJpeg(file, Color.rgb(0x30, 0x80, 0xC0));
        // The asking screen is recreated every time, where Android destroys it only when it needs
        // to.
        requester = screen.recreate().get();
        shadowOf(requester).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        return file;
    }

    public static void writeJpeg(File file, int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog showing last, or null. */
    public static AlertDialog dialog() {
        // Only an AlertDialog counts, and any other kind of dialog that is showing gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Presses a button of the showing dialog. */
    public static void press(int whichButton) {
        dialog().getButton(whichButton).performClick();
        idle();
    }

    /** Every visible text under a view, one a line. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The screen's title and texts, and those of a dialog over it. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append('\n');
        for (String text : texts(activity.getWindow().getDecorView())) {
            sb.append("   ").append(text.replace('\n', ' ')).append('\n');
        }
        for (SurfaceView surface : surfaces(activity.getWindow().getDecorView(), new ArrayList<SurfaceView>())) {
            sb.append("   [").append(surface.getClass().getSimpleName()).append("] ")
                    .append(String.join(" | ", surfaceTexts(surface))).append('\n');
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            sb.append("   [dialog]\n");
            for (String text : texts(dialog.getWindow().getDecorView())) {
                sb.append("     ").append(text.replace('\n', ' ')).append('\n');
            }
        }
        return sb.toString();
    }

    /** What the phone's screen shows: the window, its surfaces, and a dialog over it. */
    public static Bitmap screen(Activity activity) {
        idle();
        View decor = activity.getWindow().getDecorView();
        // Before layout the window measures 0 by 0, and createBitmap rejects a zero size, so the
        // capture is then one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        drawSurfaces(decor, canvas);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            View dv = dialog.getWindow().getDecorView();
            canvas.save();
            // The dialog is drawn centred, without the dimmed background or any position its
            // window asks for on a phone.
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    private static void drawSurfaces(View decor, Canvas canvas) {
        for (SurfaceView view : surfaces(decor, new ArrayList<SurfaceView>())) {
            Bitmap frame = surface(view);
            if (frame != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // Surfaces are painted on top of the window at their window position. On a phone a
                // SurfaceView sits behind its window by default and shows through it.
                canvas.drawBitmap(frame, at[0], at[1], null);
            }
        }
    }

    /** The visible surface views under a view. */
    public static List<SurfaceView> surfaces(View view, List<SurfaceView> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof SurfaceView) {
                out.add((SurfaceView) view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    surfaces(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    /** The texts a surface view drew in its last frame. */
    public static List<String> surfaceTexts(SurfaceView view) {
        return ((BitmapSurfaceShadow) Shadow.extract(view)).getFrameTexts();
    }

    /** The last frame a surface view posted. */
    public static Bitmap surface(SurfaceView view) {
        return ((BitmapSurfaceShadow) Shadow.extract(view)).getFrame();
    }

    public static void savePng(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field of the app, as a new process has it. */
    static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // A final field is refused with IllegalArgumentException, which the catch below does
            // not wrap, so it reaches the caller as is.
            if (Modifier.isFinal(field.getModifiers())) {
                throw new IllegalArgumentException(name + " is final");
            }
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls.getName() + "." + name, e);
        }
    }

    static Object getStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls.getName() + "." + name, e);
        }
    }
}
