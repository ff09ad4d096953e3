package com.teltevia.app;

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
