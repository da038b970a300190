/*
 * Drives the app through SkyRadioConsole and checks the text it prints, matching substrings with
 * has, lacks and count. Small helpers build command lines and the fragments expected on the page,
 * so each test reads as a user session. Most tests begin with started(), which opens the app,
 * subscribes to the state and ble events, starts radio 300 and grants the prompt. Some tests also
 * reach into Robolectric shadows between runs, such as the adapter, the package manager and
 * ShadowAirAdvertiser.failure, to change what the phone does.
 */
package net.talretia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.regex.Pattern;

/** Each job of the app and the rules it rests on, run through the start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class SkyRadioPluginTest {
    /**
     * Expected capability data: the tests see ON after a start succeeds or when the phone can
     * advertise, and OFF after stop or without advertising support.
     */
    private static final String ON = "{\"ble\":true,\"uwb\":false}";
    private static final String OFF = "{\"ble\":false,\"uwb\":false}";
    /**
     * Present in the page output only when a start call resolves successfully.
     */
    private static final String STARTED = "\"methodName\":\"start\",\"success\":true";
    /**
     * The service field that begins every advertisement hear() builds; the field argument is
     * appended after it as raw hex.
     */
    private static final String SERVICE = "1107115A0E6D7A2F1D9C8E4B6B5C01003A6E";

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own console,
     * output buffer and call ids.
     */
    private final SkyRadioConsole phone = new SkyRadioConsole();

    /**
     * For example, start(300) gives call start {"radio_id":300}.
     */
    private static String start(int id) {
        return "call start {\"radio_id\":" + id + "}";
    }

    // An advertisement of the service from ADDRESS, with manufacturer data or a device name.
    private static String hear(String address, int rssi, String field) {
        // Only the last address byte varies: hear("01", -60, id(7)) hears 00:00:00:00:00:01 at -60
        // with SERVICE then 07FFFFFF53430007.
        return "hear 00:00:00:00:00:" + address + " " + rssi + " " + SERVICE + field;
    }

    private static String id(int id) {
        // The id takes four hex digits: id(300) gives 07FFFFFF5343012C, the bytes 53 43 01 2C that
        // the advertiser line shows for radio 300.
        return String.format("07FFFFFF5343%04X", id);
    }

    private static String name(String name) {
        // The leading byte counts the name's characters plus one for the 09 byte, so
        // name("SC012D") gives 0709534330313244, one byte per character.
        StringBuilder hex = new StringBuilder(String.format("%02X09", name.length() + 1));
        for (char c : name.toCharArray()) hex.append(String.format("%02X", (int) c));
        return hex.toString();
    }

    /**
     * For example, ble(7, -60) gives {"radio_id":7,"rssi":-60}.
     */
    private static String ble(int id, int rssi) {
        return "{\"radio_id\":" + id + ",\"rssi\":" + rssi + "}";
    }

    /**
     * The two closing braces make the match fail if any field follows the error text.
     */
    private static String error(String text) {
        return "\"error\":\"" + text + "\"}}";
    }

    private static String rejected(String text) {
        return "\"success\":false,\"error\":{\"message\":\"" + text + "\"}";
    }

    /**
     * The listeners go first so that state and ble events reach the output; grant answers the
     * prompt the start raises.
     */
    private String started() {
        return phone.open().run("listen state", "listen ble", start(300), "grant");
    }

    private int adapterListeners() {
        // One receiver for Bluetooth state changes is expected while the app is open and none
        // after close.
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().filter(r -> r.getIntentFilter()
                        .hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)).count();
    }

    private static int count(String out, String part) {
        // The -1 limit keeps trailing empty parts, so a match at the very end still counts: "a,b,"
        // split on "," gives three parts, which is two matches.
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    private ScanCallback lastScan() {
        // Scans are listed oldest first, so the last one is the newest; this throws if no scan
        // runs.
        return phone.scans().get(phone.scans().size() - 1).scanCallback();
    }

    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(part + " missing from\n" + out, out.contains(part));
    }

    private static void lacks(String out, String... parts) {
        for (String part : parts) assertFalse(part + " in\n" + out, out.contains(part));
    }

    @Test
    public void opensWithSkyRadioAndStopsOnClose() {
        started();
        assertNotNull(phone.app.get().getBridge().getPlugin("SkyRadio"));
        // Closing both stops advertising and unregisters the state receiver.
        assertEquals(1, adapterListeners());
        has(phone.run("close"), "air: advertising stopped");
        assertEquals(0, adapterListeners());
    }

    @Test
    public void capabilitiesTellWhetherThePhoneCanAdvertise() {
        phone.open();
        has(phone.run("call capabilities"), "\"data\":" + ON);
        shadowOf(phone.adapter).setIsMultipleAdvertisementSupported(false);
        has(phone.run("call capabilities"), "\"data\":" + OFF);
        phone.run("bluetooth off");
        has(phone.run("call capabilities"), "\"data\":" + OFF);
        // Even with Bluetooth off and no multiple advertisement, declaring the LE feature makes
        // capabilities report ble true again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        has(phone.run("call capabilities"), "\"data\":" + ON);
    }

    @Test
    public void startAdvertisesTheIdAndScans() {
        String out = started();
        has(out, "prompt: android.permission.BLUETOOTH_ADVERTISE",
                "air: advertising [6e3a0001-5c6b-4b8e-9c1d-2f7a6d0e5a11] manufacturer 0xFFFF: 53 43 01 2C",
                STARTED, "\"data\":" + ON);
        // Exactly one scan runs after a start.
        assertEquals(1, phone.scans().size());
    }

    @Test
    public void startChecksTheIdAndTheAdapter() {
        has(phone.open().run(start(1), "grant"), STARTED);
        // A missing id, 0 and 65536 are rejected; 1 and 65535 are the accepted bounds, and 65535
        // goes on air as FF FF.
        for (String call : new String[] {"call start {}", start(0), start(65536)}) {
            has(phone.run(call), rejected("radio_id must be an integer from 1 to 65535"));
        }
        has(phone.run(start(65535)), STARTED, "53 43 FF FF");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A second console is opened after Bluetooth support is switched off, and its start is
        // rejected.
        has(new SkyRadioConsole().open().run(start(1)), rejected("bluetooth unsupported"));
    }

    @Test
    public void callsDuringThePromptShareItsDenial() {
        String out = phone.open().run("listen state", start(1), start(2), "deny");
        // Two starts during one prompt raise one prompt, and the denial rejects both.
        assertEquals(1, count(out, "prompt: "));
        assertEquals(2, count(out, rejected("permission denied")));
        has(out, error("permission denied"));
        // After the denial, switching Bluetooth off and on puts nothing on the air.
        lacks(phone.run("bluetooth off", "bluetooth on"), "air:");
    }

    @Test
    public void anUnansweredPromptIsAskedAgainThenDenied() {
        assertEquals(1, count(phone.open().run(start(1), "dismiss", "wait 1499"), "prompt: "));
        // A dismissed prompt comes back 1500 ms later, not after 1499; with these three, the
        // fourth dismissal in all rejects the call.
        String out = phone.run("wait 1", "dismiss", "wait 1500", "dismiss", "wait 1500", "dismiss");
        assertEquals(3, count(out, "prompt: "));
        has(out, rejected("permission denied"));
        // Out of the foreground, the prompt waits until the app is back.
        phone.run(start(2), "dismiss");
        phone.app.pause();
        // While the app is paused, 5000 ms bring no prompt; after resume, one arrives within 300
        // ms.
        lacks(phone.run("wait 5000"), "prompt: ");
        phone.app.resume();
        has(phone.run("wait 300", "grant"), STARTED);
    }

    @Test
    public void stopDuringThePromptResolvesTheWaitingCalls() {
        String out = phone.open().run(start(1), start(2), "call stop");
        // Both waiting starts and the stop itself succeed.
        assertEquals(3, count(out, "\"success\":true"));
        lacks(phone.run("grant", "wait 2000"), "air:");
    }

    @Test
    public void hearsOtherRadios() {
        started();
        has(phone.run(hear("01", -60, id(7))), ble(7, -60));
    }

    @Test
    public void readsTheIdFromDataThenNameThenAddress() {
        started();
        // The name SC012D reads as 0x012D, which is 301; a lowercase digit, 0000 or id 0 yield
        // nothing.
        has(phone.run(hear("02", -60, name("SC012D"))), ble(301, -60));
        lacks(phone.run(hear("03", -60, name("SC012e")), hear("04", -60, name("SC0000")),
                hear("05", -60, id(0))), "radio_id");
        // Manufacturer data wins over the name, so the result is 9, not 301; 200 ms later the same
        // address without an id field is still reported as 9.
        has(phone.run(hear("06", -60, id(9) + name("SC012D"))), ble(9, -60));
        has(phone.run("wait 200", hear("06", -70, "")), ble(9, -70));
        lacks(phone.run(hear("07", -60, "")), "radio_id");
    }

    @Test
    public void dropsOwnIdOutOfRangeAndRepeats() {
        started();
        // Radio 300 is this phone's own id, and an rssi of 0 or -127 is dropped, while -1 and -126
        // pass.
        lacks(phone.run(hear("01", -60, id(300)), hear("02", 0, id(2)), hear("03", -127, id(3))),
                "radio_id");
        has(phone.run(hear("02", -1, id(2)), hear("03", -126, id(3))), ble(2, -1), ble(3, -126));
        // A repeat from radio 2 within 199 ms of its last report is dropped; at 200 ms it is
        // reported, since the dropped repeat did not restart the window.
        lacks(phone.run("wait 199", hear("02", -50, id(2))), "radio_id");
        has(phone.run("wait 1", hear("02", -51, id(2))), ble(2, -51));
        // A new own id clears the history.
        has(phone.run(start(301), hear("02", -52, id(2))), ble(2, -52));
    }

    @Test
    public void stopEndsTheRadioAndItsHistory() {
        started();
        phone.run(hear("01", -60, id(7)));
        String out = phone.run("call stop");
        has(out, "air: advertising stopped", "\"data\":" + OFF,
                "\"methodName\":\"stop\",\"success\":true");
        assertEquals(0, phone.scans().size());
        // After stop and a new start, radio 7 is reported at once, so no history remains.
        has(phone.run(start(300), hear("01", -61, id(7))), ble(7, -61));
    }

    @Test
    public void bluetoothOffDropsTheRadioAndOnRestartsIt() {
        started();
        has(phone.run("bluetooth off"), "air: advertising stopped", error("bluetooth off"));
        assertEquals(0, phone.scans().size());
        has(phone.run("bluetooth on"), "air: advertising [", "\"data\":" + ON);
        assertEquals(1, phone.scans().size());
    }

    @Test
    public void problemsAreReportedOnceAndBluetoothOffFirst() {
        // failure is static and affects every later start until it is set back to 0.
        ShadowAirAdvertiser.failure = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
        has(started(), error("bluetooth advertising failed: too many advertisers"));
        ShadowAirAdvertiser.failure = 0;
        lastScan().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // After the reported advertising failure, a scan failure adds nothing; Bluetooth off is
        // still reported, a second off is not, and a scan failure after on is.
        lacks(phone.run(), "error");
        has(phone.run("bluetooth off"), error("bluetooth off"));
        lacks(phone.run("bluetooth off"), "error");
        has(phone.run("bluetooth on"), "\"data\":" + ON);
        lastScan().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        has(phone.run(), error("bluetooth scan failed: internal error"));
    }

    @Test
    public void theSixthScanStartIn30sWaits() {
        started();
        // started() made the first scan start; four restarts make five.
        for (int i = 0; i < 4; i++) phone.run("bluetooth off", "bluetooth on");
        String out = phone.run("wait 20000", "bluetooth off", "bluetooth on");
        // The sixth start comes 20000 ms after them; the page is told 11 s, and ON arrives after
        // 10250 ms, not 10249.
        has(out, error("bluetooth scan waits 11 s: Android allows 5 scan starts per 30 s"));
        lacks(phone.run("wait 10249"), "\"data\":" + ON);
        has(phone.run("wait 1"), "\"data\":" + ON);
    }

    @Test
    public void uwbIsUnsupported() {
        phone.open();
        // Each of the three uwb methods is rejected.
        for (String method : new String[] {"uwbPrepare", "uwbRun", "uwbRemovePeer"}) {
            has(phone.run("call " + method), rejected("uwb unsupported"));
        }
    }
}
