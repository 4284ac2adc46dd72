// Stand-in for the OAID system service of a Huawei or Honor device (HMS open device identifier),
// which belongs to the device: a Binder that answers that protocol, transaction 1 giving the OAID it
// was made with. Tests bind it in place of the device's service.
package com.uodis.opendevice;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class OpenDeviceIdentifierService extends Binder {

    private static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
    private static final int TRANSACTION_GET_OAID = 1;

    private final String oaid;

    public OpenDeviceIdentifierService(String oaid) {
        this.oaid = oaid;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_GET_OAID) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(oaid);
        return true;
    }
}
