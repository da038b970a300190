/*
 * Advertises this device's radio id over Bluetooth LE, scans for other radios doing the same, and
 * sends "state" and "ble" events to the JavaScript side. start checks the id, then either begins
 * at once or opens a permission request that later start calls join. The request is settled by
 * onPermissionResult, retried while the answer is undecided, and ends in settlePermission, which
 * either begins or reports the denial. begin, the adapter-state receiver and the advertise and
 * scan callbacks all lead into applyAdvertising, applyScanning and reportBle, which compare
 * radioId with what is currently running. Plugin state is changed on the main looper through
 * onMain, so Bluetooth callbacks are serialized with the plugin methods.
 */
package net.talretia.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseLongArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Advertises this radio's id over BLE and reports the other radios it hears.
 */
@CapacitorPlugin(
        name = "SkyRadio",
        permissions = {
                // Bluetooth permissions, used from API 31 on.
                @Permission(
                        alias = SkyRadioPlugin.BLUETOOTH,
                        strings = {
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_ADVERTISE,
                                Manifest.permission.BLUETOOTH_CONNECT,
                        }
                ),
                // Below API 31 scanning needs the location permission.
                @Permission(
                        alias = SkyRadioPlugin.LOCATION,
                        strings = Manifest.permission.ACCESS_FINE_LOCATION
                ),
        }
)
public class SkyRadioPlugin extends Plugin {

    /** Minimum gap between deliveries for one radio; stop() and a changed id clear the history. */
    private static final long BLE_MIN_GAP_MS = 200;
    // Used twice: it is the only service UUID in the advertisement, and the scan filter matches on
    // it, so only devices advertising this UUID reach onResult.
    private static final ParcelUuid SERVICE_UUID =
            ParcelUuid.fromString("6E3A0001-5C6B-4B8E-9C1D-2F7A6D0E5A11");

    // Manufacturer id under which the radio id is advertised.
    private static final int MANUFACTURER_ID = 0xFFFF;

    // Upper bound for ids accepted by start, so an id always fits the two bytes written into the
    // manufacturer data.
    private static final int MAX_RADIO_ID = 65535;

    /**
     * Scan starts allowed within SCAN_WINDOW_MS before further starts are delayed.
     */
    private static final int SCAN_STARTS_ALLOWED = 5;
    // Length of the sliding window over scanStarts; together with SCAN_STARTS_ALLOWED it allows at
    // most 5 scan starts within any 30 s.
    private static final long SCAN_WINDOW_MS = 30_000;

    // Device names of the form SC plus four hex digits carry a radio id.
    private static final Pattern IOS_NAME = Pattern.compile("^SC[0-9A-F]{4}$");

    // Cap on remembered address-to-id mappings; the map is cleared when full.
    private static final int MAX_REMEMBERED = 512;

    // Aliases are shared by the annotation above and permissionAlias, so the values must match
    // exactly.
    static final String BLUETOOTH = "bluetooth";
    static final String LOCATION = "location";

    // All delayed work, such as permission retries and postponed scans, is posted here, and onMain
    // uses it to move work onto the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());

    // Delays and budget for re-requesting the permission.
    private static final long PERMISSION_RESUME_MS = 300;
    private static final long PERMISSION_RETRY_MS = 1500;
    private static final int PERMISSION_RETRIES = 3;

    // Calls that arrived while a permission request was open; settled together with it.
    private final List<PluginCall> permissionWaiters = new ArrayList<>();
    // Kept as a single instance so that removeCallbacks can cancel a pending retry before another
    // is posted.
    private final Runnable permissionRetry = this::retryPermission;
    // Times of recent scan starts, for the start limit.
    private final ArrayDeque<Long> scanStarts = new ArrayDeque<>();
    // Single instance for the same reason: applyScanning and stopScanning cancel any postponed
    // scan start before doing anything else.
    private final Runnable delayedScan = this::applyScanning;
    // Per-radio last delivery time.
    private final SparseLongArray bleLastSent = new SparseLongArray();
    // Remembers the id seen for each device address, so results whose record carries no id can
    // still be attributed to a radio.
    private final Map<String, Integer> idByAddress = new HashMap<>();

    // Own id while running; null after stop or destroy and before the first begin, and most paths
    // return early when it is null.
    private Integer radioId;
    // Id a start call is waiting to begin once permission is settled; null means nothing should
    // start, which stop uses to cancel.
    private Integer wantedId;
    private PluginCall permissionCall;
    // Set when a retry came due while the activity was not resumed; handleOnResume consumes it.
    private boolean permissionRetryOnResume;
    private int permissionRetries;
    private boolean advertising;
    // Id carried by the current advertisement, checked so the same id is not advertised twice.
    private Integer advertisedId;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;
    // Latest advertise and scan failure reasons.
    private String advertiseProblem;
    private String scanProblem;
    // Summary last passed to emitState, either "on" or a problem text; reportBle compares against
    // it to suppress repeated events.
    private String lastReport;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private boolean receiverRegistered;

    private final BroadcastReceiver adapterState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the fallback if the extra is missing, so neither branch runs in that case.
            int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
            );
            if (state == BluetoothAdapter.STATE_ON) {
                // Bluetooth coming on restarts nothing unless a start has succeeded and stop has
                // not run since.
                if (radioId == null) return;
                applyAdvertising();
                applyScanning();
                reportBle();
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF
                    || state == BluetoothAdapter.STATE_OFF) {
                // When the adapter turns off, advertising and scanning are stopped and their
                // handles are dropped, so the next STATE_ON starts both again from scratch.
                stopAdvertising();
                stopScanning();
                reportBle();
            }
        }
    };

    @Override
    public void load() {
        // Registered once per plugin instance; receiverRegistered lets handleOnDestroy undo it
        // exactly once.
        ContextCompat.registerReceiver(
                getContext(),
                adapterState,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        receiverRegistered = true;
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing radioId and wantedId first means any callbacks still queued see a stopped
        // plugin and do nothing.
        onMain(() -> {
            radioId = null;
            wantedId = null;
            main.removeCallbacks(permissionRetry);
            permissionRetryOnResume = false;
            stopAdvertising();
            stopScanning();
            if (receiverRegistered) {
                receiverRegistered = false;
                try {
                    getContext().unregisterReceiver(adapterState);
                } catch (IllegalArgumentException ignored) {
                    // Not registered; nothing to undo.
                }
            }
        });
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ble", bleCapable());
        ret.put("uwb", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        Integer id = call.getInt("radio_id");
        // Rejects a missing id, 0, negatives and anything above 65535; 0 also serves as
        // parseRadioId's value for no id.
        if (id == null || id < 1 || id > MAX_RADIO_ID) {
            call.reject("radio_id must be an integer from 1 to " + MAX_RADIO_ID);
            return;
        }
        // Checked before switching threads so that devices without Bluetooth fail fast and no
        // permission is requested.
        if (adapter() == null) {
            call.reject("bluetooth unsupported");
            return;
        }
        onMain(() -> {
            // Only one permission request is open at a time; a newer start overwrites wantedId, so
            // the last requested id wins when the request settles.
            if (permissionCall != null) {
                // A permission request is already open; this call waits for it.
                wantedId = id;
                permissionWaiters.add(call);
                return;
            }
            String alias = permissionAlias();
            if (getPermissionState(alias) == PermissionState.GRANTED) {
                // Resolved as soon as begin returns; whether advertising and scanning actually
                // came up is reported later through "state" events.
                begin(id);
                call.resolve();
            } else {
                wantedId = id;
                permissionCall = call;
                permissionRetries = 0;
                // Capacitor calls the method named here with the same call when the user answers.
                requestPermissionForAlias(alias, call, "onPermissionResult");
            }
        });
    }

    @PermissionCallback
    private void onPermissionResult(PluginCall call) {
        onMain(() -> {
            // Already settled: only release the call.
            if (permissionCall == null) {
                // The request was already settled, for example by stop, so the call is only
                // released and gets no second reply.
                if (call != null) getBridge().releaseCall(call);
                return;
            }
            PermissionState state = getPermissionState(permissionAlias());
            if (state == PermissionState.GRANTED) {
                settlePermission(true);
                return;
            }
            // Still undecided while a start waits: retry a few times.
            if (state == PermissionState.PROMPT && wantedId != null
                    && permissionRetries < PERMISSION_RETRIES) {
                permissionRetries++;
                main.postDelayed(permissionRetry, PERMISSION_RETRY_MS);
                return;
            }
            // Denied, or retries used up, or a stop cleared wantedId; settlePermission tells those
            // cases apart through wantedId.
            settlePermission(false);
        });
    }

    // Re-requests the permission after an undecided result.
    private void retryPermission() {
        if (permissionCall == null) return;
        if (wantedId == null) {	// stopped while waiting: abandon quietly.
            settlePermission(false);
            return;
        }
        // Granted in the meantime: no further request needed.
        if (getPermissionState(permissionAlias()) == PermissionState.GRANTED) {
            settlePermission(true);
            return;
        }
        AppCompatActivity activity = getActivity();
        // A permission dialog is only requested while the activity is resumed; otherwise the retry
        // is deferred until the activity resumes.
        if (activity != null
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            requestPermissionForAlias(permissionAlias(), permissionCall, "onPermissionResult");
        } else {
            // Not in the foreground: retry when the activity resumes.
            permissionRetryOnResume = true;
        }
    }

    // Runs a pending permission retry shortly after the activity resumes.
    @Override
    protected void handleOnResume() {
        onMain(() -> {
            if (!permissionRetryOnResume) return;
            permissionRetryOnResume = false;
            // Cancels any retry already queued so that a resume never causes two requests.
            main.removeCallbacks(permissionRetry);
            // The short delay gives the resumed activity time to settle before the dialog is
            // requested again.
            main.postDelayed(permissionRetry, PERMISSION_RESUME_MS);
        });
    }

    // Settles the open permission request and every call waiting on it.
    private void settlePermission(boolean granted) {
        main.removeCallbacks(permissionRetry);
        permissionRetryOnResume = false;
        // The open call and all waiters are gathered before the fields are cleared, so they all
        // receive the same outcome.
        List<PluginCall> calls = new ArrayList<>();
        if (permissionCall != null) {
            calls.add(permissionCall);
            getBridge().releaseCall(permissionCall);
        }
        calls.addAll(permissionWaiters);
        permissionCall = null;
        permissionWaiters.clear();
        permissionRetries = 0;
        // Example: stop runs while a request is open; wantedId is already null, so every gathered
        // call is resolved instead of rejected.
        Integer id = wantedId;
        wantedId = null;
        if (id == null) {	// stopped meanwhile: nothing to start.
            for (PluginCall waiting : calls) {
                waiting.resolve();
            }
        } else if (!granted) {
            // Denial is also pushed as a "state" event, so listeners learn of it along with the
            // rejected calls.
            emitState(false, "permission denied");
            for (PluginCall waiting : calls) {
                waiting.reject("permission denied");
            }
        } else {
            begin(id);
            for (PluginCall waiting : calls) {
                waiting.resolve();
            }
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        onMain(() -> {
            radioId = null;
            wantedId = null;
            if (permissionCall != null) {
                // Settles with wantedId already null, so any pending start calls resolve quietly.
                settlePermission(false);
            }
            stopAdvertising();
            stopScanning();
            // Clearing the throttle history, the address map and lastReport means a later start
            // begins fresh and emits its state again.
            bleLastSent.clear();
            idByAddress.clear();
            advertiseProblem = null;
            scanProblem = null;
            lastReport = null;
            // Always emits an off state with no error, even if nothing was running.
            emitState(false, null);
            call.resolve();
        });
    }

    // Ultra-wideband is not supported here; these calls are rejected.

    @PluginMethod
    public void uwbPrepare(PluginCall call) {
        call.reject("uwb unsupported");
    }

    @PluginMethod
    public void uwbRun(PluginCall call) {
        call.reject("uwb unsupported");
    }

    @PluginMethod
    public void uwbRemovePeer(PluginCall call) {
        call.reject("uwb unsupported");
    }

    private void onMain(Runnable action) {
        // Runs inline on the main thread and otherwise posts, so the plugin's shared fields are
        // only changed on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager)
                getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private static String permissionAlias() {
        // API 31 (S) and later use the Bluetooth permission group; older releases need fine
        // location to scan.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? BLUETOOTH : LOCATION;
    }

    private boolean bleCapable() {
        BluetoothAdapter adapter = adapter();
        // No adapter means no BLE; otherwise the answer depends on whether the adapter is
        // currently on, so it can change after Bluetooth is enabled.
        if (adapter == null) return false;
        // Multiple-advertisement support is only read while the adapter is on.
        return adapter.isEnabled()
                ? adapter.isMultipleAdvertisementSupported()
                : getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean adapterOn() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    private void begin(int id) {
        // Starting again with the same id keeps the throttle history.
        boolean changed = radioId == null || radioId != id;
        radioId = id;
        if (changed) {
            // The previous id's deliveries must not throttle the new one.
            bleLastSent.clear();
            lastReport = null;	// report the new state again.
        }
        // Advertising, scanning and reporting are applied in order so reportBle sees the outcome
        // of both starts.
        applyAdvertising();
        applyScanning();
        reportBle();
    }

    private void emitState(boolean ble, String error) {
        JSObject state = new JSObject();
        state.put("ble", ble);
        state.put("uwb", false);
        // The error key is left out entirely when there is no error, as stop's event shows.
        if (error != null) state.put("error", error);
        notifyListeners("state", state);
    }

    private String bleProblem() {
        // Bluetooth being off takes precedence; after that, an advertise problem is reported
        // before a scan problem.
        if (!adapterOn()) return "bluetooth off";
        return advertiseProblem != null ? advertiseProblem : scanProblem;
    }

    // Emits the BLE state only when its summary changes.
    private void reportBle() {
        // Nothing is reported after stop, so late callbacks cannot emit state for a stopped radio.
        if (radioId == null) return;
        String problem = bleProblem();
        // On requires no problem, a confirmed advertise start (advertising set in onStartSuccess)
        // and an active scan callback.
        boolean on = problem == null && advertising && scanCallback != null;
        // Not on yet with no problem means advertising is still waiting for onStartSuccess, so no
        // event is sent.
        if (!on && problem == null) return;	// still starting.
        String summary = on ? "on" : problem;
        if (summary.equals(lastReport)) return;
        lastReport = summary;
        emitState(on, problem);
    }

    private void applyAdvertising() {
        Integer id = radioId;
        if (id == null) {
            stopAdvertising();
            return;
        }
        // Already advertising this id.
        if (advertiseCallback != null && id.equals(advertisedId)) return;
        // Any advertisement for a different id is stopped before the new one starts.
        stopAdvertising();
        BluetoothAdapter adapter = adapter();
        // Bluetooth off is no problem to record here; bleProblem already reports it from the
        // adapter state.
        if (adapter == null || !adapter.isEnabled()) return;
        BluetoothLeAdvertiser target = adapter.getBluetoothLeAdvertiser();
        if (target == null) {
            advertiseProblem = "bluetooth advertising unsupported";
            return;
        }
        // The advertisement carries the service UUID; the scan response carries
        // the radio id in manufacturer data.
        int advertisedId = id;
        // Non-connectable with no timeout, so the advertisement runs until stopAdvertising is
        // called.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData broadcast = new AdvertiseData.Builder()
                .addServiceUuid(SERVICE_UUID)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
        AdvertiseData response = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, new byte[] {
                        'S', 'C', (byte) (advertisedId >> 8), (byte) advertisedId
                })
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
        AdvertiseCallback callback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings s) {
                onMain(() -> {
                    // Callbacks from an advertisement that has since been replaced or stopped are
                    // ignored through this identity check.
                    if (advertiseCallback != this) return;
                    advertising = true;
                    advertiseProblem = null;
                    reportBle();
                });
            }

            @Override
            public void onStartFailure(int errorCode) {
                onMain(() -> {
                    if (advertiseCallback != this) return;
                    // Clearing the callback lets a later applyAdvertising try again, for example
                    // when the adapter turns on again.
                    advertiseCallback = null;
                    // Qualified because the local advertisedId shadows the field.
                    SkyRadioPlugin.this.advertisedId = null;
                    advertising = false;
                    advertiseProblem = "bluetooth advertising failed: "
                            + describeAdvertiseError(errorCode);
                    reportBle();
                });
            }
        };
        advertiser = target;
        advertiseCallback = callback;
        this.advertisedId = advertisedId;
        // Reset to false until onStartSuccess confirms the start, which keeps reportBle in its
        // still-starting case.
        advertising = false;
        try {
            target.startAdvertising(settings, broadcast, response, callback);
        } catch (RuntimeException e) {
            // The problem is only recorded here; begin and the adapter receiver call reportBle
            // afterwards.
            advertiseCallback = null;
            this.advertisedId = null;
            advertiseProblem = "bluetooth advertising failed: " + e.getMessage();
        }
    }

    private void stopAdvertising() {
        AdvertiseCallback callback = advertiseCallback;
        BluetoothLeAdvertiser target = advertiser;
        // Fields are cleared before the stop call, so state is reset even if stopping throws.
        advertiseCallback = null;
        advertisedId = null;
        advertising = false;
        advertiser = null;
        if (callback == null || target == null) return;
        try {
            target.stopAdvertising(callback);
        } catch (RuntimeException ignored) {
            // Nothing left to stop.
        }
    }

    private static String describeAdvertiseError(int errorCode) {
        switch (errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                return "data too large";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                return "too many advertisers";
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                return "already started";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                return "internal error";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                return "unsupported";
            default:
                // Unlisted codes keep their number in the text.
                return "error " + errorCode;
        }
    }

    // Starts scanning for other radios, delaying starts beyond the per-window limit.
    private void applyScanning() {
        main.removeCallbacks(delayedScan);
        if (radioId == null) {
            stopScanning();
            return;
        }
        // An active scan is left running; only stop, a failure or the adapter turning off clears
        // scanCallback.
        if (scanCallback != null) return;	// already scanning.
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) return;
        BluetoothLeScanner target = adapter.getBluetoothLeScanner();
        if (target == null) return;
        long now = SystemClock.elapsedRealtime();
        // Example: starts at 0, 5, 10, 15 and 20 s and now is 25 s; none are older than 30 s, so
        // all 5 stay and the limit applies.
        while (!scanStarts.isEmpty() && now - scanStarts.peekFirst() >= SCAN_WINDOW_MS) {
            scanStarts.pollFirst();		// older than the window.
        }
        if (scanStarts.size() >= SCAN_STARTS_ALLOWED) {
            // Continuing that example, waitMs = 0 + 30000 - 25000 = 5000, the retry is posted
            // after 5250 ms, and the message rounds (5000 + 1249) / 1000 up to 6 s.
            long waitMs = scanStarts.peekFirst() + SCAN_WINDOW_MS - now;
            // Retry a little after the oldest start leaves the window.
            main.postDelayed(delayedScan, 250 + waitMs);
            scanProblem = "bluetooth scan waits " + (waitMs + 1249) / 1000
                    + " s: Android allows " + SCAN_STARTS_ALLOWED
                    + " scan starts per 30 s";
            reportBle();
            return;
        }
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0)
                .build();
        // Each callback passes itself to onResult, so results from a replaced scan can be
        // recognized and dropped.
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult result) {
                onMain(() -> onResult(this, result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                onMain(() -> {
                    for (ScanResult result : results) onResult(this, result);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                onMain(() -> {
                    if (scanCallback != this) return;
                    // Clearing the scan handles lets a later applyScanning start a new scan.
                    scanCallback = null;
                    scanner = null;
                    scanProblem = "bluetooth scan failed: "
                            + describeScanError(errorCode);
                    reportBle();
                });
            }
        };
        // Recorded before startScan, so a start that throws still counts toward the limit.
        scanStarts.addLast(now);
        try {
            target.startScan(filters, settings, callback);
        } catch (RuntimeException e) {
            // The scanner and callback stay null here, so a later applyScanning tries again.
            scanProblem = "bluetooth scan failed: " + e.getMessage();
            reportBle();
            return;
        }
        scanner = target;
        scanCallback = callback;
        scanProblem = null;
        reportBle();
    }

    private void stopScanning() {
        // A postponed start is cancelled too, so stopping cannot be undone by a pending
        // delayedScan.
        main.removeCallbacks(delayedScan);
        ScanCallback callback = scanCallback;
        BluetoothLeScanner target = scanner;
        scanCallback = null;
        scanner = null;
        if (callback == null || target == null) return;
        try {
            target.stopScan(callback);
        } catch (RuntimeException ignored) {
            // Nothing left to stop.
        }
    }

    private static String describeScanError(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                return "scanning too frequently";
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "already started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "app registration failed";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "internal error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "unsupported";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return "out of hardware resources";
            default:
                return "error " + errorCode;
        }
    }

    // Delivers another radio's sighting to JS, throttled per radio; own id and
    // out-of-range readings are skipped.
    private void onResult(ScanCallback owner, ScanResult result) {
        Integer self = radioId;
        // Drops results from a replaced scan, results arriving after stop, and null results.
        if (owner != scanCallback || self == null || result == null) return;
        BluetoothDevice device = result.getDevice();
        String address = device == null ? null : device.getAddress();
        int id = parseRadioId(result.getScanRecord());
        if (id > 0 && address != null) {
            // Updating an address already in the map never clears it; only a new address arriving
            // once 512 are stored empties it.
            if (idByAddress.size() >= MAX_REMEMBERED && !idByAddress.containsKey(address)) {
                idByAddress.clear(); // full: start over.
            }
            idByAddress.put(address, id);
        }
        // No id in this record: use the one learned for the address.
        Integer known = id > 0 ? Integer.valueOf(id)
                : (address == null ? null : idByAddress.get(address));
        int rssi = result.getRssi();
        // Skips unknown radios and this device's own id, and accepts an RSSI only from -126 to -1
        // dBm.
        if (known == null || known.equals(self) || rssi >= 0 || rssi <= -127)
            return;
        long now = SystemClock.elapsedRealtime();
        // -1 marks a radio never delivered. Example: last sent at 1000 ms; a result at 1150 ms is
        // dropped (150 < 200), one at 1200 ms is delivered.
        long lastSent = bleLastSent.get(known, -1);
        if (lastSent >= 0 && now - lastSent < BLE_MIN_GAP_MS) return;
        bleLastSent.put(known, now);
        JSObject hit = new JSObject();
        hit.put("radio_id", known);
        hit.put("rssi", rssi);
        notifyListeners("ble", hit);
    }

    // Reads the radio id from the manufacturer data, else from an SC-prefixed
    // device name; returns 0 when neither carries one.
    static int parseRadioId(ScanRecord record) {
        if (record == null) return 0;
        byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
        // Only a 4-byte payload beginning with the two marker bytes is read; any other length or
        // prefix falls through to the name check.
        if (data != null && data.length == 4 && data[0] == 'S' && data[1] == 'C') {
            int id = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
            // An id of 0 is not valid and falls through to the name check.
            if (id >= 1) return id;
        }
        String name = record.getDeviceName();
        // The pattern only accepts four uppercase hex digits, so the parsed value is at most
        // 65535; for example "SC012C" gives 300.
        if (name != null && IOS_NAME.matcher(name).matches()) {
            int id = Integer.parseInt(name.substring(2), 16);
            if (id >= 1) return id;
        }
        return 0;
    }
}
