/*
 * Binds to the app's VPN service as soon as it is constructed, and each time the system connects
 * it passes the service object to the subclass's onUpdate. unbind releases the binding at most
 * once, and only if binding succeeded. The subclass decides what to do with the service, such as
 * reading its connection state.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.telvibex.service.OpenVpnService;

/** Binds to OpenVpnService when made and hands the bound service to onUpdate. */
public abstract class VPNConnector {
    private final Context mContext;
    private boolean mBound;

    /**
     * The cast to LocalBinder holds because OpenVpnService answers an intent with no action with
     * its own in-process binder.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            onUpdate(((OpenVpnService.LocalBinder) binder).getService());
        }

        // A lost connection is ignored, so the subclass keeps the last service it was handed.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        // bindService gives false when the bind can't be made; mBound then stays false and unbind
        // does nothing.
        mBound = context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        // the connector shows no dialog of its own
    }

    public void unbind() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }
}
