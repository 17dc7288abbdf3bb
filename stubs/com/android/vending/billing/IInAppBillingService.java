/*
 * Stand-in for the Play Store's in-app billing interface (not the real AIDL): the calls that
 * PLSettingsActivity makes, and a Stub that hands out a service living in this process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken) throws RemoteException;

	Bundle getSkuDetails(int pApiVersion, String pPackageName, String pType, Bundle pSkusBundle) throws RemoteException;

	Bundle getBuyIntent(int pApiVersion, String pPackageName, String pSku, String pType, String pDeveloperPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder pBinder) {
			return pBinder == null ? null : (IInAppBillingService) pBinder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
