package net.talretia.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The start. Robolectric is the phone: this opens MainActivity on it, with Bluetooth on, and
 * plays the page's, the user's and the air's part from the commands in the file that
 * -Dconsole names, printing what the page, the permission prompt and the air get (README).
 */
@RunWith(RobolectricTestRunner.class)
public class SkyRadioConsole {
    ActivityController<MainActivity> app;
    BluetoothAdapter adapter;
    private WebView webView;
    private PermissionsRequest prompt;
    private PermissionsRequest answered;
    private int callbackId;
    private StringBuilder out = new StringBuilder();

    @Test
    public void console() throws IOException {
        open();
        System.out.print(run(Files.readAllLines(Paths.get(System.getProperty("console")))
                .toArray(new String[0])));
    }

    /** Opens the app on a phone whose Bluetooth is on and can advertise. */
    SkyRadioConsole open() {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null) {
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        }
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        webView = app.get().getBridge().getWebView();
        settle();
        return this;
    }

    /** Runs the commands and returns what they print: each as "> LINE", then what followed. */
    String run(String... lines) {
        settle();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            out.append("> ").append(line).append('\n');
            command(line.trim().split("\\s+", 2));
            settle();
        }
        String printed = out.toString();
        out = new StringBuilder();
        return printed;
    }

    private void command(String[] words) {
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "call": {
                String[] call = rest.split("\\s+", 2);
                post(call[0], call.length > 1 ? call[1] : "{}");
                break;
            }
            case "listen":
                post("addListener", "{\"eventName\":\"" + rest + "\"}");
                break;
            case "grant":
            case "deny":
            case "dismiss":
                answer(words[0]);
                break;
            case "bluetooth":
                bluetooth(rest.equals("on"));
                break;
            case "hear":
                hear(rest.split("\\s+"));
                break;
            case "wait":
                pass(Long.parseLong(rest));
                break;
            case "close":
                app.pause().stop().destroy();
                break;
            default:
                print("unknown command: " + words[0]);
        }
    }

    // The page's script posts each plugin call to the bridge's androidBridge interface.
    private void post(String method, String options) {
        MessageHandler bridge =
                (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId
                + "\",\"pluginId\":\"SkyRadio\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
    }

    // The user allows, refuses or closes the open permission prompt.
    private void answer(String how) {
        if (prompt == null) {
            print("no prompt is open");
            return;
        }
        String[] permissions = how.equals("dismiss") ? new String[0] : prompt.requestedPermissions;
        int[] results = new int[permissions.length];
        if (how.equals("grant")) {
            shadowOf(app.get().getApplication()).grantPermissions(permissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        answered = prompt;
        prompt = null;
        // As the system answers: this also lets the activity ask again.
        ReflectionHelpers.callInstanceMethod(app.get(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, answered.requestCode),
                ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
    }

    private void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        app.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
                BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    // The air brings an advertisement: ADDRESS RSSI HEX. Like the stack, the scan gets it only
    // when it matches the scan's filters.
    private void hear(String[] words) {
        byte[] bytes = new byte[words[2].length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(words[2].substring(2 * i, 2 * i + 2), 16);
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice(words[0]),
                ScanRecord.parseFromBytes(bytes), Integer.parseInt(words[1]),
                SystemClock.elapsedRealtimeNanos());
        List<ScanParams> scans = scans();
        if (scans.isEmpty()) print("air: no scan runs to hear it");
        for (ScanParams scan : scans) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The scans that run on the phone, oldest first. */
    List<ScanParams> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
    }

    // The phone's clock moves on by ms, running what falls due on the way.
    private void pass(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long due;
        while ((due = main.getNextScheduledTaskTime().toMillis()) > 0 && due <= end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(due - SystemClock.uptimeMillis()));
            settle();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        settle();
    }

    // Runs what is due, one main-thread task at a time, since the WebView keeps only the last
    // script that it was given; the bridge's plugin thread is let finish first each time.
    private void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            if (!main.isIdle()) main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && !script.isEmpty()) {
                print("page: " + script.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
                webView.evaluateJavascript("", null);
            }
            for (String air : ShadowAirAdvertiser.air) print(air);
            ShadowAirAdvertiser.air.clear();
            PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
            if (asked != null && asked != prompt && asked != answered) {
                prompt = asked;
                print("prompt: " + String.join(", ", asked.requestedPermissions));
            }
        } while (!main.isIdle());
    }

    private void print(String line) {
        out.append(line).append('\n');
    }
}
