/*
 * Defines a Binder IPC contract with three one-way calls: sendToken, start and finish. The nested
 * stub receives incoming transactions and dispatches each code to the abstract methods that a
 * local implementation supplies. asInterface gives callers either that local object or a proxy
 * that packs the same calls into parcels for a remote binder. Both sides must agree on the
 * descriptor and on the transaction codes declared at the bottom, because the proxy writes them
 * and onTransact matches on them.
 */
package com.jallevan.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HandShake extends IInterface {
	public void sendToken(String token) throws RemoteException;

	public void start() throws RemoteException;

	public void finish() throws RemoteException;

	public static abstract class HandShakeStub extends Binder implements HandShake {
		private static final String AIDL_DESCRIPTOR = "com.onestore.ipc.common.ResultHandShake";

		public HandShakeStub() {
			// Registering the descriptor lets queryLocalInterface on this binder return this
			// object, so in-process callers of asInterface skip marshalling entirely.
			this.attachInterface(this, AIDL_DESCRIPTOR);
		}

		public static HandShake asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A non-null match means the binder lives in this process; otherwise every call goes
			// through a proxy.
			IInterface localInterface = binder.queryLocalInterface(AIDL_DESCRIPTOR);
			if ((localInterface != null) && (localInterface instanceof HandShake)) {
				return (HandShake) localInterface;
			}
			return new HandShakeProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_sendToken:
				// enforceInterface checks the interface token the proxy wrote first, and throws
				// instead of dispatching when a parcel carries a different token.
				data.enforceInterface(AIDL_DESCRIPTOR);
				this.sendToken(data.readString());
				return true;
			case TRANSACTION_start:
				data.enforceInterface(AIDL_DESCRIPTOR);
				this.start();
				return true;
			case TRANSACTION_finish:
				data.enforceInterface(AIDL_DESCRIPTOR);
				this.finish();
				return true;
			case INTERFACE_TRANSACTION:
				// Answers the framework's descriptor query; any code not matched above falls
				// through to Binder's default handling.
				reply.writeString(AIDL_DESCRIPTOR);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class HandShakeProxy implements HandShake {
			private IBinder mRemote = null;

			HandShakeProxy(IBinder binder) {
				this.mRemote = binder;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public void sendToken(String token) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					_data.writeString(token);
					// FLAG_ONEWAY with a null reply parcel makes transact return without waiting
					// for the remote sendToken to run, so no exception from the implementation
					// ever comes back here.
					mRemote.transact(TRANSACTION_sendToken, _data, null, FLAG_ONEWAY);
				} finally {
					// Parcels come from a shared pool, and recycling in finally returns this one
					// even when transact throws.
					_data.recycle();
				}

			}

			@Override
			public void start() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					mRemote.transact(TRANSACTION_start, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void finish() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(AIDL_DESCRIPTOR);
					mRemote.transact(TRANSACTION_finish, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, and changing any offset breaks agreement
		 * with a peer that uses a different numbering.
		 */
		public static final int TRANSACTION_sendToken = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public static final int TRANSACTION_finish = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}
}
