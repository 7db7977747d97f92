/*
 * A client calls openResourceFileDescriptor on whatever asInterface returns: in the same process
 * that is the Stub object itself, otherwise a Proxy that writes the interface token and two
 * strings into a Parcel and transacts. The Stub's onTransact checks the token, reads the strings
 * in the same order, calls the implementation and writes a presence flag followed by the
 * descriptor.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * The theme service's interface, in the shape AIDL gives it: a resource of a theme package read
 * through a file descriptor. ThemeService binds no implementation of it (its onBind returns null),
 * so a client gets one only from a service that does.
 */
public interface IThemeService extends IInterface {

    /**
     * A null result crosses the binder as a 0 flag and comes back to the caller as null.
     */
    ParcelFileDescriptor openResourceFileDescriptor(String themePackageName, String resName)
            throws RemoteException;

    abstract class Stub extends Binder implements IThemeService {
        /**
         * Both sides must use the same token: enforceInterface rejects a call whose written token
         * differs.
         */
        private static final String DESCRIPTOR = "net.elrivo.butterfly.launcher.themeservice.IThemeService";
        /**
         * The only transaction code defined here; any other code goes to Binder's default
         * handling.
         */
        static final int TRANSACTION_openResourceFileDescriptor = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IThemeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within the service's own process the binder is the Stub itself, so calls skip
            // marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IThemeService) {
                return (IThemeService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_openResourceFileDescriptor) {
                data.enforceInterface(DESCRIPTOR);
                ParcelFileDescriptor result = openResourceFileDescriptor(data.readString(), data.readString());
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE lets the descriptor close its local copy once
                    // it is written into the reply.
                    result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IThemeService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public ParcelFileDescriptor openResourceFileDescriptor(String themePackageName, String resName)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(themePackageName);
                    data.writeString(resName);
                    mRemote.transact(TRANSACTION_openResourceFileDescriptor, data, reply, 0);
                    // Rethrows an exception the service reported in the reply before the result is
                    // read.
                    reply.readException();
                    return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels go back to the pool even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
