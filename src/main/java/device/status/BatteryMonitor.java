/*
 * Tracks the battery charge level by registering a receiver for the sticky battery-changed
 * broadcast and storing the level and status extras each time it arrives. start registers the
 * receiver once, getLevel reads the last stored value, and stop unregisters it.
 */
package device.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.logging.LogWrapper;

public class BatteryMonitor {
    private BroadcastReceiver receiver;
    private LogWrapper logger;
    private Context context;
    /**
     * Stays 0 until the first broadcast arrives, and becomes 0 again if a broadcast lacks the
     * level extra.
     */
    private int level;
    private int status;
    /**
     * Set by start and cleared by stop, so a second start call does not register the receiver
     * twice.
     */
    private boolean charging;

    public BatteryMonitor(Context context) {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                BatteryMonitor.this.level = intent.getIntExtra("level", 0);
                BatteryMonitor.this.status = intent.getIntExtra("status", -1); 
            }
        };

        this.logger = LogWrapper.forClass(BatteryMonitor.class);
        this.context = context;
        this.charging = false;
    }

    public int getLevel() {
        return this.level;
    }

    public void start() {
        if (!this.charging) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            this.context.registerReceiver(this.receiver, intentFilter);
            this.charging = true;
        }
    }

    /**
     * The flag is cleared before unregistering, so a later start can register again even if
     * unregistering throws, for example when the receiver was never registered.
     */
    public void stop() {
        try {
            this.charging = false;
            this.context.unregisterReceiver(this.receiver);
        } catch (Throwable err) {
            err.printStackTrace();
            this.logger.logError("stop, exception", err);
        }
    }
}
