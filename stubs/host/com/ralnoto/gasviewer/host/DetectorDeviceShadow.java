/*
 * Host stand-in: the Bluetooth device side of the stand-in detector. Each socket the app opens is
 * a new one, as on a phone (Robolectric hands out one socket for all), and a socket to a bonded
 * detector's address is handed to that detector; any other address does not answer.
 */
package com.ralnoto.gasviewer.host;


import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class DetectorDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        LMmDetector detector = LMmDetector.at(device.getAddress());
        if (detector != null) {
            detector.accept(socket);
        } else {
            ((DetectorSocketShadow) Shadow.extract(socket)).refuse(new IOException("no device at " + device.getAddress()));
        }
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
