/*
 * Declares a binder interface with a single call that returns an array of Bundles, plus an
 * abstract stub that services implement. The stub's onTransact turns incoming transactions into
 * calls on getAccounts and writes the result back into the reply parcel.
 */
package com.fenvovo.authenticatorplus.wear;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IWearService extends IInterface {

    Bundle[] getAccounts();

    abstract class WearServiceStub extends Binder implements IWearService {
        private static final String DESCRIPTOR = "com.fenvovo.authenticatorplus.wear.IWearService";
        static final int TRANSACTION_getAccounts = 1;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_getAccounts:
                    // Rejects the call unless the caller wrote the same interface token, so
                    // transaction code 1 from another interface is not answered.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle[] _result = getAccounts();
                    reply.writeNoException();
                    reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public WearServiceStub() {
            // Registering the descriptor lets same-process callers get this object directly from
            // queryLocalInterface, without parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
