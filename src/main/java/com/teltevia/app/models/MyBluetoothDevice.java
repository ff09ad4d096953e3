/*
 * Copies a device's name, address and type once into a value that can cross a Parcel and be turned
 * into JSON for the page. The Parcel constructor reads the fields in the same order that
 * writeToParcel writes them, and CREATOR connects the two. toJSONArray maps a list through
 * toJSONObject and keeps its order.
 */
package com.teltevia.app.models;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A found or paired device as the service hands it to the plug-in: name, MAC and
 * BluetoothDevice type.
 */
public class MyBluetoothDevice implements Parcelable {
    private final String name;
    private final String mac;
    private final int type;

    /**
     * The three values are read once here, so later changes to the BluetoothDevice do not show in
     * this object.
     */
    public MyBluetoothDevice(BluetoothDevice device) {
        name = device.getName();
        mac = device.getAddress();
        type = device.getType();
    }

    /**
     * Must read name, mac, type in exactly the order writeToParcel writes them, or the values land
     * in the wrong fields.
     */
    private MyBluetoothDevice(Parcel in) {
        name = in.readString();
        mac = in.readString();
        type = in.readInt();
    }

    public static final Creator<MyBluetoothDevice> CREATOR = new Creator<MyBluetoothDevice>() {
        @Override
        public MyBluetoothDevice createFromParcel(Parcel in) {
            return new MyBluetoothDevice(in);
        }

        @Override
        public MyBluetoothDevice[] newArray(int size) {
            return new MyBluetoothDevice[size];
        }
    };

    @Override
    public int describeContents() {
        // 0, because the parcel carries only strings and an int and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mac);
        dest.writeInt(type);
    }

    /**
     * The key "mac" is the one ACTION_CONNECT_DEVICE takes back. A device without a name has no
     * "name" key.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name).put("mac", mac).put("type", type);
        } catch (JSONException e) {
            // The keys are fixed literals, so the checked exception is wrapped unchecked rather
            // than declared by every caller.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * One object per device in list order; an empty list gives an empty array.
     */
    public static JSONArray toJSONArray(List<MyBluetoothDevice> devices) {
        JSONArray array = new JSONArray();
        for (MyBluetoothDevice device : devices) {
            array.put(device.toJSONObject());
        }
        return array;
    }

    @Override
    public String toString() {
        return "MyBluetoothDevice{name=" + name + ", mac=" + mac + ", type=" + type + "}";
    }
}
