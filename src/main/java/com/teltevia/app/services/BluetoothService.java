/*
 * Runs a bound Android service that lets client processes drive the local Bluetooth adapter
 * through Messenger messages. IncomingHandler maps each incoming what code to an IBluetooth
 * method, and every reply goes back to all registered clients through sendMessageToClient.
 * Discovery results arrive through mBluetoothReceiver and are filtered by device type and
 * de-duplicated by address. A connection runs in two stages: connect starts a ConnectThread that
 * opens an RFCOMM socket, and on success onBluetoothConnected hands that socket to a DataThread
 * that reads incoming bytes and performs writes. mState, mConnectThread and mDataThread are shared
 * between the main thread and these workers, and the two thread fields only change while the
 * service's monitor is held.
 */
package com.teltevia.app.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.blankj.utilcode.util.ConvertUtils;
import com.orhanobut.logger.Logger;
import com.teltevia.app.Utils;
import com.teltevia.app.models.MyBluetoothDevice;
import com.teltevia.app.utils.ByteUtils;
import com.teltevia.app.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothService extends Service implements IBluetooth {

    /**
     * MSG_UNREGISTER_CLIENT also disconnects, and the leaving client is removed only afterwards,
     * so it still receives the MSG_DISCONNECT_DEVICE reply.
     */
    public static final int MSG_REGISTER_CLIENT = 1, MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_ENABLE_BLUETOOTH = 256, MSG_DISABLE_BLUETOOTH = 257, MSG_IS_BLUETOOTH_ENABLE = 258;
    public static final int MSG_CONNECT_DEVICE = 260, MSG_SEND_DATA = 261, MSG_DISCONNECT_DEVICE = 262, MSG_READ_DATA = 263, MSG_SET_AUTO_CONNECT_BLUETOOTH = 264;
    /**
     * MSG_SCAN_DEVICE_FOUND and MSG_END_SCAN are only sent by the service and never handled by
     * IncomingHandler; MSG_START_SCAN is both a request and the event sent when discovery actually
     * starts.
     */
    public static final int MSG_START_SCAN = 4144, MSG_SCAN_DEVICE_FOUND = 4145, MSG_END_SCAN = 4146, MSG_STOP_SCAN = 4147, MSG_GET_SCAN_DEVICES = 4148, MSG_GET_BONDED_DEVICES = 4149, MSG_GET_CONNECT_STATUS = 4150, MSG_GET_CONNECTED_DEVICE = 4151;

    /**
     * Values of mState: NONE when idle or after a failure, CONNECTING once a ConnectThread is
     * constructed, CONNECTED once a DataThread is constructed; getConnectStatus sends the number
     * as text.
     */
    public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;


    private BluetoothAdapter mBluetoothAdapter;
    private ConnectThread mConnectThread;
    private DataThread mDataThread;
    /**
     * Set only after a socket connects and cleared on a failed or lost connection; stop() does not
     * change it.
     */
    private BluetoothDevice connectedDevice;

    private int mState;
    /**
     * Keys are the addresses already reported in the current scan; only the keys are read, to drop
     * repeated ACTION_FOUND broadcasts for one device.
     */
    private final HashMap<String, Object> foundMacs = new HashMap<>();
    /**
     * Devices accepted in the current scan, in discovery order, sent as a whole by getScanDevices.
     */
    private final List<MyBluetoothDevice> discoveryDevice = new ArrayList<>();

    private boolean isAutoConnect = false;


    /**
     * Every outgoing message is sent, as a copy of its own, to each Messenger in this list, in the
     * order clients registered. Worker threads send while the main thread adds and removes.
     */
    List<Messenger> mClients = new CopyOnWriteArrayList<>();
    /**
     * onBind returns this binder; IncomingHandler is built without a Looper argument, so it runs
     * on the thread that constructs the service, the main thread.
     */
    Messenger mMessenger = new Messenger(new IncomingHandler());

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("BluetoothService  -->  onCreate");

        // Null on hardware without Bluetooth; checkSupportBluetooth and connect test for that
        // case.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // One receiver is registered three times with one action each, so the single
        // unregisterReceiver in onDestroy removes all three registrations.
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        isAutoConnect = isAutoConnectBluetooth(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("BluetoothService  -->  onStartCommand");
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start requests are pending; the service lives through its bound clients.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("BluetoothService  -->  onBind");
        // onBind runs once per distinct intent, and onUnbind returns false, so later binds reuse
        // the binder without trying again; any connect reply reaches only clients already in
        // mClients.
        tryAutoConnect();
        return mMessenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.d("BluetoothService -> Service onRebind...");
    }

    /**
     * Reconnects to the address onBluetoothConnected saved, and only when idle, when the
     * IS_AUTO_SCAN preference is true and when an address was saved; connect() still checks that
     * the adapter is on.
     */
    private void tryAutoConnect() {
        Logger.d("尝试自动连接蓝牙 ...");
        if (mState != STATE_NONE) {
            return;
        }
        boolean is_auto_scan = getApplicationContext().getSharedPreferences("MHG", Context.MODE_PRIVATE).getBoolean("IS_AUTO_SCAN", false);
        if (!is_auto_scan) {
            return;
        }
        String macAddr = getApplicationContext().getSharedPreferences("MHG", Context.MODE_PRIVATE).getString("BLUETOOTH_MAC", null);
        if (macAddr == null) {
            return;
        }
        Logger.d("蓝牙条件满足，将自动连接蓝牙：", macAddr);
        connect(mBluetoothAdapter.getRemoteDevice(macAddr));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d("BluetoothService  -->  onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onDestroy() {
        Logger.d("BluetoothService  -->  onDestroy");
        super.onDestroy();
        if (mBluetoothAdapter != null) {
            // Discovery belongs to the adapter, not to this service, so a scan it started is
            // cancelled here rather than left running.
            mBluetoothAdapter.cancelDiscovery();
        }
        // Don't forget to unregister the ACTION_FOUND receiver.
        unregisterReceiver(mBluetoothReceiver);
        // Closing the sockets ends both worker threads: their blocking read or connect throws once
        // the socket is closed.
        stop();
    }

    @Override
    public void enableBluetooth() {
        if (!checkSupportBluetooth(MSG_ENABLE_BLUETOOTH)) {
            return;
        }
        boolean state = true;
        // enable() only starts turning the adapter on, so true means the request was accepted; a
        // false first result gets one more try and that second result is what clients see.
        if (!mBluetoothAdapter.enable()) {
            state = mBluetoothAdapter.enable();
        }
        sendMessageToClient(MSG_ENABLE_BLUETOOTH, state, state ? "打开蓝牙成功" : "打开蓝牙失败");
    }

    @Override
    public void disableBluetooth() {
        if (!checkSupportBluetooth(MSG_DISABLE_BLUETOOTH)) {
            return;
        }
        boolean state = true;
        // An adapter that is already off counts as success without calling disable().
        if (mBluetoothAdapter.isEnabled()) {
            state = mBluetoothAdapter.disable();
        }
        sendMessageToClient(MSG_DISABLE_BLUETOOTH, state, state ? "关闭蓝牙成功" : "关闭蓝牙失败");
    }

    @Override
    public boolean isBluetoothEnable() {
        if (!checkSupportBluetooth(MSG_IS_BLUETOOTH_ENABLE)) {
            return false;
        }
        boolean is_enable = mBluetoothAdapter.isEnabled();
        // This reply puts 1 in arg1 and the answer in arg2 (1 on, 0 off), unlike the status
        // replies that put success in arg1 and text in obj.
        sendMessageToClient(Message.obtain(null, MSG_IS_BLUETOOTH_ENABLE, 1, is_enable ? 1 : 0));
        return is_enable;
    }

    /**
     * Reports the missing adapter under the caller's own what code, so the client reads it as the
     * answer to its request.
     */
    private boolean checkSupportBluetooth(int msg_id) {
        if (mBluetoothAdapter == null) {
            sendMessageToClient(msg_id, false, "此设备不支持蓝牙");
            return false;
        }
        return true;
    }

    /**
     * Filter set by the last scanBluetooth call and read by isFitDeviceType for every found
     * device; 0 until a scan sets it.
     */
    private int currentDeviceType = 0;

    @Override
    public void scanBluetooth(int type) {
        Logger.d("Service 开始扫描... type: " + type);

        currentDeviceType = type;

        // Clearing both before discovery starts means a device found in an earlier scan is
        // reported again.
        foundMacs.clear();
        discoveryDevice.clear();
        // A running discovery is cancelled first so the new one begins with the cleared lists.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    @Override
    public void getScanDevices() {
        Bundle bundle = new Bundle();
        // The cast holds because discoveryDevice is an ArrayList of MyBluetoothDevice; the list is
        // sent as it stands, with whatever the current scan has found so far.
        bundle.putParcelableArrayList("devices", (ArrayList<? extends Parcelable>) discoveryDevice);
        sendMessageToClient(MSG_GET_SCAN_DEVICES, bundle);
    }

    @Override
    public void getBondedDevices() {
        // Without an adapter no reply is sent at all.
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            List<MyBluetoothDevice> list = new ArrayList<>();
            for (BluetoothDevice device : pairedDevices) {
                list.add(new MyBluetoothDevice(device));
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("devices", (ArrayList<? extends Parcelable>) list);
            sendMessageToClient(MSG_GET_BONDED_DEVICES, bundle);
        }
    }

    @Override
    public void connectBluetooth(Message msg_receive) {
        // Reject a missing bundle, or a "mac" that is missing, empty or no Bluetooth address
        // (getRemoteDevice throws on those), before anything is looked up.
        if (msg_receive.getData() == null || !BluetoothAdapter.checkBluetoothAddress(msg_receive.getData().getString("mac"))) {
            sendMessageToClient(MSG_CONNECT_DEVICE, false, "蓝牙 Mac 不正确");
            return;
        }
        String macAddr = msg_receive.getData().getString("mac");
        connect(mBluetoothAdapter.getRemoteDevice(macAddr));
    }


    @Override
    public void disconnectBluetooth() {
        // Replies success even when nothing was connected.
        stop();
        sendMessageToClient(MSG_DISCONNECT_DEVICE, true, "蓝牙已断开");
    }

    @Override
    public void getConnectStatus() {
        // The state goes as text in obj, for example "3" while connected.
        sendMessageToClient(MSG_GET_CONNECT_STATUS, true, String.valueOf(mState));
    }

    @Override
    public void getConnectedDevice() {
        Bundle bundle = new Bundle();
        // With no device the bundle goes out empty, so clients must handle a missing "device" key.
        if (connectedDevice != null) {
            bundle.putParcelable("device", new MyBluetoothDevice(connectedDevice));
        }
        sendMessageToClient(MSG_GET_CONNECTED_DEVICE, bundle);
    }

    @Override
    public void sendDataToBluetooth(Message msg_receive) {
        // A bundle whose "command" is missing or empty is answered as a bad command.
        if (msg_receive.getData() != null && TextUtils.isEmpty(msg_receive.getData().getString("command"))) {
            sendMessageToClient(MSG_SEND_DATA, false, "命令不正确");
            return;
        }
        String command = msg_receive.getData().getString("command");
        // withAnd chooses StringUtils.toMyBytes, whose null result is answered as a bad command;
        // otherwise the text is encoded as GBK bytes.
        boolean withAnd = msg_receive.getData().getBoolean("withAnd", false);
        if (withAnd) {
            byte[] data = StringUtils.toMyBytes(command);
            if (data == null) {
                sendMessageToClient(MSG_SEND_DATA, false, "命令不正确");
                return;
            }
            // write() has already sent its failure reply, so nothing more is sent here.
            if (!write(data)) {
                return;
            }
        }else{
            if (!write(ConvertUtils.string2Bytes(command, "gbk"))) {
                return;
            }
        }
        // This reply comes in addition to the MSG_SEND_DATA that DataThread.write sends, so
        // clients get two replies per request that went out. A failed write sends only its failure.
        sendMessageToClient(MSG_SEND_DATA, true, "命令已发送");
    }

    @Override
    public void readDataFromBluetooth(Message msg_receive) {
        // Sends the command like sendDataToBluetooth, but checks the link first so the refusal
        // comes under MSG_READ_DATA; the device's answer arrives later from DataThread as
        // MSG_READ_DATA, and the write itself is confirmed under MSG_SEND_DATA.
        if (msg_receive.getData() != null && TextUtils.isEmpty(msg_receive.getData().getString("command"))) {
            sendMessageToClient(MSG_READ_DATA, false, "命令不正确");
            return;
        }
        String command = msg_receive.getData().getString("command");
        // mState may change between this check and write(), which checks it again under the lock.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                sendMessageToClient(MSG_READ_DATA, false, "蓝牙未连接");
                return;
            }
        }
        write(ConvertUtils.string2Bytes(command, "gbk"));
    }

    @Override
    public void setAutoConnectBluetooth(boolean isAutoConnect) {
        this.isAutoConnect = isAutoConnect;
    }

    private void sendMessageToClient(Message message) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing a client inside the loop
        // does not disturb it.
        for (Messenger mClient : mClients) {
            try {
                mClient.send(Message.obtain(message));
            } catch (RemoteException e) {
                e.printStackTrace();
                // The client's process is gone.
                mClients.remove(mClient);
            }
        }
    }

    /**
     * Used for list and device results: the payload travels in the bundle while arg1 and arg2 stay
     * 0.
     */
    private void sendMessageToClient(int what, Bundle bundle) {
        Message message = Message.obtain(null, what);
        message.setData(bundle);
        sendMessageToClient(message);
    }

    private void sendMessageToClient(int what, boolean state, String msg) {
        // Status reply layout: arg1 is 1 for success or 0 for failure, arg2 is 0 and obj holds the
        // text; a failed connect, for example, arrives as what 260 with arg1 0.
        sendMessageToClient(Message.obtain(null, what, state ? 1 : 0, 0, msg));
    }

    //Handler of incoming messages from clients.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so requests are handled one at a time in arrival order.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // A client receives nothing until it sends this with replyTo set; registering
                    // the same Messenger twice adds it twice, so it then gets every reply twice.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Unregistering any one client drops the connection for all clients.
                    disconnectBluetooth();
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_ENABLE_BLUETOOTH:
                    enableBluetooth();
                    break;
                case MSG_DISABLE_BLUETOOTH:
                    disableBluetooth();
                    break;
                case MSG_IS_BLUETOOTH_ENABLE:
                    isBluetoothEnable();
                    break;
                case MSG_START_SCAN:
                    Bundle bundle = msg.getData();
                    int type = 0;
                    if (bundle != null) {
                        // The "type" text becomes the scan filter number; without a bundle the
                        // filter stays 0.
                        type = Utils.parseDeviceType(bundle.getString("type"));
                    }
                    scanBluetooth(type);
                    break;
                case MSG_STOP_SCAN:
                    stopScan();
                    break;
                case MSG_GET_SCAN_DEVICES:
                    getScanDevices();
                    break;
                case MSG_GET_BONDED_DEVICES:
                    getBondedDevices();
                    break;
                case MSG_CONNECT_DEVICE:
                    connectBluetooth(msg);
                    break;
                case MSG_DISCONNECT_DEVICE:
                    disconnectBluetooth();
                    break;
                case MSG_GET_CONNECT_STATUS:
                    getConnectStatus();
                    break;
                case MSG_GET_CONNECTED_DEVICE:
                    getConnectedDevice();
                    break;
                case MSG_SEND_DATA:
                    sendDataToBluetooth(msg);
                    break;
                case MSG_READ_DATA:
                    readDataFromBluetooth(msg);
                    break;
                case MSG_SET_AUTO_CONNECT_BLUETOOTH:
                    // obj must be a Boolean; a missing obj throws when it is unboxed.
                    setAutoConnectBluetooth((Boolean) msg.obj);
                    break;
                default:
                    // Unknown codes go to Handler's default handling, which does nothing.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Replies success whether or not a scan was running.
     */
    public void stopScan() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        sendMessageToClient(MSG_STOP_SCAN, true, "已停止扫描");
    }

    // The BroadcastReceiver that listens for discovered devices and
    // for the start and end of discovery
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onDiscoveryDevice(device);

            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Logger.d("BroadcastReceiver Bluetooth Discovery Started....");
                // scanBluetooth sends no reply of its own; this broadcast is what confirms to
                // clients that the scan started, with arg1 1.
                sendMessageToClient(Message.obtain(null, MSG_START_SCAN, 1, 0, "START_SCAN"));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.d("BroadcastReceiver Bluetooth Discovery Finished....");
                sendMessageToClient(Message.obtain(null, MSG_END_SCAN, 1, 0, "END_SCAN"));
            }
        }
    };

    /**
     * Opens one outgoing socket: it is built inside connect() under the service lock, and run()
     * either hands the socket to onBluetoothConnected or ends in connectionFailed.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            // The device is looked up again by address, so the stored object comes from this
            // service's own adapter.
            mmDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
            try {
                // Reflection opens RFCOMM channel 1 directly instead of looking up a service UUID.
                // If the call fails, mmSocket stays null and run() reports a failed connect.
                Method m = device.getClass().getDeclaredMethod("createRfcommSocket", int.class);
                tmp = (BluetoothSocket) m.invoke(device, 1);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Logger.e("Socket's create() method failed" + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // mmSocket is final, so the result of the try block goes through tmp.
            mmSocket = tmp;
            // Set in the constructor, which connect() calls while holding the lock, so the state
            // and mConnectThread change together.
            mState = STATE_CONNECTING;
            Logger.d("Bluetooth Connecting ...");
        }


        public void run() {
            Logger.i("BEGIN mConnectThread");
            setName("ConnectThread");
            // A running discovery slows a connection attempt, so it is cancelled before
            // connecting.
            mBluetoothAdapter.cancelDiscovery();
            if (mmSocket == null) {
                connectionFailed();
                return;
            }
            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    Logger.e("Could not close the client socket" + e2.getMessage());
                }
                connectionFailed();
                return;
            }
            // Must be cleared before onBluetoothConnected, which would otherwise cancel this
            // thread and close the very socket it is about to hand to DataThread.
            synchronized (BluetoothService.this) {
                mConnectThread = null;
            }

            // Written without the lock, before the socket is handed on.
            connectedDevice = mmDevice;
            onBluetoothConnected(mmSocket, mmDevice);
        }


        /**
         * Closing the socket makes a connect() still blocking in run() throw, which leads to
         * connectionFailed.
         */
        public void cancel() {
            if (mmSocket == null) {
                return;
            }
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("Could not close the client socket" + e.getMessage());
            }
        }
    }


    /**
     * Owns the connected socket: run() loops on reads and forwards each chunk, while write() runs
     * on the caller's thread through the service's write().
     */
    private class DataThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public DataThread(BluetoothSocket socket) {
            Logger.d("创建数据线程 DataThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("temp sockets not created" + e.getMessage());
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            // The constructor runs under the lock in onBluetoothConnected; this is the only place
            // mState becomes CONNECTED, and it does so even if getting the streams failed.
            mState = STATE_CONNECTED;

        }

        public void run() {
            Logger.i("运行数据线程 DataThread...");
            // arg2 of each MSG_READ_DATA reply gives the count of valid bytes; for example a
            // 5-byte read sends arg2 = 5, and the rest of the reused 1024-byte array holds older
            // data.
            byte[] buffer = new byte[1024];
            int bytes;
            // Keep listening to the InputStream while connected
            while (mState == STATE_CONNECTED) {
                try {
                    // Blocks until data arrives; -1 at end of stream is forwarded unchanged in
                    // arg2.
                    bytes = mmInStream.read(buffer);
                    Logger.d("Run 读取到数据... " + ConvertUtils.bytes2String(buffer));
                    sendMessageToClient(Message.obtain(null, MSG_READ_DATA, 1, bytes, buffer));
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.e("Bluetooth disconnected" + e.getMessage());
                    // connectionLost only resets the fields; clients get no message for a dropped
                    // link.
                    connectionLost();
                    break;
                }
            }
        }


        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("close() of connect socket failed. " + e.getMessage());
            }
        }

        /**
         * Each call replies under MSG_SEND_DATA, with success or with the exception text.
         */
        public boolean write(byte[] data) {
            try {
                Logger.d("thread write.... " + ConvertUtils.bytes2String(data, "gbk"));
                Logger.d("thread write.... " + ByteUtils.toHexString(data, ","));
                mmOutStream.write(data);
                sendMessageToClient(MSG_SEND_DATA, true, "发送数据成功");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("Exception during write" + e.getMessage());
                sendMessageToClient(MSG_SEND_DATA, false, "发送数据失败" + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Holds the service lock for the whole call, including the 500 ms sleep, so stop(), the state
     * check in write() and onBluetoothConnected wait until it returns.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            sendMessageToClient(MSG_CONNECT_DEVICE, false, "请先打开蓝牙");
            return;
        }
        Logger.d("Connect to bluetooth device: " + device);
        // A pending ConnectThread is cancelled only while CONNECTING, and any DataThread is
        // closed, so a new connect replaces the old link.
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        if (mDataThread != null) {
            mDataThread.cancel();
            mDataThread = null;
        }
        mConnectThread = new ConnectThread(device);
        try {
            // The new thread starts half a second after the old sockets were closed, and the lock
            // stays held through the wait.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mConnectThread.start();
    }

    /**
     * Called from ConnectThread.run after a successful connect: clients are told first, then the
     * address that tryAutoConnect reuses is saved, then any old DataThread is replaced by one on
     * the new socket.
     */
    private synchronized void onBluetoothConnected(BluetoothSocket socket, BluetoothDevice device) {
        Logger.d("蓝牙连接成功... MAC: " + device.getAddress() + ", name: " + device.getName());
        sendMessageToClient(Message.obtain(null, MSG_CONNECT_DEVICE, 1, 0, "蓝牙连接成功"));

        //记录好之前连接的蓝牙设备MAC信息
        getApplicationContext().getSharedPreferences("MHG", Context.MODE_PRIVATE).edit().putString("BLUETOOTH_MAC", device.getAddress()).commit();

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mDataThread != null) {
            mDataThread.cancel();
            mDataThread = null;
        }
        mDataThread = new DataThread(socket);
        mDataThread.start();
    }

    /**
     * Called by onDestroy, by disconnectBluetooth and when a client unregisters; closing the
     * sockets ends both worker threads.
     */
    public synchronized void stop() {
        Logger.d("Bluetooth stop!");
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mDataThread != null) {
            mDataThread.cancel();
            mDataThread = null;
        }
        mState = STATE_NONE;
    }

    /**
     * Takes DataThread under the lock but writes outside it, so a slow write does not hold up
     * connect() or stop(). Example: 2048 bytes are logged as 2.0 KB. Returns whether the data
     * went out.
     */
    public boolean write(byte[] out) {
        Logger.d("准备发送数据到蓝牙... 数据长度：" + out.length + " 字节 = " + out.length * 1f / 1024 + " KB");
        DataThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                sendMessageToClient(MSG_SEND_DATA, false, "蓝牙未连接");
                return false;
            }
            r = mDataThread;
        }
        // r is not null here: under the lock, mState is CONNECTED only while mDataThread holds the
        // thread that set it.
        return r.write(out);
    }

    /**
     * Reached from ConnectThread.run without the lock; clients get a failed MSG_CONNECT_DEVICE
     * reply.
     */
    private void connectionFailed() {
        mState = STATE_NONE;
        connectedDevice = null;
        sendMessageToClient(MSG_CONNECT_DEVICE, false, "蓝牙连接失败");
    }

    private void connectionLost() {
        mState = STATE_NONE;
        connectedDevice = null;
    }

    /**
     * Runs on the main thread for each ACTION_FOUND; duplicates are dropped before the type
     * filter, and each accepted device is both kept for getScanDevices and sent at once as
     * MSG_SCAN_DEVICE_FOUND.
     */
    private void onDiscoveryDevice(BluetoothDevice device) {
        Logger.d("BroadcastReceiver Bluetooth Discovery Found. " + device.toString());
        if (foundMacs.containsKey(device.getAddress())) {
            return;
        }
        if (!isFitDeviceType(device.getType())) {
            return;
        }
        foundMacs.put(device.getAddress(), "mac:" + device.getAddress());
        MyBluetoothDevice myBluetoothDevice = new MyBluetoothDevice(device);
        discoveryDevice.add(myBluetoothDevice);
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", myBluetoothDevice);
        Message msg = Message.obtain(null, MSG_SCAN_DEVICE_FOUND);
        msg.setData(bundle);
        sendMessageToClient(msg);
    }

    /**
     * Filter values: 1 and 2 accept classic and dual-mode devices, 3 accepts any known type
     * including LE-only, and 0 accepts only devices of unknown type; any other value rejects every
     * device. Example: an LE-only device passes with filter 3 but not with filter 1.
     */
    private boolean isFitDeviceType(int type) {
        if (currentDeviceType == 1
                && (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL)) {
            return true;
        } else if (currentDeviceType == 2
                && (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL)) {
            return true;
        } else if (currentDeviceType == 3
                && (type != BluetoothDevice.DEVICE_TYPE_UNKNOWN)) {
            return true;
        } else if (currentDeviceType == 0
                && (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN)) {
            return true;
        }
        return false;
    }


    //获取是否自动扫描设备
    private boolean isAutoConnectBluetooth(Context context) {
        // Reads the same IS_AUTO_SCAN preference that tryAutoConnect checks.
        return context.getSharedPreferences("MHG", Context.MODE_PRIVATE).getBoolean("IS_AUTO_SCAN", false);
    }
}
