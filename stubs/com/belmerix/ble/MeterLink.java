package com.belmerix.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * Part of the BLE library replacement: the link a manager keeps with a StandInMeter. Steps run one
 * after another on the main thread, STEP_MS apart, as GATT round trips would; a step returning
 * false ends the run. The app's "com.belmerix.android.ble.disconnect" broadcast asks the manager
 * to drop the link.
 */
public class MeterLink {
    public interface Step {
        boolean run();
    }

    public static final long STEP_MS = 100;
    /** How long a connection waits for a meter that does not answer before GATT error 133. */
    public static final long CONNECT_TIMEOUT_MS = 10_000;
    /** How long a meter stays on after its sync before it drops the link. */
    public static final long POWER_OFF_MS = 2_000;

    public final BluetoothDevice device;
    public final StandInMeter meter;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Step> steps = new ArrayDeque<>();
    private final BroadcastReceiver disconnectRequest;

    public MeterLink(Context context, BluetoothDevice device, Runnable onDisconnectRequest) {
        this.context = context;
        this.device = device;
        meter = StandInMeter.find(device.getAddress());
        disconnectRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onDisconnectRequest.run();
            }
        };
        IntentFilter filter = new IntentFilter("com.belmerix.android.ble.disconnect");
        context.registerReceiver(disconnectRequest, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public MeterLink then(Step step) {
        steps.add(step);
        return this;
    }

    public void start() {
        handler.postDelayed(() -> {
            Step step = steps.poll();
            if (step != null && step.run()) {
                start();
            }
        }, STEP_MS);
    }

    public void after(long delayMs, Runnable action) {
        handler.postDelayed(action, delayMs);
    }

    /** True once the phone and the meter are bonded; the user's refusal leaves them unbonded. */
    public boolean bond() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED
                || device.createBond() && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public void close() {
        steps.clear();
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(disconnectRequest);
    }
}
