/*
 * Reads the OAID from the vendor's open device identifier system service. supported() checks that
 * the service's package is installed. doGet binds to the service through OAIDService, and once it
 * connects readOaid makes a single raw Binder call that returns the id as a string. The id or the
 * failure reaches the getter through OAIDService.
 */
package com.quanenix.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.quanenix.oaid.IGetter;
import com.quanenix.oaid.IOAID;

/**
 * Huawei and Honor: the HMS open device identifier service.
 */
class HuaweiImpl implements IOAID {

    private static final String PACKAGE = "com.huawei.hwid";
    private static final String ACTION = "com.uodis.opendevice.OPENIDS_SERVICE";
    private static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
    private static final int TRANSACTION_GET_OAID = 1;

    private final Context context;

    HuaweiImpl(Context context) {
        // The application context is kept so that the bound connection never holds on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean supported() {
        try {
            // getPackageInfo throws when the package is missing, and that exception becomes false.
            return context.getPackageManager().getPackageInfo(PACKAGE, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void doGet(IGetter getter) {
        // setPackage makes the intent explicit, which bindService requires for service intents.
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        OAIDService.bind(context, intent, getter, HuaweiImpl::readOaid);
    }

    private static String readOaid(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token must match the service's descriptor for the call to be accepted.
            // readException rethrows any exception the service reported before the string is read.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_OAID, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels are recycled on every path, including a transact that throws.
            reply.recycle();
            data.recycle();
        }
    }
}
