/*
 * Reads a script of action lines and drives an H5BluetoothPlugin with them under Robolectric,
 * printing each line, each synchronous return value and each callback the page receives. A line
 * whose first word is not a host keyword goes to execute as an action, with the remaining words as
 * its arguments. The keywords change the host's own state instead: the answer to permission
 * prompts, which devices are in range or paired, or which layout to inflate and describe. After
 * every line, settle runs the main looper and plays the permission prompt, the discovery
 * broadcasts and the echoing devices until a round brings no new callback, so callbacks print
 * under the line that caused them.
 */
package com.teltevia.app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;

import com.teltevia.app.RemoteSocket;
import com.teltevia.app.TestPage;
import com.teltevia.app.databinding.ActivityRfidBinding;
import com.teltevia.app.databinding.ActivityScanBinding;
import com.teltevia.app.plugin.H5BluetoothPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Example host, run on the file named by -Dactions. It plays the H5+ runtime that loads the
 * plug-in, Android's part that Robolectric leaves out (the permission prompt, the Bluetooth stack's
 * discovery broadcasts) and the remote devices, which send back whatever they receive. Lines:
 * ACTION [args…] | dispose | allow | deny | device MAC TYPE NAME | paired MAC TYPE NAME |
 * layout rfid | layout scan | # comment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteSocket.class)
public class ExampleHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Devices from device and paired lines, in script order; discover reports every one of them as
     * found on each discovery, so a later scan finds them again.
     */
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    /**
     * Kept as one growing set because setBondedDevices takes the whole bonded set, so each paired
     * line adds to the earlier ones instead of replacing them.
     */
    private final Set<BluetoothDevice> paired = new HashSet<>();
    /**
     * Links that already have an echo thread; Set.add returning false keeps later settle rounds
     * from starting a second thread for the same link.
     */
    private final Set<RemoteSocket> echoing = new HashSet<>();
    /**
     * The answer given to the next permission prompt; it starts as allow and is changed only by
     * allow and deny lines.
     */
    private boolean allow = true;

    private final TestPage page = new TestPage(activity) {
        @Override
        public void evalJS(String js) {
            // The base class parses and stores the callback first, so the last entry of callbacks
            // is the one just delivered.
            super.evalJS(js);
            JSONObject callback = callbacks.get(callbacks.size() - 1);
            Object message = callback.opt("message");
            // Status 1 prints as OK and any other status as ERROR. String messages are quoted so
            // that empty or spaced text stays visible, and kept callbacks are marked because more
            // messages may follow to the same id.
            System.out.println("  callback " + callback.optString("callbackId", "-")
                    + (callback.optInt("status") == 1 ? " OK " : " ERROR ")
                    + (message instanceof String ? JSONObject.quote((String) message) : message)
                    + (callback.optBoolean("keepCallback") ? " (kept)" : ""));
        }
    };

    @Test
    public void run() throws Exception {
        H5BluetoothPlugin plugin = new H5BluetoothPlugin();
        plugin.init(null, "bluetooth");
        // The path comes from the actions system property and falls back to example/actions.txt;
        // the whole file is read before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions", "example/actions.txt")))) {
            // Splitting on runs of whitespace turns a blank line into a single empty word, which
            // the check below skips along with comment lines.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "dispose":
                    plugin.dispose("bluetooth");
                    break;
                case "allow":
                case "deny":
                    allow = words[0].equals("allow");
                    break;
                case "device":
                case "paired":
                    putInRange(words);
                    break;
                case "layout":
                    showLayout(words[1]);
                    break;
                default:
                    // The remaining words, possibly none, become the action's arguments; the
                    // return value prints before any callback because callbacks are delivered
                    // later, in settle.
                    String result = plugin.execute(page, words[0], Arrays.copyOfRange(words, 1, words.length));
                    System.out.println("  returns " + result);
            }
            // Runs after every kind of line, including dispose and layout, so late replies to an
            // earlier action still print before the next line.
            settle();
        }
    }

    private void putInRange(String[] words) {
        // Expects keyword, MAC, decimal type, then a name: "device 00:11:22:33:44:55 1 Label
        // Printer" gives type 1 and the name "Label Printer". Because the words were split on runs
        // of whitespace, several spaces inside a name become one.
        BluetoothDevice device = RemoteSocket.putInRange(words[1], Integer.parseInt(words[2]),
                String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
        inRange.add(device);
        if (words[0].equals("paired")) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            paired.add(device);
            // The whole set is passed, so every device from earlier paired lines stays bonded.
            shadowOf(adapter).setBondedDevices(paired);
        }
    }

    /**
     * Any name other than rfid inflates the scan layout, and any words after the name are ignored.
     */
    private void showLayout(String name) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (name.equals("rfid")) {
            ActivityRfidBinding rfid = ActivityRfidBinding.inflate(inflater);
            System.out.println("  " + rfid.getRoot().getClass().getSimpleName() + ": tv_title \""
                    + rfid.tvTitle.getText() + "\", btn_start \"" + rfid.btnStart.getText() + "\"");
        } else {
            ActivityScanBinding scan = ActivityScanBinding.inflate(inflater);
            System.out.println("  " + scan.getRoot().getClass().getSimpleName() + ": btn_back "
                    + scan.btnBack.getClass().getSimpleName() + " \"" + scan.btnBack.getContentDescription() + "\"");
        }
    }

    /** Runs the main looper and plays Android and the devices until the replies stop, 5 s at most. */
    private void settle() throws Exception {
        // Starting at -1 means the first round never counts as settled, even when no callback has
        // arrived at all.
        int seen = -1;
        // A round runs every 300 ms, and settling needs two rounds in a row with the same callback
        // count, so even a quiet line costs one sleep. A steady stream of callbacks is cut off
        // after five seconds.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            // Idling first runs what is queued on the main looper, so a prompt or a discovery
            // started by the last action is already visible to the steps below.
            shadowOf(Looper.getMainLooper()).idle();
            answerPermissionPrompt();
            discover();
            echo();
            if (seen == page.callbacks.size()) {
                return;
            }
            seen = page.callbacks.size();
        }
    }

    private void answerPermissionPrompt() {
        String[] asked = page.answerPermissionPrompt(allow);
        if (asked != null) {
            System.out.println("  permission prompt: " + (allow ? "allowed " : "denied ") + Arrays.toString(asked));
        }
    }

    /** The Bluetooth stack's broadcasts for a discovery the service started; then it ends. */
    private void discover() {
        // Acts only while the adapter reports a discovery. cancelDiscovery at the end makes later
        // rounds skip this until the next scan starts one.
        if (!adapter.isDiscovering()) {
            return;
        }
        // Sent in the stack's order: started, then one found broadcast per device in range, then
        // finished.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : inRange) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        adapter.cancelDiscovery();
    }

    /** Each connected device sends back the bytes it receives. */
    private void echo() {
        // The map's lock is held while iterating because RemoteSocket.connect adds links under the
        // same lock, from whatever thread does the connect.
        synchronized (RemoteSocket.links) {
            for (RemoteSocket link : RemoteSocket.links.values()) {
                if (echoing.add(link)) {
                    Thread device = new Thread(() -> {
                        // The sink holds what the service wrote to the socket, and bytes written
                        // to the feeder become what the service reads, so copying one into the
                        // other makes the device echo.
                        InputStream received = link.getOutputStreamSink();
                        OutputStream answer = link.getInputStreamFeeder();
                        try {
                            while (true) {
                                // When nothing is waiting, the array is empty and a zero-length
                                // read returns 0, so nothing is written and the loop polls again
                                // after 10 ms.
                                byte[] data = new byte[received.available()];
                                if (received.read(data, 0, data.length) > 0) {
                                    answer.write(data);
                                    answer.flush(); // wakes the service's reader at once
                                }
                                Thread.sleep(10);
                            }
                        } catch (Exception e) {
                            // The loop ends only through an exception, whose message is printed.
                            System.out.println("  device link closed: " + e.getMessage());
                        }
                    });
                    // The loops never end on their own, so daemon threads keep them from holding
                    // the JVM open after run returns.
                    device.setDaemon(true);
                    device.start();
                }
            }
        }
    }
}
