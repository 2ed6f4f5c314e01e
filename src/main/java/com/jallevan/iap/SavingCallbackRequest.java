/*
 * Defines a Binder contract with one call, setCallback, which hands an IapResult callback binder
 * to a remote service. Unlike the one-way calls in IapRequest, this is a blocking two-way
 * transaction: the proxy waits for the reply, and readException rethrows any exception the service
 * reported. Before dispatching, the stub turns the received binder back into an IapResult with
 * IapResultStub.asInterface.
 */
package com.jallevan.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SavingCallbackRequest extends IInterface {
	public void setCallback(IapResult result) throws android.os.RemoteException;

	public static abstract class SavingCallbackStub extends Binder implements SavingCallbackRequest {
		public static SavingCallbackRequest asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface localInterface = binder.queryLocalInterface(AIDL_DESCRIPTOR);
			if ((localInterface != null) && (localInterface instanceof SavingCallbackRequest)) {
				return (SavingCallbackRequest) localInterface;
			}
			return new SavingCallbackProxy(binder);
		}

		private static final String AIDL_DESCRIPTOR = "com.onestore.ipc.iap.SavingCallbackRequestBinder";

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_setCallback:
				data.enforceInterface(AIDL_DESCRIPTOR);
				// A null binder becomes null here, so implementations receive null when the caller
				// passed no callback.
				this.setCallback(IapResult.IapResultStub.asInterface(data.readStrongBinder()));
				// The reply carries only the no-exception marker, which the proxy's readException
				// consumes.
				reply.writeNoException();
				return true;
			case INTERFACE_TRANSACTION:
				reply.writeString(AIDL_DESCRIPTOR);
				return true;
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class SavingCallbackProxy implements SavingCallbackRequest {
			private android.os.IBinder mRemote;

			SavingCallbackProxy(android.os.IBinder binder) {
				mRemote = binder;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public void setCallback(IapResult result) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeStrongBinder(result != null ? result.asBinder() : null);
					// Flags of 0 make this call block until the service's onTransact has returned
					// and filled the reply.
					mRemote.transact(TRANSACTION_setCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Both pooled parcels are recycled in finally, whether or not transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * This single code, FIRST_CALL_TRANSACTION plus 0, must be the same on both sides.
		 */
		public static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
}
