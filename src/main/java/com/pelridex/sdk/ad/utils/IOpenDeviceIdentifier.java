package com.pelridex.sdk.ad.utils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenDeviceIdentifier extends IInterface {

	public String getOpenId() throws RemoteException;

	public boolean isTrackingLimited() throws RemoteException;

	public static abstract class Stub extends Binder implements IOpenDeviceIdentifier {

		public static IOpenDeviceIdentifier asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface localIInterface = binder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
			if ((localIInterface != null) && ((localIInterface instanceof IOpenDeviceIdentifier)))
				return (IOpenDeviceIdentifier)localIInterface;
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
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				String str;
				try {
					localParcel1.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
					binder.transact(1, localParcel1, localParcel2, 0);
					localParcel2.readException();
					str = localParcel2.readString();
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
				return str;
			}


			public boolean isTrackingLimited()
					throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				Parcel localParcel2 = Parcel.obtain();
				boolean z = false;
				try {
					localParcel1.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
					binder.transact(2, localParcel1, localParcel2, 0);
					localParcel2.readException();
					if (0 != localParcel2.readInt()) z = true;
				} finally {
					localParcel2.recycle();
					localParcel1.recycle();
				}
				return z;
			}
		}
	}
}
