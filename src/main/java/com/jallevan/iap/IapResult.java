/*
 * Defines a Binder callback contract that a caller implements to receive outcomes: either a
 * request id with an integer code and message, or a single JSON string. Both calls are one-way, so
 * the sender never blocks on, or learns of failures in, the receiving implementation. An IapResult
 * travels as a binder argument in IapRequest and SavingCallbackRequest. The receiving end turns it
 * back into this interface with IapResultStub.asInterface, and gets a proxy when the object lives
 * in another process.
 */
package com.jallevan.iap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IapResult extends IInterface {
	public void onResultWithCode(String reqId, int resultCode, String resultMsg) throws android.os.RemoteException;

	public void onResult(String json) throws android.os.RemoteException;

	public static abstract class IapResultStub extends Binder implements IapResult {

		private static final String AIDL_DESCRIPTOR = "com.onestore.ipc.iap.ResultIap";

		public IapResultStub() {
			// Registering the descriptor makes a same-process asInterface return this object, so
			// calls on it are plain method calls with no parcels.
			this.attachInterface(this, AIDL_DESCRIPTOR);
		}

		public static IapResult asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface localInterface = binder.queryLocalInterface(AIDL_DESCRIPTOR);
			if ((localInterface != null) && (localInterface instanceof IapResult)) {
				return (IapResult) localInterface;
			}
			return new IapResultProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_onResultWithCode:
				data.enforceInterface(AIDL_DESCRIPTOR);
				// Read order must match the proxy's write order: reqId, int resultCode, resultMsg.
				this.onResultWithCode(data.readString(), data.readInt(), data.readString());
				return true;
			case TRANSACTION_onResult:
				data.enforceInterface(AIDL_DESCRIPTOR);
				// The JSON string is passed on as read, with no parsing here; a null written by
				// the proxy arrives as null.
				this.onResult(data.readString());
				return true;
			case INTERFACE_TRANSACTION:
				// Answers the framework's descriptor query; other unknown codes go to Binder's
				// default handling.
				reply.writeString(AIDL_DESCRIPTOR);
				return true;
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class IapResultProxy implements IapResult {
			private android.os.IBinder mRemote;

			IapResultProxy(android.os.IBinder binder) {
				mRemote = binder;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public void onResultWithCode(String reqId, int resultCode, String resultMsg) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeString(reqId);
					_data.writeInt(resultCode);
					_data.writeString(resultMsg);
					// FLAG_ONEWAY with no reply parcel means this returns as soon as the
					// transaction is queued.
					mRemote.transact(TRANSACTION_onResultWithCode, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onResult(String json) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeString(json);
					// Also one-way, so errors thrown by the remote onResult are not reported to
					// this caller.
					mRemote.transact(TRANSACTION_onResult, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Offsets 0 and 1 from FIRST_CALL_TRANSACTION must match between sender and receiver.
		 */
		public static final int TRANSACTION_onResultWithCode = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
}
