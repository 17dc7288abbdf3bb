/*
 * Stand-in for the Play Store's billing service (not the real store): the user owns nothing, the
 * products it knows are listed with a title and a price, and every purchase is refused.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	@Override
	public Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public Bundle getSkuDetails(int pApiVersion, String pPackageName, String pType, Bundle pSkusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : pSkusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (sku.equals("remove_ads")) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", pType)
							.put("title", "Remove ads").put("price", "0.99 EUR").toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int pApiVersion, String pPackageName, String pSku, String pType, String pDeveloperPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return result;
	}
}
