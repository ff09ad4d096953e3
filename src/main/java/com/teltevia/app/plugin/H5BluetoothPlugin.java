/*
 * Bridges JavaScript in a DCloud webview to a bound BluetoothService through a pair of Messengers.
 * execute receives an action name and string arguments, keeps strings[0] as that action's callback
 * id in callbackIds, and forwards a Message with a matching code to the service. IncomingHandler
 * receives the service's replies, maps each message code back to an action, and answers through
 * JSUtil.execCallback with the stored id. ACTION_CONNECT_SERVICE must come first: it checks
 * permissions, turns Bluetooth on and binds, and onServiceConnected then sets mServiceMessenger
 * and registers the reply Messenger. A few actions answer through execute's return value instead
 * of a callback.
 */
package com.teltevia.app.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.teltevia.app.models.MyBluetoothDevice;
import com.teltevia.app.permissions.PermissionHelper;
import com.teltevia.app.services.BluetoothService;
import com.teltevia.app.utils.ByteUtils;
import com.teltevia.app.utils.StringUtils;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registered as a DCloud feature. One instance keeps the binding state, the reply Messenger and
 * the callback ids across every execute call.
 */
public class H5BluetoothPlugin implements IFeature {

    private static final String TAG = "H5BluetoothPlugin";

    // 定义和 JS 交互的 Action
    private static final String ACTION_ENABLE_BLUETOOTH = "ACTION_ENABLE_BLUETOOTH";
    private static final String ACTION_DISABLE_BLUETOOTH = "ACTION_DISABLE_BLUETOOTH";
    private static final String ACTION_IS_BLUETOOTH_ENABLE = "ACTION_IS_BLUETOOTH_ENABLE";
    private static final String ACTION_START_SCAN = "ACTION_START_SCAN";
    private static final String ACTION_STOP_SCAN = "ACTION_STOP_SCAN";
    private static final String ACTION_CONNECT_DEVICE = "ACTION_CONNECT_DEVICE";
    private static final String ACTION_GET_SCAN_DEVICES = "ACTION_GET_SCAN_DEVICES";
    private static final String ACTION_GET_BONDED_DEVICES = "ACTION_GET_BONDED_DEVICES";
    private static final String ACTION_GET_CONNECTED_DEVICE = "ACTION_GET_CONNECTED_DEVICE";
    private static final String ACTION_SEND_DATA = "ACTION_SEND_DATA";
    private static final String ACTION_SEND_DATA_WITH_AND = "ACTION_SEND_DATA_WITH_AND";
    private static final String ACTION_DISCONNECT_DEVICE = "ACTION_DISCONNECT_DEVICE";
    private static final String ACTION_GET_CONNECT_STATUS = "ACTION_GET_CONNECT_STATUS";
    private static final String ACTION_SET_AUTO_CONNECT_BLUETOOTH = "ACTION_SET_AUTO_CONNECT_BLUETOOTH";
    private static final String ACTION_IS_AUTO_CONNECT_BLUETOOTH = "ACTION_IS_AUTO_CONNECT_BLUETOOTH";
    private static final String ACTION_READ_DATA = "ACTION_READ_DATA";
    private static final String ACTION_CONNECT_SERVICE = "ACTION_CONNECT_SERVICE";
    private static final String ACTION_DISCONNECT_SERVICE = "ACTION_DISCONNECT_SERVICE";

    /**
     * Used below Android 12 (API 31), where only location and the legacy Bluetooth permissions are
     * checked at run time.
     */
    private final String[] permissions_11 = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN"};
    /**
     * Used on API 31 (S) and above, which adds the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * permissions to the older set.
     */
    private final String[] permissions_12 = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"};

    /**
     * Null when the device has no Bluetooth, and again after dispose. realBindService reports
     * "此设备不支持蓝牙" in that case, and ACTION_IS_BLUETOOTH_ENABLE returns false.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Overwritten by every execute call. Every later callback goes to the webview of the most
     * recent call, including replies to requests made from another webview.
     */
    private IWebview currentWebview;

    /**
     * Becomes true as soon as bindService is called and false only in disconnectBluetoothService.
     * It therefore stays true while the service is temporarily gone.
     */
    private boolean mIsBound = false;
    /**
     * Non-null only between onServiceConnected and a disconnect or unbind. execute's guard and
     * sendMessageToService both use it as the sign that the service can be reached.
     */
    private Messenger mServiceMessenger = null;
    /**
     * Passed as replyTo when the client registers and unregisters, so the service's replies arrive
     * in IncomingHandler. The no-argument Handler binds to the looper of the thread that
     * constructs the plugin.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Holds one callback id per action name. A second call to the same action before its reply
     * replaces the id, so the reply reaches only the newer callback.
     */
    private final HashMap<String, String> callbackIds = new HashMap<>();

    /**
     * Remembers the kind of the last send so a MSG_SEND_DATA reply is routed to the matching
     * action. Two overlapping sends of different kinds both reply to whichever was sent last.
     */
    private boolean sendDataWithAnd = false;


    /**
     * 插件初始化时调用
     */
    @Override
    public void init(AbsMgr absMgr, String s) {
        Logger.d(TAG + " init... " + s);

        // getDefaultAdapter returns null on hardware without Bluetooth, which leaves the null
        // checks below to catch it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 插件内容入口方法
     */
    @Override
    public String execute(IWebview iWebview, String action, String[] strings) {
        Logger.d("HashCode: " + iWebview.hashCode());
        currentWebview = iWebview;
        // Kept for disconnectBluetoothService, which unbinds through the same webview context that
        // realBindService received as the activity.
        Context context = iWebview.getContext();
        Logger.d("Plugin 收到 Action: " + action);
        // Every action except connecting the service needs a live service messenger, including the
        // local enable check; disconnecting the service needs only a binding. Without one, the
        // error goes to strings[0] and the call returns early.
        if (!ACTION_CONNECT_SERVICE.equals(action)) {
            if (null == mServiceMessenger && !(mIsBound && ACTION_DISCONNECT_SERVICE.equals(action))) {
                if (null != strings && strings.length > 0) {
                    JSUtil.execCallback(currentWebview, strings[0], "请先连接服务", JSUtil.ERROR, false);
                }
                return JSUtil.wrapJsVar("请先连接服务");
            }
        }
        // Every asynchronous case stores strings[0] as the callback id before calling its helper.
        // The helpers then read the id back from callbackIds to report parameter errors.
        switch (action) {
            case ACTION_ENABLE_BLUETOOTH:
                callbackIds.put(ACTION_ENABLE_BLUETOOTH, strings[0]);
                sendMessageToService(BluetoothService.MSG_ENABLE_BLUETOOTH); // 打开蓝牙
                break;
            case ACTION_DISABLE_BLUETOOTH:
                callbackIds.put(ACTION_DISABLE_BLUETOOTH, strings[0]);
                sendMessageToService(BluetoothService.MSG_DISABLE_BLUETOOTH); // 关闭蓝牙
                break;
            // Answered synchronously from the local adapter without a message to the service. The
            // guard above still rejects this action until the service messenger exists.
            case ACTION_IS_BLUETOOTH_ENABLE:
                if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
                    return JSUtil.wrapJsVar(true);
                } else {
                    return JSUtil.wrapJsVar(false);
                }

            case ACTION_START_SCAN:
                callbackIds.put(ACTION_START_SCAN, strings[0]);
                sendStartScanMessage(strings);
                break;

            case ACTION_STOP_SCAN:
                callbackIds.put(ACTION_STOP_SCAN, strings[0]);
                sendMessageToService(BluetoothService.MSG_STOP_SCAN); // 停止扫描
                break;

            case ACTION_CONNECT_DEVICE:
                callbackIds.put(ACTION_CONNECT_DEVICE, strings[0]);
                connectDevice(strings);
                break;

            case ACTION_GET_SCAN_DEVICES:
                callbackIds.put(ACTION_GET_SCAN_DEVICES, strings[0]);
                sendMessageToService(BluetoothService.MSG_GET_SCAN_DEVICES); // 获取扫描到的设备
                break;

            case ACTION_GET_BONDED_DEVICES:
                callbackIds.put(ACTION_GET_BONDED_DEVICES, strings[0]);
                sendMessageToService(BluetoothService.MSG_GET_BONDED_DEVICES); // 获取已配对的设备
                break;

            case ACTION_GET_CONNECTED_DEVICE:
                callbackIds.put(ACTION_GET_CONNECTED_DEVICE, strings[0]);
                sendMessageToService(BluetoothService.MSG_GET_CONNECTED_DEVICE); // 获取当前连接的设备
                break;

            case ACTION_GET_CONNECT_STATUS:
                callbackIds.put(ACTION_GET_CONNECT_STATUS, strings[0]);
                sendMessageToService(BluetoothService.MSG_GET_CONNECT_STATUS); // 查询当前连接状态
                break;

            case ACTION_DISCONNECT_DEVICE:
                callbackIds.put(ACTION_DISCONNECT_DEVICE, strings[0]);
                sendMessageToService(BluetoothService.MSG_DISCONNECT_DEVICE); // 断开设备的连接
                break;

            case ACTION_SEND_DATA_WITH_AND:
                callbackIds.put(ACTION_SEND_DATA_WITH_AND, strings[0]);
                sendData(strings, true);
                break;

            case ACTION_SEND_DATA:
                callbackIds.put(ACTION_SEND_DATA, strings[0]);
                sendData(strings, false);
                break;

            case ACTION_READ_DATA:
                callbackIds.put(ACTION_READ_DATA, strings[0]);
                readData(strings);
                break;

            // Here strings[0] is the on/off value rather than a callback id. The result of the
            // preference commit returns synchronously.
            case ACTION_SET_AUTO_CONNECT_BLUETOOTH:
                return JSUtil.wrapJsVar(setAutoConnectBluetooth(iWebview.getContext(), strings));

            case ACTION_IS_AUTO_CONNECT_BLUETOOTH:
                return JSUtil.wrapJsVar(isAutoConnectBluetooth(iWebview.getContext()));

            // This is the only case allowed to run before any binding. Its callback id later
            // receives the onServiceConnected and permission-denied results.
            case ACTION_CONNECT_SERVICE:
                callbackIds.put(ACTION_CONNECT_SERVICE, strings[0]);
                initBluetoothService(iWebview, strings);
                break;

            case ACTION_DISCONNECT_SERVICE:
                callbackIds.put(ACTION_DISCONNECT_SERVICE, strings[0]);
                disconnectBluetoothService(context);
                break;

            default:
                Logger.d("未匹配到的命令: " + action);
        }
        // Every case that breaks out of the switch returns this fixed string. Its real result
        // arrives later through the stored callback id.
        return JSUtil.wrapJsVar("这是返回值");
    }

    /**
     * 插件销毁时调用
     */
    @Override
    public void dispose(String s) {
        Logger.d(TAG + " dispose... " + s);
        // Does not unbind the service. After this, connecting reports "此设备不支持蓝牙" and the enable
        // check returns false.
        bluetoothAdapter = null;
    }

    /**
     * 连接服务
     */
    private void initBluetoothService(IWebview iWebview, String[] strings) {
        final Activity activity = iWebview.getActivity();

        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? permissions_12 : permissions_11;

        if (EasyPermissions.hasPermissions(activity, permissions)) {
            realBindService(activity);
        } else {
            Logger.d("请求权限 ...");
            // On success the bind runs from the permission callback. On denial, the error goes to
            // whatever connect-service callback id is stored at that moment.
            PermissionHelper.requestPermissions(activity, permissions, new PermissionHelper.Callback() {
                @Override
                public void onGranted() {
                    realBindService(activity);
                }

                @Override
                public void onDenied() {
                    JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_CONNECT_SERVICE), "请开启权限", JSUtil.ERROR, false);
                }
            });
        }

    }

    private void realBindService(Context context) {
        if (null == bluetoothAdapter) {
            JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_CONNECT_SERVICE), "此设备不支持蓝牙", JSUtil.ERROR, false);
            return;
        }
        // Requests enabling when the adapter is off. The second check sends "请先打开蓝牙" to the
        // connect-service callback if the adapter still reads as off right after the request.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        if (!bluetoothAdapter.isEnabled()) {
            JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_CONNECT_SERVICE), "请先打开蓝牙", JSUtil.ERROR, false);
            return;
        }
        Logger.d("连接 Service.... ");
        // Connecting again while already bound does not bind a second time: with the service
        // connected it reports success right away, else onServiceConnected reports it when the
        // service comes (back).
        if (mIsBound) {
            if (null != mServiceMessenger) {
                JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_CONNECT_SERVICE), "服务已连接", JSUtil.OK, false);
            }
        } else {
            // BIND_AUTO_CREATE creates the service if it is not running. The connect callback
            // fires only later, from onServiceConnected.
            context.bindService(new Intent(context, BluetoothService.class), serviceConn, Context.BIND_AUTO_CREATE);
            // The flag is set as soon as bindService is called, but mServiceMessenger stays null
            // until onServiceConnected runs. Actions sent in between, but disconnecting the service,
            // are rejected with "请先连接服务".
            mIsBound = true;
        }
    }

    /**
     * 断开服务
     */
    private void disconnectBluetoothService(Context context) {
        // When not bound, nothing happens and no callback fires, so a disconnect-service call made
        // before any connect gets no answer.
        if (mIsBound) {
            if (mServiceMessenger != null) {
                Logger.d("Plugin 解绑服务 ...");
                // 注销客户端
                Message msg = Message.obtain(null, BluetoothService.MSG_UNREGISTER_CLIENT);
                // Pairs with the MSG_REGISTER_CLIENT sent in onServiceConnected, identifying this
                // client by the same mMessenger. The message is sent before the messenger is
                // cleared, because sendMessageToService drops messages once mServiceMessenger is
                // null.
                msg.replyTo = mMessenger;
                sendMessageToService(msg);
                // Once cleared, execute's guard rejects every later action with "请先连接服务" until the
                // service is connected again.
                mServiceMessenger = null;
            }
            context.unbindService(serviceConn);
            mIsBound = false;
            // Called directly after unbinding, because unbindService does not trigger
            // onServiceDisconnected. This is the only success path for the disconnect-service
            // callback.
            JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_DISCONNECT_SERVICE), "服务已断开", JSUtil.OK, false);
            Logger.d("Bluetooth 服务断开");
        }
    }

    /**
     * Requires args[1] as the scan type, sent under the "type" key. With only a callback id, for
     * example a one-element array, the start-scan callback gets "参数不正确" and nothing is sent.
     */
    private void sendStartScanMessage(String[] args) {
        if (!checkPluginParams(ACTION_START_SCAN, args, 2)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("type", args[1]);
        sendMessageToService(BluetoothService.MSG_START_SCAN, bundle); // 开始扫描
    }

    /**
     * args[1] is passed unchanged as the "mac" entry. The connect result comes back as
     * MSG_CONNECT_DEVICE through unifiedCallback.
     */
    private void connectDevice(String[] args) {
        if (!checkPluginParams(ACTION_CONNECT_DEVICE, args, 2)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("mac", args[1]);
        sendMessageToService(BluetoothService.MSG_CONNECT_DEVICE, bundle); // 连接设备
    }

    /**
     * 发送数据
     */
    private void sendData(String[] args, boolean withAnd) {
        // A parameter error is reported to the callback of whichever send action was called,
        // chosen by withAnd.
        if (!checkPluginParams(withAnd ? ACTION_SEND_DATA_WITH_AND : ACTION_SEND_DATA, args, 2)) {
            return;
        }
        // Read back by the MSG_SEND_DATA reply handler to choose which callback id receives the
        // result.
        this.sendDataWithAnd = withAnd;
        // The service receives the raw command string and the same withAnd flag that the reply
        // routing uses here.
        Bundle bundle = new Bundle();
        bundle.putString("command", args[1]);
        bundle.putBoolean("withAnd", withAnd);
        sendMessageToService(BluetoothService.MSG_SEND_DATA, bundle); // 发送数据
    }

    /**
     * 读取数据
     */
    private void readData(String[] args) {
        if (!checkPluginParams(ACTION_READ_DATA, args, 2)) {
            return;
        }
        // args[1] goes to the service as "command". The reply carries raw bytes and is decoded in
        // IncomingHandler's MSG_READ_DATA case.
        Bundle bundle = new Bundle();
        bundle.putString("command", args[1]);
        sendMessageToService(BluetoothService.MSG_READ_DATA, bundle); // 读取数据
    }

    /**
     * length counts the callback id as well. For example, a length of 2 needs args[0] as the id
     * and args[1] as the payload. On failure the error goes to the id already stored for action.
     */
    private boolean checkPluginParams(String action, String[] args, int length) {
        if (args == null || args.length < length) {
            JSUtil.execCallback(currentWebview, callbackIds.get(action), "参数不正确", JSUtil.ERROR, false);
            return false;
        }
        return true;
    }

    /**
     * 设置是否自动重连蓝牙
     */
    private boolean setAutoConnectBluetooth(Context context, String[] args) {
        // Only the exact string "1" turns auto-connect on. A null or empty array, "true", or any
        // other value stores false.
        boolean autoScan = false;
        if (args != null && args.length > 0) {
            if (TextUtils.equals(args[0], "1")) {
                autoScan = true;
            }
        }

        // commit writes synchronously and returns whether the write succeeded. The same file and
        // key are read back by isAutoConnectBluetooth.
        boolean isOK = context.getSharedPreferences("MHG", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("IS_AUTO_SCAN", autoScan)
                .commit();
        Logger.d("设置自动连接为：" + autoScan + ",  设置是否成功：" + isOK);
        // The service is told only after a successful write. The new value rides in obj as a boxed
        // Boolean with both args zero, and the message is dropped silently if the service is not
        // connected.
        if (isOK) {
            // 通知 Service 自动连接设置已变更
            sendMessageToService(Message.obtain(null, BluetoothService.MSG_SET_AUTO_CONNECT_BLUETOOTH, 0, 0, autoScan));
        }
        return isOK;
    }

    /**
     * 是否自动连接蓝牙
     */
    private boolean isAutoConnectBluetooth(Context context) {
        // Returns false when the key has never been written.
        return context.getSharedPreferences("MHG", Context.MODE_PRIVATE).getBoolean("IS_AUTO_SCAN", false);
    }

    /**
     * 给 Service 发消息
     */
    private void sendMessageToService(Message object) {
        // With no messenger, the message is silently dropped. A RemoteException is only printed,
        // so in both cases the JavaScript callback for that action never fires.
        if (null != mServiceMessenger) {
            try {
                mServiceMessenger.send(object);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps a bare message code, for requests that carry no data.
     */
    private void sendMessageToService(int action) {
        sendMessageToService(Message.obtain(null, action));
    }

    /**
     * Attaches the bundle as the message data. The service reads keys such as "type", "mac" and
     * "command" from it.
     */
    private void sendMessageToService(int action, Bundle bundle) {
        Message message = Message.obtain(null, action);
        message.setData(bundle);
        sendMessageToService(message);
    }

    //******************************************************************************************************************************
    // 处理 Service 返回的消息的 Handler
    //******************************************************************************************************************************
    class IncomingHandler extends Handler {

        /**
         * Replies reuse the request's message code. The usual convention is arg1 == 1 for success
         * and a String in obj as the message, except for the device, scan and read cases handled
         * separately below.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MSG_ENABLE_BLUETOOTH: // 打开蓝牙
                    unifiedCallback(ACTION_ENABLE_BLUETOOTH, msg);
                    break;
                case BluetoothService.MSG_DISABLE_BLUETOOTH: // 关闭蓝牙
                    unifiedCallback(ACTION_DISABLE_BLUETOOTH, msg);
                    break;
                // Only a failure is reported through unifiedErrorCallback. On success, arg2 is
                // sent as the value to the id stored under this action.
                case BluetoothService.MSG_IS_BLUETOOTH_ENABLE: // 查看蓝牙是否开启
                    if (unifiedErrorCallback(ACTION_IS_BLUETOOTH_ENABLE, msg)) {
                        JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_IS_BLUETOOTH_ENABLE), msg.arg2, JSUtil.OK, false);
                    }
                    break;
                case BluetoothService.MSG_GET_CONNECT_STATUS: // 查询当前连接状态
                    unifiedCallback(ACTION_GET_CONNECT_STATUS, msg);
                    break;
                // Device lists keep their callback alive, because unifiedDeviceListCallback sends
                // them with keepAlive set to true.
                case BluetoothService.MSG_GET_BONDED_DEVICES: // 获取已配对的设备们
                    unifiedDeviceListCallback(ACTION_GET_BONDED_DEVICES, msg);
                    break;
                case BluetoothService.MSG_GET_SCAN_DEVICES: // 获取扫描到的设备们
                    unifiedDeviceListCallback(ACTION_GET_SCAN_DEVICES, msg);
                    break;
                // Scan start and scan end share the start-scan callback. The callback is kept
                // alive (last argument true) so the device events (MSG_SCAN_DEVICE_FOUND) that
                // follow can still reach it.
                case BluetoothService.MSG_START_SCAN: // 开始扫描
                case BluetoothService.MSG_END_SCAN: // 扫描结束
                    // putOpt skips a null value, so a reply without obj sends an empty JSON
                    // object.
                    JSONObject result = new JSONObject();
                    try {
                        result.putOpt("type", msg.obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_START_SCAN), result, JSUtil.OK, true);
                    break;
                case BluetoothService.MSG_SCAN_DEVICE_FOUND: // 扫描到的设备
                    // Messages without a "device" parcelable are ignored without any callback.
                    Bundle data = msg.getData();
                    if (null != data && data.getParcelable("device") != null) {
                        MyBluetoothDevice device = data.getParcelable("device");
                        Logger.d("返回数据：" + device.toString());
                        JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_START_SCAN), device.toJSONObject(), JSUtil.OK, true);
                    }
                    break;
                case BluetoothService.MSG_STOP_SCAN: // 停止扫描
                    unifiedCallback(ACTION_STOP_SCAN, msg);
                    break;
                case BluetoothService.MSG_CONNECT_DEVICE: // 连接设备返回状态
                    unifiedCallback(ACTION_CONNECT_DEVICE, msg);
                    break;
                case BluetoothService.MSG_DISCONNECT_DEVICE: // 断开设备的连接返回状态
                    unifiedCallback(ACTION_DISCONNECT_DEVICE, msg);
                    break;
                case BluetoothService.MSG_SEND_DATA: // 发送数据返回状态
                    // Routes by the flag set in the latest sendData call. Two overlapping sends of
                    // different kinds both answer the kind sent last.
                    unifiedCallback(sendDataWithAnd ? ACTION_SEND_DATA_WITH_AND : ACTION_SEND_DATA, msg);
                    break;
                case BluetoothService.MSG_READ_DATA: // 读取到的数据
                    // obj is a byte array and arg2 its valid length, and only that many bytes are
                    // decoded before removeHuanHang is applied. A reply with arg2 equal to 0 falls
                    // to the else branch, which stays silent when arg1 is 1.
                    if (null != msg.obj && msg.arg2 > 0) {
                        String s = StringUtils.removeHuanHang(ByteUtils.bytesToString((byte[]) msg.obj, msg.arg2));
                        Logger.d("读取到的数据：" + s);
                        JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_READ_DATA), s, JSUtil.OK, false);
                    } else {
                        unifiedErrorCallback(ACTION_READ_DATA, msg);
                    }
                    break;
                case BluetoothService.MSG_GET_CONNECTED_DEVICE: // 当前连接的设备
                    // When no device is present, an empty JSON object is sent with OK status
                    // rather than an error. Both branches keep the callback alive.
                    if (null != msg.getData() && null != msg.getData().getParcelable("device")) {
                        MyBluetoothDevice device = msg.getData().getParcelable("device");
                        Logger.d("返回数据：" + device.toString());
                        JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_GET_CONNECTED_DEVICE), device.toJSONObject(), JSUtil.OK, true);
                    } else {
                        JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_GET_CONNECTED_DEVICE), new JSONObject(), JSUtil.OK, true);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * 执行回调
         */
        private void unifiedCallback(String action, Message msg) {
            // For example, arg1 = 0 with obj "x" delivers "x" as an ERROR. obj must be a String or
            // null, because of the cast below.
            boolean success = msg.arg1 == 1;
            String message = (String) msg.obj;
            JSUtil.execCallback(currentWebview, callbackIds.get(action), message, success ? JSUtil.OK : JSUtil.ERROR, false);
        }

        private void unifiedDeviceListCallback(String action, Message msg) {
            Bundle data = msg.getData();
            // A missing or unparsable "devices" list sends "解析数据错误" as a non-kept-alive error.
            if (null != data && data.getParcelableArrayList("devices") != null) {
                ArrayList<MyBluetoothDevice> devices = data.getParcelableArrayList("devices");
                JSUtil.execCallback(currentWebview, callbackIds.get(action), MyBluetoothDevice.toJSONArray(devices), JSUtil.OK, true);
            } else {
                JSUtil.execCallback(currentWebview, callbackIds.get(action), "解析数据错误", JSUtil.ERROR, false);
            }
        }

        /**
         * 执行回调
         */
        private boolean unifiedErrorCallback(String action, Message msg) {
            // Sends only on failure and returns the success flag, so the caller sends its own OK
            // payload when this returns true.
            boolean success = msg.arg1 == 1;
            if (!success) {
                String message = (String) msg.obj;
                JSUtil.execCallback(currentWebview, callbackIds.get(action), message, JSUtil.ERROR, false);
            }
            return success;
        }
    }

    /**
     * Shared by bindService and unbindService. The same instance must be passed to both for the
     * unbind to match.
     */
    private final ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d("H5BluetoothPlugin onServiceConnected");
            // Wraps the service's binder so that requests can be sent back through send.
            mServiceMessenger = new Messenger(service);

            // 注册客户端
            Message msg = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT);
            // replyTo gives the service the destination for every later reply to this plugin.
            msg.replyTo = mMessenger;
            sendMessageToService(msg);
            // Runs on the first bind and again whenever Android reconnects a still-bound service.
            // Each run re-registers the client and reports success to the stored connect-service
            // id.
            JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_CONNECT_SERVICE), "服务已连接", JSUtil.OK, false);
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.d("H5BluetoothPlugin onServiceDisconnected");
            // mIsBound stays true, so actions other than disconnecting the service are rejected
            // until Android reconnects. A connect call in the meantime gets no callback. The
            // notice goes to the disconnect-service id, which is null if that action was never
            // called.
            mServiceMessenger = null;
            JSUtil.execCallback(currentWebview, callbackIds.get(ACTION_DISCONNECT_SERVICE), "服务已断开", JSUtil.OK, false);
        }
    };
}
