/*
 * Stand-in for the LMm laser gas detector, a device: it is bonded to the host's Bluetooth adapter
 * and sits at the far end of the RFCOMM socket that the app opens under Robolectric. It answers
 * the link protocol (STX text ETX BCC frames, ACK/NAK) from the readings its caller sets, computing
 * every frame and BCC itself. It can also NAK, fall silent, lose an answer, spoil a BCC, refuse or
 * drop the link.
 * A discovery finds it, while in reach, at the signal strength its caller sets.
 */
package com.ralnoto.gasviewer.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LMmDetector {
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;

    /** How it treats a good query frame. */
    public enum Mode { ANSWER, NAK, SILENT }

    private static final long CONNECT_MILLIS = 300;
    private static final Map<String, LMmDetector> BY_ADDRESS = new HashMap<String, LMmDetector>();

    private final String address;
    private volatile Mode mode = Mode.ANSWER;
    private volatile boolean reachable = true;
    private volatile boolean spoilNextBcc;
    private volatile boolean loseNextAnswer;
    private volatile int rssi = -75;

    // readings and master data the answers are made from
    private volatile float value;
    private volatile float intensity1f = 600;
    private volatile int status = 1;
    private volatile float mlv = 50;
    private volatile float gcl = 1;
    private volatile float zea = 0;

    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private volatile int naksReceived;
    private volatile Link link;

    private LMmDetector(String address) {
        this.address = address;
    }

    /** A detector bonded to the default adapter under this name and address. */
    public static LMmDetector bond(String name, String address) {
        LMmDetector detector = new LMmDetector(address);
        synchronized (BY_ADDRESS) {
            BY_ADDRESS.put(address, detector);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return detector;
    }

    static LMmDetector at(String address) {
        synchronized (BY_ADDRESS) {
            return BY_ADDRESS.get(address);
        }
    }

    static void forgetAll() {
        synchronized (BY_ADDRESS) {
            for (LMmDetector detector : BY_ADDRESS.values()) {
                detector.dropLink();
            }
            BY_ADDRESS.clear();
        }
    }

    public void setReading(float value, float intensity1f, int status) {
        this.value = value;
        this.intensity1f = intensity1f;
        this.status = status;
    }

    public void setMasterData(float mlv, float gcl, float zea) {
        this.mlv = mlv;
        this.gcl = gcl;
        this.zea = zea;
    }

    /** The signal strength (dBm) a discovery finds it at. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The address and signal strength of each bonded detector in reach. */
    static Map<String, Integer> inReach() {
        Map<String, Integer> found = new HashMap<String, Integer>();
        synchronized (BY_ADDRESS) {
            for (LMmDetector detector : BY_ADDRESS.values()) {
                if (detector.reachable) {
                    found.put(detector.address, detector.rssi);
                }
            }
        }
        return found;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Whether a connect reaches it; when not, the socket's connect fails. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** The next answer goes out with a wrong BCC. */
    public void spoilNextBcc() {
        spoilNextBcc = true;
    }

    /** The next good query is ACKed, but its answer never reaches the app. */
    public void loseNextAnswer() {
        loseNextAnswer = true;
    }

    /** The texts of the good query frames received, in order. */
    public List<String> getQueries() {
        synchronized (queries) {
            return new ArrayList<String>(queries);
        }
    }

    public int getNaksReceived() {
        return naksReceived;
    }

    public boolean isLinked() {
        Link l = link;
        return l != null && !l.closed;
    }

    /** Ends the link from the detector's side, as when it is switched off. */
    public void dropLink() {
        Link l = link;
        if (l != null) {
            l.close();
        }
    }

    /** Called when the app opens a socket to this detector. */
    void accept(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        if (!reachable) {
            ((DetectorSocketShadow) Shadow.extract(socket)).refuse(new IOException("the detector does not answer"));
            return;
        }
        dropLink();
        // like a real device, it takes a moment to take the connection
        shadow.blockConnect();
        Thread answer = new Thread(() -> {
            try {
                Thread.sleep(CONNECT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadow.unblockConnect();
        });
        answer.setDaemon(true);
        answer.start();
        try {
            link = new Link(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), socket.getInputStream());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        link.start();
    }

    /** BCC: XOR of every byte after STX up to and including ETX. */
    public static byte bcc(byte[] frame, int stx, int etx) {
        byte bcc = 0;
        for (int i = stx + 1; i <= etx; i++) {
            bcc ^= frame[i];
        }
        return bcc;
    }

    public static byte[] frame(String text) {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[body.length + 3];
        frame[0] = STX;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[body.length + 1] = ETX;
        frame[body.length + 2] = bcc(frame, 0, body.length + 1);
        return frame;
    }

    private String answerTo(String query) {
        if (query.startsWith("ETC:VER")) {
            return "ETC:VER 1.00;";
        } else if (query.startsWith("CMN:ALL")) {
            StringBuilder sb = new StringBuilder("CMN:LNG ");
            for (int i = 0; i < 26; i++) {
                if (i == 5) {
                    sb.append("MLV ").append(number(mlv));
                } else if (i == 8) {
                    sb.append("GCL ").append(number(gcl));
                } else if (i == 24) {
                    sb.append("ZEA ").append(number(zea));
                } else {
                    sb.append(String.format(Locale.US, "P%02d 0", i));
                }
                sb.append(';');
            }
            return sb.toString();
        } else if (query.startsWith("ETC:FWD")) {
            // the 2f/1f ratio whose conversion by the master data gives the value
            float ratio = gcl == 0 ? 0 : 2 * (value + zea) / gcl;
            StringBuilder sb = new StringBuilder("ETC:FWD ");
            sb.append(number(intensity1f)).append(';').append(number(ratio * intensity1f)).append(';')
                    .append(number(ratio)).append(';').append(status).append(';').append(number(value))
                    .append(";0;0;100;100;0;0;25;3300;");
            for (int i = 0; i < 5; i++) {
                sb.append(number(intensity1f)).append(';').append(number(ratio * intensity1f)).append(';')
                        .append(number(ratio)).append(';').append(status).append(';');
            }
            return sb.toString();
        }
        return null;
    }

    private static String number(float f) {
        return String.format(Locale.US, "%.2f", f);
    }

    /** One link: reads what the app writes, answers on the app's input. */
    private class Link extends Thread {
        private final InputStream fromApp;
        private final OutputStream toApp;
        private final InputStream appSide;
        private volatile boolean closed;
        private byte[] lastAnswer;

        Link(InputStream fromApp, OutputStream toApp, InputStream appSide) {
            super("LMmDetector " + address);
            setDaemon(true);
            this.fromApp = fromApp;
            this.toApp = toApp;
            this.appSide = appSide;
        }

        void close() {
            closed = true;
            try {
                toApp.close();
            } catch (IOException e) {
                // already closed
            }
            interrupt();
        }

        @Override
        public void run() {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                while (!closed) {
                    int n = fromApp.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    pending.write(buffer, 0, n);
                    pending = handle(pending.toByteArray());
                }
            } catch (IOException e) {
                // the app closed its end
            } catch (InterruptedException e) {
                // dropped
            }
            closed = true;
        }

        /** Handles every whole unit in the bytes; returns what is left over. */
        private ByteArrayOutputStream handle(byte[] in) throws IOException, InterruptedException {
            int i = 0;
            while (i < in.length) {
                if (in[i] == ACK) {
                    i++;
                } else if (in[i] == NAK) {
                    naksReceived++;
                    i++;
                    if (lastAnswer != null) {
                        send(lastAnswer);
                    }
                } else if (in[i] == STX) {
                    int etx = -1;
                    for (int j = i + 1; j < in.length; j++) {
                        if (in[j] == ETX) {
                            etx = j;
                            break;
                        }
                    }
                    if (etx < 0 || etx + 1 >= in.length) {
                        break; // the frame is not whole yet
                    }
                    if (bcc(in, i, etx) != in[etx + 1]) {
                        send(new byte[] {NAK});
                    } else {
                        query(new String(in, i + 1, etx - i - 1, StandardCharsets.US_ASCII));
                    }
                    i = etx + 2;
                } else {
                    i++;
                }
            }
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            rest.write(in, i, in.length - i);
            return rest;
        }

        private void query(String text) throws IOException, InterruptedException {
            queries.add(text);
            if (mode == Mode.SILENT) {
                return;
            }
            if (mode == Mode.NAK) {
                send(new byte[] {NAK});
                return;
            }
            String answer = answerTo(text);
            send(new byte[] {ACK});
            if (answer == null || loseNextAnswer) {
                loseNextAnswer = false;
                return;
            }
            // ACK and the answer reach the app as two reads
            long until = System.currentTimeMillis() + 1000;
            while (appSide.available() > 0 && System.currentTimeMillis() < until) {
                Thread.sleep(1);
            }
            Thread.sleep(5);
            lastAnswer = frame(answer);
            byte[] out = lastAnswer.clone();
            if (spoilNextBcc) {
                spoilNextBcc = false;
                out[out.length - 1] ^= 0x55;
            }
            send(out);
        }

        private void send(byte[] bytes) throws IOException {
            if (!closed) {
                toApp.write(bytes);
                toApp.flush();
            }
        }
    }
}
