package com.pelridex.sdk.ad.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface where transaction 1 returns the id string and transaction 2 returns the limit
 * flag as an int. The descriptor string must be identical in asInterface, onTransact and both
 * proxy calls, or enforceInterface rejects the call.
 */
public interface IOpenDeviceIdentifier extends IInterface {

	public String getOpenId() throws RemoteException;

	public boolean isTrackingLimited() throws RemoteException;

	public static abstract class Stub extends Binder implements IOpenDeviceIdentifier {

		/**
		 * Returns the local implementation when one exists in this process, and otherwise a Proxy
		 * that marshals over the binder. A null binder gives null.
		 */
		public static IOpenDeviceIdentifier asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface iin = binder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
			if ((iin != null) && ((iin instanceof IOpenDeviceIdentifier)))
				return (IOpenDeviceIdentifier)iin;
			return new Proxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			String descriptor = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
			switch (code) {
				case 1: {
					data.enforceInterface(descriptor);
					String openId = getOpenId();
					reply.writeNoException();
					reply.writeString(openId);
					return true;
				}
				case 2: {
					data.enforceInterface(descriptor);
					boolean limited = isTrackingLimited();
					reply.writeNoException();
					reply.writeInt(limited ? 1 : 0);
					return true;
				}
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString(descriptor);
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		static final class Proxy implements IOpenDeviceIdentifier {

			private IBinder binder;

			Proxy(IBinder binder) {
				this.binder = binder;
			}


			public IBinder asBinder() {
				return binder;
			}


			public String getOpenId()
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String openId;
				try {
					data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
					// Flag 0 makes this a blocking call. readException rethrows any remote
					// exception before the result is read.
					binder.transact(1, data, reply, 0);
					reply.readException();
					openId = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return openId;
			}


			public boolean isTrackingLimited()
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean limited = false;
				try {
					data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
					binder.transact(2, data, reply, 0);
					reply.readException();
					// Any nonzero int counts as limited.
					if (0 != reply.readInt()) limited = true;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return limited;
			}
		}
	}
}
