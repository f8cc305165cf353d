package com.pelridex.sdk.ad.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Reads the OAID from the vendor's open id service and hands it to the callback.
 */
public class OaidServiceConnection implements ServiceConnection {

    private OaidHelper.Callback callback;

    public OaidServiceConnection(OaidHelper.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface wraps the binder as a local object or a remote proxy.
        IOpenDeviceIdentifier identifier = IOpenDeviceIdentifier.Stub.asInterface(service);
        if (identifier == null) {
            return; // connected without a binder: no open id service
        }
        try {
            String oaid = identifier.getOpenId();
            // A null id becomes "". On a RemoteException the callback is not called at all.
            callback.onResult(oaid == null ? "" : oaid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
