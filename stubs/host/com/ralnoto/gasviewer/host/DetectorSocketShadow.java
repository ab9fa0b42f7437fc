/*
 * Host stand-in: on a phone, closing an RFCOMM socket ends the link at both ends. Robolectric's
 * socket only marks itself closed, so here closing also ends both of its streams: the app's
 * blocked read returns and the detector sees the link go. A device out of reach refuses connect.
 */
package com.ralnoto.gasviewer.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class DetectorSocketShadow extends ShadowBluetoothSocket {
    private volatile IOException refusal;

    /** connect() fails with this, as for a device out of reach. */
    public void refuse(IOException refusal) {
        this.refusal = refusal;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (refusal != null) {
            throw refusal;
        }
        super.connect();
    }
    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getOutputStream().close();
        getInputStreamFeeder().close();
    }
}
