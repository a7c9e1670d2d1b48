/*
 * Binder interface with one call, showNotifications, which passes a list of notifications to show
 * and a list not to show. Stub unpacks the call on the receiving side and Proxy packs it on the
 * calling side. Both sides must handle the interface token and the two typed lists in the same
 * order.
 */
package com.calravik.retail.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder interface through which the notifications to show and the notifications not to show are passed.
 */
public interface IShowNotificationsService extends IInterface {
	void showNotifications(List<FilterableNotification> notificationsToShow,
						   List<FilterableNotification> notificationsNotToShow) throws RemoteException;

	/**
	 * Internal Stub implementation for communication with the ShowNotificationsService
	 */
	public static abstract class Stub extends Binder implements IShowNotificationsService {
		private static final String DESCRIPTOR = "com.calravik.retail.android.IShowNotificationsService";

		public Stub() {
			// Registers this object under DESCRIPTOR, so that asInterface in the same process
			// finds it through queryLocalInterface.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IShowNotificationsService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			} else {
				IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
				// A local object is returned as it is, with no parceling; any other binder is
				// wrapped in a Proxy that parcels each call.
				return iface != null && iface instanceof IShowNotificationsService ? (IShowNotificationsService) iface : new Proxy(binder);
			}
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(IShowNotificationsService.Stub.DESCRIPTOR);
					return true;
				case TRANSACTION_showNotifications:
					// Throws if the caller's token does not match DESCRIPTOR; the two lists are
					// then read in the order the Proxy wrote them.
					data.enforceInterface(IShowNotificationsService.Stub.DESCRIPTOR);
					ArrayList<FilterableNotification> notificationsToShow = data.createTypedArrayList(FilterableNotification.CREATOR);
					ArrayList<FilterableNotification> notificationsNotToShow = data.createTypedArrayList(FilterableNotification.CREATOR);
					this.showNotifications(notificationsToShow, notificationsNotToShow);
					reply.writeNoException();
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IShowNotificationsService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void showNotifications(List<FilterableNotification> notificationsToShow, List<FilterableNotification> notificationsNotToShow) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(IShowNotificationsService.Stub.DESCRIPTOR);
					data.writeTypedList(notificationsToShow);
					data.writeTypedList(notificationsNotToShow);
					this.remote.transact(IShowNotificationsService.Stub.TRANSACTION_showNotifications, data, reply, 0);
					// Rethrows on this side any exception the remote reported; the finally block
					// returns both parcels to the pool even when transact or this call throws.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		static final int TRANSACTION_showNotifications = FIRST_CALL_TRANSACTION;
	}
}
