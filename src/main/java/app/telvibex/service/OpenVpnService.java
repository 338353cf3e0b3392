/*
 * A VpnService that hands the system's binder only to intents carrying the VPN service action. Any
 * other bind intent gets a local binder whose getService returns this very instance, so in-process
 * callers can read its connection state directly.
 */
package app.telvibex.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

/** The app's VPN service; bound locally, its binder hands back the service. */
public class OpenVpnService extends VpnService {
    private final IBinder mBinder = new LocalBinder();
    // set by the VPN engine: 0 is disconnected, 5 is connected
    private int mConnectionState = 0;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // SERVICE_INTERFACE is the action the system uses when it binds a VPN service, so that
        // path must keep the platform binder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    public int getConnectionState() {
        return mConnectionState;
    }
}
