/*
 * Generates fake measurement data for testing. In the background it fills one MeasDisplayData
 * object with random values and passes it to MainSurfaceView.sendMeasData, then sleeps isleep
 * milliseconds and repeats while isCancel is false. The same data object is overwritten on every
 * pass.
 */
package com.ralnoto.gasviewer.debug;

import android.os.AsyncTask;

import com.ralnoto.gasviewer.view.MainSurfaceView;
import com.ralnoto.lmmlib.data.MeasDisplayData;

import java.util.Random;

/**
 * for debug test class
 * 
 */
public class DebugAsyncTask extends AsyncTask<Void, Void, Void> {
    /* Static Debug */
    private static final String TAG = "DebugAsyncTask";
    private static final boolean D = false;

    /** Static variable */
    private static final int MAX_RANDOM = 1800;

    private boolean isCancel = false;
    private MeasDisplayData measData = new MeasDisplayData();
    /**
     * Pause between updates, in milliseconds.
     */
    private int isleep = 500;

    /** Local variable */
    private Random rand;

    @Override
    protected void onPreExecute() {
        // The generator is created in onPreExecute, which runs before doInBackground first calls
        // updateMeas.
        rand = new Random();
    }

    @Override
    protected void onCancelled() {
        isCancel = true;
    }

    @Override
    protected Void doInBackground(Void... params) {

        while (!isCancel) {
            updateMeas();

            MainSurfaceView.sendMeasData(measData);

            try {
                Thread.sleep(isleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    public void updateMeas() {
        // fmain_1f is random in 0..99 and fmeasValue in 0..1799; the gain and error fields are
        // fixed at 1.
        measData.fmain_1f = rand.nextInt(100);
        measData.igain = 1;
        measData.fmeasValue = rand.nextInt(MAX_RANDOM);

        measData.ierrMain = 1;
    }

}
