/*
 * getAdvertisingIdInfo checks that the Play services package is installed and binds to its
 * identifier service. It waits up to ten seconds for the binder, makes two raw binder calls for
 * the id and the limit-tracking flag, and unbinds. The wait is why it refuses the main thread:
 * onServiceConnected is delivered on the main thread, so waiting there would never end.
 */
package renbefen.cloud.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising id from Google Play services on the device through its binder, so the SDK
 * needs no Play-services library. Throws where Play services is absent or the bind fails.
 */
public class AdvertisingIdClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Holds the two results of one bind, and neither can change later.
     */
    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws PackageManager.NameNotFoundException when Play services is not installed, before
        // any bind is tried.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        Connection connection = new Connection();
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(GMS_PACKAGE);
        // bindService returns false when nothing in that package answers the action.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services connection failed");
        }
        try {
            // Blocks until onServiceConnected supplies the binder or ten seconds pass.
            IBinder binder = connection.getBinder();
            return new AdInfo(getId(binder), isLimitAdTrackingEnabled(binder));
        } finally {
            context.unbindService(connection);
        }
    }

    private static String getId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must match the service's descriptor, or the remote side rejects the call.
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            // Flags 0 make the call synchronous, so reply is filled when transact returns.
            binder.transact(1, data, reply, 0);
            // Rethrows an exception the service wrote into the reply before any result is read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean isLimitAdTrackingEnabled(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            data.writeInt(1);
            binder.transact(2, data, reply, 0);
            reply.readException();
            // Any non-zero int means ad tracking is limited.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static final class Connection implements ServiceConnection {
        /**
         * Capacity 1 holds a single binder. offer drops any further one instead of blocking the
         * main thread that delivers it.
         */
        private final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binders.offer(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        IBinder getBinder() throws InterruptedException, TimeoutException {
            // Null after ten seconds means the service never connected.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) throw new TimeoutException("Google Play services did not answer");
            return binder;
        }
    }
}
