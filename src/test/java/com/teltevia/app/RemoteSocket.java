package com.teltevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Plays the remote devices at the socket's end: a connect to a MAC in range succeeds and the link
 * is kept by MAC; any other fails as a device out of range does.
 */
@Implements(BluetoothSocket.class)
public class RemoteSocket extends ShadowBluetoothSocket {
    public static final Set<String> inRange = new HashSet<>();
    public static final Map<String, RemoteSocket> links = new HashMap<>();

    @RealObject
    private BluetoothSocket socket;

    /** Puts a device of the given BluetoothDevice type and name in range. */
    public static BluetoothDevice putInRange(String mac, int type, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setType(type);
        shadowOf(device).setName(name);
        inRange.add(mac);
        return device;
    }

    @Implementation
    protected void connect() throws IOException {
        String mac = socket.getRemoteDevice().getAddress();
        if (!inRange.contains(mac)) {
            throw new IOException(mac + " is out of range");
        }
        super.connect();
        synchronized (links) {
            links.put(mac, this);
        }
    }
}
