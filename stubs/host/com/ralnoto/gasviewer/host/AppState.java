/*
 * Host: the app's static state as a new process has it. Robolectric keeps one class loader for
 * many tests, where a phone would start a new process for each run of the app.
 */
package com.ralnoto.gasviewer.host;

import static com.ralnoto.gasviewer.host.Host.getStatic;
import static com.ralnoto.gasviewer.host.Host.setStatic;

import android.os.AsyncTask;

import com.ralnoto.gasviewer.PairingStartActivity;
import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.gasviewer.manager.AppInitManager;
import com.ralnoto.gasviewer.manager.SoundManager;
import com.ralnoto.gasviewer.view.MainMapView;
import com.ralnoto.gasviewer.view.MainSurfaceView;
import com.ralnoto.gasviewer.view.TopSurfaceView;
import com.ralnoto.lmmlib.BTHandler;
import com.ralnoto.lmmlib.BluetoothService;
import com.ralnoto.lmmlib.LMmBT;
import com.ralnoto.lmmlib.data.SettingData;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class AppState {
    private AppState() {
    }

    /**
     * Only the fields named here go back to their start values. A new process would also rerun
     * each class's static initialisers, so every other static field keeps its value from the last
     * run.
     */
    static void reset() {
        BluetoothService service = (BluetoothService) getStatic(LMmBT.class, "mBTService");
        if (service != null) {
            service.stop();
        }
        AsyncTask<?, ?, ?> demo = (AsyncTask<?, ?, ?>) getStatic(BaseActivity.class, "DebugAsync");
        if (demo != null) {
            // cancel() alone does not end the feed's loop; a phone's new process would not have it
            demo.cancel(true);
            setField(demo, "isCancel", true);
        }
        SoundManager.SoundRelease();

        setStatic(BaseActivity.class, "isRandom", false);
        setStatic(BaseActivity.class, "DebugAsync", null);
        setStatic(PairingStartActivity.class, "isRandom", false);

        setStatic(LMmBT.class, "mBTService", null);
        setStatic(LMmBT.class, "mBluetoothAdapter", null);
        setStatic(LMmBT.class, "exHandler", null);
        setStatic(LMmBT.class, "exMsg", 0);
        freshFields(getStatic(LMmBT.class, "mHandler"), new BTHandler());
        for (String name : new String[] {"btHandler", "mContext", "mAppContext", "mBTService", "mHandler", "exHandler"}) {
            setStatic(BTHandler.class, name, null);
        }
        setStatic(BTHandler.class, "exMsg", 0);

        MeasDataManager.clear();
        MeasDataManager.setMeas(false);
        MeasDataManager.setSaved(false);
        setStatic(MeasDataManager.class, "iStorageCounter", 0);
        setStatic(MeasDataManager.class, "fmLevel", 50.0f);
        setStatic(MeasDataManager.class, "fgasConcLow", 1.0f);
        setStatic(MeasDataManager.class, "fzeroAjust", 0.0f);
        setStatic(MeasDataManager.class, "etcVersion", null);

        SettingData.setVibrate(false);
        SettingData.setAlarmLevel(1000);
        SettingData.setStorageCycle(5);
        SettingData.setAverage(false);
        SettingData.setUnit(SettingData.UNIT_PPM_M);
        SettingData.setDistance(1f);
        SettingData.clearLocation();

        setStatic(ExternalFileManager.class, "FolderPath", null);
        setStatic(ExternalFileManager.class, "FileName", null);
        setStatic(ExternalFileManager.class, "orgFileName", null);

        for (String name : new String[] {"surfaceView", "surfHandler", "measData", "pre_measData"}) {
            setStatic(MainSurfaceView.class, name, null);
        }
        for (String name : new String[] {"surfaceView", "surfHandler", "measData", "mProvider"}) {
            setStatic(TopSurfaceView.class, name, null);
        }
        setStatic(TopSurfaceView.class, "dAccuracy", 0.0);
        for (String name : new String[] {"mMapView", "mMapController", "mLocation", "mGeoPoint"}) {
            setStatic(MainMapView.class, name, null);
        }

        setStatic(AppInitManager.class, "mLocationManager", null);
        setStatic(AppInitManager.class, "isBuletooth", false);
        setStatic(AppInitManager.class, "isGps", false);
        setStatic(AppInitManager.class, "mAudio", null);
    }

    private static void setField(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Gives an object the instance fields of a new one of its class. */
    private static void freshFields(Object target, Object fresh) {
        try {
            // Only the fields that the object's own class declares are copied. Fields inherited
            // from a superclass keep their values, unlike in a newly built object, and the copied
            // references are shared with the fresh object.
            for (Field field : target.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(target, field.get(fresh));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
