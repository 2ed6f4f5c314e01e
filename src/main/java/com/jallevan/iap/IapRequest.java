/*
 * Defines a Binder contract through which a client sends typed requests to a remote service,
 * passing callback binders (HandShake or IapResult) for the answers. sendRequest and
 * sendCallbackRequest are one-way, so their results come back only through those callbacks, while
 * fetchString and fetchIntent block for a reply parcel. The stub decodes each transaction in
 * exactly the field order the proxy writes and hands it to the abstract methods. asInterface
 * returns the local object or wraps a remote binder in the proxy.
 */
package com.jallevan.iap;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.jallevan.common.HandShake;
import com.jallevan.common.RequestData;

public interface IapRequest extends IInterface {

	public void sendRequest(String type, HandShake handShake, String callId, RequestData data) throws RemoteException;

	public String fetchString(String type) throws RemoteException;
	
	public Intent fetchIntent(String type, IapResult result, String callId) throws RemoteException;

	public void sendCallbackRequest(String type, IapResult result, String callId, String data) throws RemoteException;

	public static abstract class IapRequestStub extends Binder implements IapRequest {
		private static final String AIDL_DESCRIPTOR = "com.onestore.ipc.iap.RequestBinder";
		
		/**
		 * Returns null for a null binder, the in-process implementation when the descriptor is
		 * registered locally, and a new proxy otherwise.
		 */
		public static IapRequest asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface localInterface = binder.queryLocalInterface(AIDL_DESCRIPTOR);
			if ((localInterface != null) && (localInterface instanceof IapRequest)) {
				return (IapRequest) localInterface;
			}
			return new IapRequestProxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_sendRequest:
				data.enforceInterface(AIDL_DESCRIPTOR);
				// Arguments are read in the proxy's write order, relying on Java's left-to-right
				// evaluation: type, the HandShake binder turned back into an interface (or null),
				// callId, then an int flag where nonzero means a RequestData follows.
				this.sendRequest(data.readString(), HandShake.HandShakeStub.asInterface(data.readStrongBinder()), data.readString(),
						data.readInt() != 0 ? RequestData.CREATOR.createFromParcel(data) : null);
				return true;
			case TRANSACTION_fetchString:
				data.enforceInterface(AIDL_DESCRIPTOR);
				String _result2 = this.fetchString(data.readString());
				// writeNoException has to come before the payload because the proxy calls
				// readException before it reads the string.
				reply.writeNoException();
				reply.writeString(_result2);
				return true;
			case TRANSACTION_fetchIntent:
				data.enforceInterface(AIDL_DESCRIPTOR);
				Intent _result3 = this.fetchIntent(data.readString(), IapResult.IapResultStub.asInterface(data
						.readStrongBinder()), data.readString());
				reply.writeNoException();
				// Writes flag 1 followed by the Intent, or a lone 0 for null; the proxy reads this
				// int before deciding whether to unparcel.
				if (_result3 != null) {
					reply.writeInt(1);
					_result3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			case TRANSACTION_sendCallbackRequest:
				data.enforceInterface(AIDL_DESCRIPTOR);
				// This call is one-way, so nothing is written to the reply; the fields are type,
				// IapResult binder, callId, then the data string.
				this.sendCallbackRequest(data.readString(), IapResult.IapResultStub.asInterface(data.readStrongBinder()), data
						.readString(), data.readString());
				return true;
			case INTERFACE_TRANSACTION:
				reply.writeString(AIDL_DESCRIPTOR);
				return true;
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class IapRequestProxy implements IapRequest {
			private android.os.IBinder mRemote;

			IapRequestProxy(android.os.IBinder binder) {
				mRemote = binder;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public void sendRequest(String type, HandShake handShake, String callId, RequestData data)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeString(type);
					// Only the binder crosses the process boundary, and the receiver rebuilds a
					// HandShake from it with HandShakeStub.asInterface, getting null when null was
					// written.
					_data.writeStrongBinder(handShake != null ? handShake.asBinder() : null);
					_data.writeString(callId);
					// For example, a non-null RequestData writes 1 and then its own fields, while
					// null writes only 0, and the stub then passes null to sendRequest.
					if (data != null) {
						_data.writeInt(1);
						data.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// The call is one-way and the reply is null, so it returns once the
					// transaction is queued and nothing is read back.
					mRemote.transact(TRANSACTION_sendRequest, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public String fetchString(String type) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeString(type);
					mRemote.transact(TRANSACTION_fetchString, _data, _reply, 0);
					// readException rethrows any exception the remote side reported, before the
					// string is read.
					_reply.readException();
					return _reply.readString();
				} finally {
					// Both parcels are recycled in finally, even when transact or readException
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public Intent fetchIntent(String type, IapResult result, String callId) throws android.os.RemoteException {
				Intent _result = null;
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeString(type);
					_data.writeStrongBinder(result != null ? result.asBinder() : null);
					_data.writeString(callId);
					mRemote.transact(TRANSACTION_fetchIntent, _data, _reply, 0);
					_reply.readException();
					// Mirrors the stub's encoding: a zero flag means the service returned a null
					// Intent and no Intent bytes follow.
					if (_reply.readInt() != 0)
						_result = Intent.CREATOR.createFromParcel(_reply);
					else
						_result = null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void sendCallbackRequest(String type, IapResult result, String callId, String data)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeString(type);
					_data.writeStrongBinder(result != null ? result.asBinder() : null);
					_data.writeString(callId);
					_data.writeString(data);
					mRemote.transact(TRANSACTION_sendCallbackRequest, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are FIRST_CALL_TRANSACTION plus 0 to 3, and proxy and stub must use the same
		 * assignment.
		 */
		public static final int TRANSACTION_sendRequest = (IBinder.FIRST_CALL_TRANSACTION + 0);
		public static final int TRANSACTION_fetchString = (IBinder.FIRST_CALL_TRANSACTION + 1);
		public static final int TRANSACTION_fetchIntent = (IBinder.FIRST_CALL_TRANSACTION + 2);
		public static final int TRANSACTION_sendCallbackRequest = (IBinder.FIRST_CALL_TRANSACTION + 3);
	}
}
