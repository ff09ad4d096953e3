/*
 * Drives H5BluetoothPlugin through execute, as the H5+ runtime does, with TestPage as the calling
 * page and RemoteSocket shadowing every Bluetooth socket. Each test checks the synchronous return
 * values and the callbacks the page collects. Asynchronous replies are awaited by callback id and
 * count, polling for up to five seconds. Most tests grant the permissions and connect the service
 * first. Device tests then put one MAC in range and connect to it, so that sends and reads land in
 * that link's streams.
 */
package com.teltevia.app.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.teltevia.app.RemoteSocket;
import com.teltevia.app.TestPage;
import com.teltevia.app.permissions.PermissionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Each job through the plug-in as the H5+ runtime calls it, with the real BluetoothService bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteSocket.class)
public class H5BluetoothPluginTest {
    /**
     * Granted all at once so that ACTION_CONNECT_SERVICE skips the prompt; the prompt test denies
     * the same list to force the prompt.
     */
    private static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
    private static final String MAC = "00:11:22:33:44:55";

    private final H5BluetoothPlugin plugin = new H5BluetoothPlugin();
    private Application app;
    private TestPage page;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // RemoteSocket's tables are static and outlive a test; without clearing them, a device in
        // range or a link from an earlier test could let a connect here succeed.
        RemoteSocket.inRange.clear();
        RemoteSocket.links.clear();
        app = RuntimeEnvironment.getApplication();
        page = new TestPage(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.init(null, "bluetooth");
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Calls the plug-in as JS does, then runs what that queued on the main looper. */
    private String call(String action, String... args) {
        String result = plugin.execute(page, action, args);
        // Idling lets callbacks posted to the main thread reach the page before the test inspects
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void connectService() throws InterruptedException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        call("ACTION_CONNECT_SERVICE", "service");
        assertEquals("服务已连接", page.await("service", 1));
    }

    private RemoteSocket connectDevice() throws InterruptedException {
        connectService();
        RemoteSocket.putInRange(MAC, BluetoothDevice.DEVICE_TYPE_CLASSIC, "Printer");
        call("ACTION_CONNECT_DEVICE", "connect", MAC);
        assertEquals("蓝牙连接成功", page.await("connect", 1));
        // Waits for status "3", the value the connected tests expect, before taking the link;
        // RemoteSocket records a link only after its connect succeeded.
        awaitStatus("3");
        return RemoteSocket.links.get(MAC);
    }

    /**
     * Asks for the connection state until it is the one expected: the service answers a connect
     * before its link is up.
     */
    private void awaitStatus(String expected) throws InterruptedException {
        Object status = null;
        // Counting starts past the state replies already received, so each round awaits the reply
        // to its own query. At most 100 queries are made, 20 ms apart, before the assert reports
        // the last status seen.
        for (int i = page.to("state").size() + 1, end = i + 100; i < end && !expected.equals(status); i++) {
            Thread.sleep(20);
            call("ACTION_GET_CONNECT_STATUS", "state");
            status = page.await("state", i);
        }
        assertEquals(expected, status);
    }

    /** What the device has received so far. */
    private static byte[] received(RemoteSocket link) throws Exception {
        InputStream sink = link.getOutputStreamSink();
        // available() covers everything written so far; reading it all empties the sink, so the
        // next call sees only newer bytes.
        byte[] data = new byte[sink.available()];
        assertEquals(data.length, sink.read(data));
        return data;
    }

    @Test
    public void connectServiceAsksForPermissionsFirst() throws Exception {
        // No permission is granted yet, so the call starts PermissionActivity instead of replying.
        call("ACTION_CONNECT_SERVICE", "service");
        assertNotNull(page.answerPermissionPrompt(true));
        assertEquals("服务已连接", page.await("service", 1));
        assertTrue(adapter.isEnabled());

        // Denying the same list makes the next connect prompt again; answering no gives the
        // permission error reply.
        shadowOf(app).denyPermissions(PERMISSIONS);
        call("ACTION_CONNECT_SERVICE", "again");
        assertNotNull(page.answerPermissionPrompt(false));
        assertEquals("请开启权限", page.await("again", 1));

        // Permissions are still denied, so a third prompt starts. It is answered with empty
        // arrays, as Android does for a cancelled request, and that still yields the permission
        // error.
        call("ACTION_CONNECT_SERVICE", "cancelled");
        Intent prompt = shadowOf(page.getActivity()).getNextStartedActivity();
        Robolectric.buildActivity(PermissionActivity.class, prompt).setup().get()
                .onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertEquals("请开启权限", page.await("cancelled", 1));
    }

    @Test
    public void everyConnectedPageGetsTheServiceReplies() throws Exception {
        connectService();
        // A second plug-in instance on its own page binds to the service as well; the first page
        // must still get the reply to its later call.
        H5BluetoothPlugin other = new H5BluetoothPlugin();
        other.init(null, "bluetooth");
        TestPage otherPage = new TestPage(page.getActivity());
        other.execute(otherPage, "ACTION_CONNECT_SERVICE", new String[]{"service"});
        assertEquals("服务已连接", otherPage.await("service", 1));
        call("ACTION_DISABLE_BLUETOOTH", "off");
        assertEquals("关闭蓝牙成功", page.await("off", 1));
    }

    @Test
    public void disconnectService() throws Exception {
        connectService();
        call("ACTION_DISCONNECT_SERVICE", "bye");
        assertEquals("服务已断开", page.await("bye", 1));
        // With no service, the call returns its refusal at once as a quoted JSON string.
        assertEquals("\"请先连接服务\"", call("ACTION_GET_CONNECT_STATUS", "status"));
    }

    @Test
    public void enableDisableAndAskBluetooth() throws Exception {
        connectService();
        assertEquals("true", call("ACTION_IS_BLUETOOTH_ENABLE"));
        call("ACTION_DISABLE_BLUETOOTH", "off");
        assertEquals("关闭蓝牙成功", page.await("off", 1));
        assertEquals("false", call("ACTION_IS_BLUETOOTH_ENABLE"));
        call("ACTION_ENABLE_BLUETOOTH", "on");
        assertEquals("打开蓝牙成功", page.await("on", 1));
        assertEquals("true", call("ACTION_IS_BLUETOOTH_ENABLE"));
    }

    @Test
    public void scanReportsFoundDevicesThenStopsAndLists() throws Exception {
        connectService();
        // Scan type 1 keeps the classic device found below; scanKeepsOnlyDevicesOfTheGivenType
        // covers the other types.
        call("ACTION_START_SCAN", "scan", "1");
        assertTrue(adapter.isDiscovering());
        // Robolectric sends no discovery broadcasts, so the test sends them in the order the stack
        // would.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, RemoteSocket.putInRange(MAC, BluetoothDevice.DEVICE_TYPE_CLASSIC, "Printer")));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The callbacks to the scan id arrive in order: a START_SCAN event, the found device, then
        // END_SCAN.
        assertEquals("START_SCAN", ((JSONObject) page.await("scan", 1)).get("type"));
        JSONObject found = (JSONObject) page.await("scan", 2);
        assertEquals(MAC, found.get("mac"));
        assertEquals("Printer", found.get("name"));
        assertEquals("END_SCAN", ((JSONObject) page.await("scan", 3)).get("type"));

        call("ACTION_STOP_SCAN", "stop");
        assertEquals("已停止扫描", page.await("stop", 1));
        // Stopping the scan also cancels discovery on the adapter.
        assertFalse(adapter.isDiscovering());
        call("ACTION_GET_SCAN_DEVICES", "list");
        assertEquals(MAC, ((JSONArray) page.await("list", 1)).getJSONObject(0).get("mac"));
    }

    @Test
    public void listsPairedDevices() throws Exception {
        connectService();
        shadowOf(adapter).setBondedDevices(Collections.singleton(RemoteSocket.putInRange(MAC, BluetoothDevice.DEVICE_TYPE_DUAL, "Reader")));
        call("ACTION_GET_BONDED_DEVICES", "paired");
        JSONObject paired = ((JSONArray) page.await("paired", 1)).getJSONObject(0);
        assertEquals(MAC, paired.get("mac"));
        // The type is the device's BluetoothDevice type, carried through MyBluetoothDevice
        // unchanged.
        assertEquals(BluetoothDevice.DEVICE_TYPE_DUAL, paired.get("type"));
    }

    @Test
    public void connectDeviceRemembersItAndReportsIt() throws Exception {
        connectDevice();
        // The connected MAC is remembered in preferences file MHG under BLUETOOTH_MAC.
        assertEquals(MAC, app.getSharedPreferences("MHG", 0).getString("BLUETOOTH_MAC", null));
        call("ACTION_GET_CONNECTED_DEVICE", "device");
        assertEquals(MAC, ((JSONObject) page.await("device", 1)).get("mac"));
    }

    @Test
    public void sendsTextAsGbkAndHexWithAnd() throws Exception {
        RemoteSocket link = connectDevice();
        // Plain text goes out encoded as GBK, as the byte comparison below checks.
        call("ACTION_SEND_DATA", "text", "打印");
        assertEquals("发送数据成功", page.await("text", 1));
        assertArrayEquals("打印".getBytes("GBK"), received(link));
        // Hex bytes are split on &, and the case of the digits does not matter, so 0d gives 0x0D.
        call("ACTION_SEND_DATA_WITH_AND", "hex", "1B&40&0d&0A");
        assertEquals("发送数据成功", page.await("hex", 1));
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x0D, 0x0A}, received(link));
    }

    @Test
    public void readWritesTheCommandAndReturnsTheAnswer() throws Exception {
        RemoteSocket link = connectDevice();
        // The command reaches the device first; writing to the feeder then plays the device's
        // answer, and the callback carries that line without its CR LF.
        call("ACTION_READ_DATA", "read", "GET");
        assertArrayEquals("GET".getBytes("GBK"), received(link));
        link.getInputStreamFeeder().write("编号12\r\n".getBytes("GBK"));
        assertEquals("编号12", page.await("read", 1));
    }

    @Test
    public void disconnectDevice() throws Exception {
        connectDevice();
        call("ACTION_DISCONNECT_DEVICE", "disconnect");
        assertEquals("蓝牙已断开", page.await("disconnect", 1));
        call("ACTION_GET_CONNECT_STATUS", "status");
        // After a disconnect, the status goes back to "0", the same value an out-of-range connect
        // leaves.
        assertEquals("0", page.await("status", 1));
    }

    @Test
    public void autoConnectReconnectsTheRememberedDevice() throws Exception {
        connectDevice();
        // Auto-connect is set and queried through return values alone, with no callback.
        assertEquals("true", call("ACTION_SET_AUTO_CONNECT_BLUETOOTH", "1"));
        assertEquals("true", call("ACTION_IS_AUTO_CONNECT_BLUETOOTH"));
        call("ACTION_DISCONNECT_SERVICE", "bye");
        assertEquals("服务已断开", page.await("bye", 1));

        // Reconnecting the service with auto-connect on brings the remembered device back without
        // any ACTION_CONNECT_DEVICE call.
        call("ACTION_CONNECT_SERVICE", "back");
        assertEquals("服务已连接", page.await("back", 1));
        awaitStatus("3");
    }

    @Test
    public void disposeDropsTheAdapter() throws Exception {
        connectService();
        // After dispose the plug-in reports Bluetooth as not enabled, although the adapter was not
        // switched off here.
        plugin.dispose("bluetooth");
        assertEquals("false", call("ACTION_IS_BLUETOOTH_ENABLE"));
    }

    // Rules and error paths the jobs rest on.

    @Test
    public void callsWithoutServiceOrPayloadAreRejected() throws Exception {
        // Before the service is connected, the refusal comes both as the return value and as a
        // callback to the given id.
        assertEquals("\"请先连接服务\"", call("ACTION_ENABLE_BLUETOOTH", "on"));
        assertEquals("请先连接服务", page.await("on", 1));
        connectService();
        // A scan with no type argument is rejected with a parameter error.
        call("ACTION_START_SCAN", "scan");
        assertEquals("参数不正确", page.await("scan", 1));
    }

    @Test
    public void scanKeepsOnlyDevicesOfTheGivenType() throws Exception {
        connectService();
        // Each pair holds a scan type argument and the device types the list must then hold, in
        // order. 0 keeps only type 0, 1 and 2 keep types 1 and 3, 3 keeps 1, 2 and 3, "x" parses
        // to 0 and acts like 0, and 9 keeps none.
        String[][] cases = {{"0", "[0]"}, {"1", "[1,3]"}, {"2", "[1,3]"}, {"3", "[1,2,3]"}, {"x", "[0]"}, {"9", "[]"}};
        for (String[] typeAndFound : cases) {
            call("ACTION_START_SCAN", "scan", typeAndFound[0]);
            for (int type = 0; type <= 3; type++) {
                // Four devices, MACs ending :00 to :03, each with the type equal to its last
                // digit.
                BluetoothDevice device = RemoteSocket.putInRange("00:00:00:00:00:0" + type, type, "type " + type);
                // Each device is reported twice; the exact lists above show that repeats are
                // dropped and that each scan starts a fresh list.
                for (int twice = 0; twice < 2; twice++) {
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
            }
            call("ACTION_GET_SCAN_DEVICES", "list" + typeAndFound[0]);
            JSONArray list = (JSONArray) page.await("list" + typeAndFound[0], 1);
            JSONArray types = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                types.put(list.getJSONObject(i).getInt("type"));
            }
            assertEquals("scan type " + typeAndFound[0], typeAndFound[1], types.toString());
        }
    }

    @Test
    public void sendAndReadNeedAGoodCommandAndALink() throws Exception {
        connectService();
        // "4G" is not a hex byte, so the command is rejected before any link is needed.
        call("ACTION_SEND_DATA_WITH_AND", "hex", "1B&4G");
        assertEquals("命令不正确", page.await("hex", 1));
        call("ACTION_SEND_DATA", "text", "abc");
        assertEquals("蓝牙未连接", page.await("text", 1));
        // Exactly one reply, so a send without a link is not answered twice.
        assertEquals(1, page.to("text").size());
        call("ACTION_READ_DATA", "read", "GET");
        assertEquals("蓝牙未连接", page.await("read", 1));
    }

    @Test
    public void connectToADeviceOutOfRangeFails() throws Exception {
        connectService();
        // The MAC was never put in range, so RemoteSocket.connect throws, the connect is reported
        // as failed and the status stays "0".
        call("ACTION_CONNECT_DEVICE", "connect", MAC);
        assertEquals("蓝牙连接失败", page.await("connect", 1));
        call("ACTION_GET_CONNECT_STATUS", "status");
        assertEquals("0", page.await("status", 1));
    }

    /** Plays a platform that refuses the hidden call that creates an RFCOMM socket. */
    @Implements(BluetoothDevice.class)
    public static class RefusedSocket extends ShadowBluetoothDevice {
        /**
         * Throws for every device, which reaches the connect path where no socket can be made at
         * all.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            throw new IOException("refused");
        }
    }

    @Test
    @Config(shadows = RefusedSocket.class)
    public void connectFailsWhenNoSocketCanBeMade() throws Exception {
        connectService();
        RemoteSocket.putInRange(MAC, BluetoothDevice.DEVICE_TYPE_CLASSIC, "Printer");
        call("ACTION_CONNECT_DEVICE", "connect", MAC);
        assertEquals("蓝牙连接失败", page.await("connect", 1));
        // A disconnect is still answered even though no socket ever existed.
        call("ACTION_DISCONNECT_DEVICE", "disconnect");
        assertEquals("蓝牙已断开", page.await("disconnect", 1));
    }
}
