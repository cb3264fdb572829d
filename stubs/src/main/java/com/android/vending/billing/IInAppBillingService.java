/*
 * Stand-in for the store's in-app billing service interface (Play billing v3, normally generated
 * from its AIDL): the store app is not on the host. Stub.asInterface gives the billing service a
 * bound binder carries (a test may bind its own Stub, written in test code); any other binder gets
 * the stand-in store, which answers unpaid: no purchases, and no buy intent.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    /** Also called by the Flurry analytics library to price the purchases it logs. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new UnpaidStore();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The stand-in store: it lists no products, the user has bought nothing, and buying is not available. */
    final class UnpaidStore extends Stub {

        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        private UnpaidStore() {
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Log.i("Billing", packageName + " asks for details of " + skusBundle.getStringArrayList("ITEM_ID_LIST")
                    + ": none listed");
            Bundle details = new Bundle();
            details.putInt("RESPONSE_CODE", RESULT_OK);
            details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return details;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Log.i("Billing", packageName + " asks for its " + type + " purchases: none");
            Bundle purchases = new Bundle();
            purchases.putInt("RESPONSE_CODE", RESULT_OK);
            purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return purchases;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Log.i("Billing", packageName + " asks to buy " + sku + ": billing unavailable");
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
    }
}
