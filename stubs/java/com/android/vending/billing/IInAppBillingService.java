// Stand-in for Google Play's in-app billing service interface (the AIDL
// com.android.vending.billing.IInAppBillingService, API version 3), written out as the Java the AIDL
// compiler makes from it: the interface, Stub (a Binder) with asInterface, and the Proxy for a remote
// binder. The service behind it is Google Play's, not in this project; see
// InAppBillingStandInService for the stand-in that answers unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder plumbing for the billing calls: a Proxy writes the interface token and then each argument
 * in a fixed order into a parcel and transacts it, and Stub.onTransact checks the token, reads the
 * arguments back in that same order and calls the local method. Every Bundle crosses as a marker
 * int, 1 then its contents or 0 for null, so both sides must keep that order exactly.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    int stub(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_stub = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getBuyIntentToReplaceSkus = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static void writeBundle(Parcel reply, Bundle b) {
            if (b != null) {
                reply.writeInt(1);
                b.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isBillingSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    int r = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    int v = data.readInt();
                    String p = data.readString();
                    String t = data.readString();
                    Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    Bundle r = getSkuDetails(v, p, t, skus);
                    reply.writeNoException();
                    writeBundle(reply, r);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle r = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    writeBundle(reply, r);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle r = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    writeBundle(reply, r);
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(DESCRIPTOR);
                    int r = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case TRANSACTION_stub: {
                    data.enforceInterface(DESCRIPTOR);
                    int r = stub(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case TRANSACTION_getBuyIntentToReplaceSkus: {
                    data.enforceInterface(DESCRIPTOR);
                    int v = data.readInt();
                    String p = data.readString();
                    List<String> old = data.createStringArrayList();
                    Bundle r = getBuyIntentToReplaceSkus(v, p, old, data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    writeBundle(reply, r);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private interface Writer {
                void write(Parcel data);
            }

            private Parcel call(int code, Writer w, Parcel reply) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    w.write(data);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            private int callInt(int code, Writer w) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    return call(code, w, reply).readInt();
                } finally {
                    reply.recycle();
                }
            }

            private Bundle callBundle(int code, Writer w) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    call(code, w, reply);
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(final int apiVersion, final String packageName, final String type) throws RemoteException {
                return callInt(TRANSACTION_isBillingSupported, new Writer() {
                    public void write(Parcel d) {
                        d.writeInt(apiVersion);
                        d.writeString(packageName);
                        d.writeString(type);
                    }
                });
            }

            @Override
            public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle) throws RemoteException {
                return callBundle(TRANSACTION_getSkuDetails, new Writer() {
                    public void write(Parcel d) {
                        d.writeInt(apiVersion);
                        d.writeString(packageName);
                        d.writeString(type);
                        if (skusBundle != null) {
                            d.writeInt(1);
                            skusBundle.writeToParcel(d, 0);
                        } else {
                            d.writeInt(0);
                        }
                    }
                });
            }

            @Override
            public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type, final String developerPayload) throws RemoteException {
                return callBundle(TRANSACTION_getBuyIntent, new Writer() {
                    public void write(Parcel d) {
                        d.writeInt(apiVersion);
                        d.writeString(packageName);
                        d.writeString(sku);
                        d.writeString(type);
                        d.writeString(developerPayload);
                    }
                });
            }

            @Override
            public Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken) throws RemoteException {
                return callBundle(TRANSACTION_getPurchases, new Writer() {
                    public void write(Parcel d) {
                        d.writeInt(apiVersion);
                        d.writeString(packageName);
                        d.writeString(type);
                        d.writeString(continuationToken);
                    }
                });
            }

            @Override
            public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken) throws RemoteException {
                return callInt(TRANSACTION_consumePurchase, new Writer() {
                    public void write(Parcel d) {
                        d.writeInt(apiVersion);
                        d.writeString(packageName);
                        d.writeString(purchaseToken);
                    }
                });
            }

            @Override
            public int stub(final int apiVersion, final String packageName, final String type) throws RemoteException {
                return callInt(TRANSACTION_stub, new Writer() {
                    public void write(Parcel d) {
                        d.writeInt(apiVersion);
                        d.writeString(packageName);
                        d.writeString(type);
                    }
                });
            }

            @Override
            public Bundle getBuyIntentToReplaceSkus(final int apiVersion, final String packageName, final List<String> oldSkus, final String newSku, final String type, final String developerPayload) throws RemoteException {
                return callBundle(TRANSACTION_getBuyIntentToReplaceSkus, new Writer() {
                    public void write(Parcel d) {
                        d.writeInt(apiVersion);
                        d.writeString(packageName);
                        d.writeStringList(oldSkus);
                        d.writeString(newSku);
                        d.writeString(type);
                        d.writeString(developerPayload);
                    }
                });
            }
        }
    }
}
