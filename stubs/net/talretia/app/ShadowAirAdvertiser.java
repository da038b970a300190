// Stand-in for the phone's Bluetooth LE advertiser under Robolectric (README).
package net.talretia.app;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Bluetooth LE advertiser, whose Robolectric shadow keeps nothing of
 * the four-argument startAdvertising: this one writes what goes on the air to {@link #air} and
 * reports the start on the main thread as the stack does, or fails with {@link #failure}.
 */
@Implements(BluetoothLeAdvertiser.class)
public class ShadowAirAdvertiser {
    /** "air: ..." lines, oldest first, until the start takes them. */
    static final List<String> air = new ArrayList<>();
    /** An AdvertiseCallback error code that the next starts fail with; 0 lets them start. */
    static int failure;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData,
            AdvertiseData scanResponse, AdvertiseCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        int error = failure;
        if (error != 0) {
            main.post(() -> callback.onStartFailure(error));
            return;
        }
        StringBuilder line = new StringBuilder("air: advertising " + advertiseData.getServiceUuids());
        SparseArray<byte[]> data = scanResponse.getManufacturerSpecificData();
        for (int i = 0; i < data.size(); i++) {
            line.append(String.format(" manufacturer 0x%04X:", data.keyAt(i)));
            for (byte b : data.valueAt(i)) line.append(String.format(" %02X", b));
        }
        air.add(line.toString());
        main.post(() -> callback.onStartSuccess(settings));
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        air.add("air: advertising stopped");
    }

    @Resetter
    public static void reset() {
        air.clear();
        failure = 0;
    }
}
