/*
 * Shows and saves the player's settings, and sells the remove-ads in-app purchase. onCreate fills
 * a checkbox and two SmartListLabel lists from the application configuration. finish() writes them
 * into a copy of that configuration and sets RESULT_OK or RESULT_CANCELED from the outcome of
 * updateConfiguration. Unless ads are already removed, the activity binds to the billing service;
 * once connected, a background task checks owned purchases and then the product details.
 * setupIAPUI then shows a thanks text, a buy button labelled with title and price, or an error. A
 * purchase result is accepted only when its SKU, state and random payload all match.
 */
package it.gartevo.mkplayer.view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import it.gartevo.mkplayer.IPLApplication;
import it.gartevo.mkplayer.IPLConfiguration;
import it.gartevo.mkplayer.PLApplication;
import it.gartevo.mkplayer.PLConfigurationBean;
import it.gartevo.mkplayer.R;
import it.gartevo.mkplayer.view.components.smartlabel.SmartListLabel;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PLSettingsActivity extends ActionBarActivity {

	/**
	 * Request code that onActivityResult uses to recognise the result of the purchase flow started
	 * in buyRemoveAdsNow.
	 */
	private static final int BUY_REMOVE_ADS_INTENT = 1500;

	/**
	 * Product id checked against the owned purchases, the returned product details and the
	 * purchase result.
	 */
	private static final String SKU_REMOVE_ADS = "remove_ads";
	public static final String mTAG = PLSettingsActivity.class.getSimpleName();
	private CheckBox mAcceptRemoteConnectionsCheckBox;
	private SmartListLabel mSLExts;
	private SmartListLabel mSLExcl;
	private ProgressBar mIapProgressBar;
	private Button mBuyRemoveAds;
	private TextView mThanksRemoveAds;
	
	/**
	 * Ids handed to the labels through getValuesId, one for extensions and one for exclusions.
	 */
	public static final String _SETTINGS_EXTS_VALUES = "exts";
	/**
	 * Bundle keys under which the label texts are kept when the activity is recreated.
	 */
	public static final String _EXT_KEY = "ext";
	public static final String _SETTINGS_EXCL_VALUES = "excl";
	public static final String _EXCL_KEY = "exc";

	/**
	 * Random token made for each purchase attempt and compared with the developerPayload of the
	 * result; while it is null, no purchase result is accepted.
	 */
	private String mPayload;

	/**
	 * Set when the billing service connects and cleared on disconnect; deinitIAP unbinds only
	 * while it is set.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the current label texts so unsaved edits survive recreation;
		// onRestoreInstanceState puts them back after onCreate has found the views.
		outState.putString(_EXT_KEY, mSLExts.getText().toString());
		outState.putString(_EXCL_KEY, mSLExcl.getText().toString());
		super.onSaveInstanceState(outState);
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mSLExts.setText(savedInstanceState.getString(_EXT_KEY));
		mSLExcl.setText(savedInstanceState.getString(_EXCL_KEY));
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pl_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAcceptRemoteConnectionsCheckBox = (CheckBox) findViewById(R.id.cb_settings_accept_remote_connections);
		// The stored flag says remote access is disabled, while the checkbox means accept, so the
		// value is negated.
		mAcceptRemoteConnectionsCheckBox.setChecked(!PLApplication.getInstance().getConfiguration().isRemoteAccessDisabled());
		
		mSLExts = (SmartListLabel) findViewById(R.id.smart_list_exts_settings);
		// The label reads its current values, title, id and defaults from this configuration.
		mSLExts.setConfiguration(new SmartListLabel.SmartConfiguration() {

			@Override
			public String[] getValues() {
				return PLApplication.getInstance().getConfiguration().getSongExtensions();
			}

			@Override
			public int getTitleResourceId() {
				return R.string.pl_settings_extension;
			}

			@Override
			public String getValuesId() {
				return _SETTINGS_EXTS_VALUES;
			}

			@Override
			public String[] getDefaultValues() {
				return IPLApplication.SONG_EXTS_DEFAULT;
			}

		});
		mSLExcl = (SmartListLabel) findViewById(R.id.smart_list_excl_settings);
		mSLExcl.setConfiguration(new SmartListLabel.SmartConfiguration() {

			@Override
			public String[] getValues() {
				return PLApplication.getInstance().getConfiguration().getSongExclusions();
				}

			@Override
			public int getTitleResourceId() {
				return R.string.pl_settings_excl;
				}

			@Override
			public String getValuesId() {
				return _SETTINGS_EXCL_VALUES;
				}

			@Override
			public String[] getDefaultValues() {
				return IPLApplication.SONG_EXCLS_DEFAULT;
			}

		});

		// Runs after setContentView because initIAP looks up its progress bar, text and button in
		// this layout.
		initIAP();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deinitIAP();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes both labels from their configured values each time the activity becomes
		// visible.
		mSLExcl.updateLabel();
		mSLExts.updateLabel();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		// Every way out, the up button or back through the default onBackPressed, passes here, so
		// settings are saved on each close.
		if (saveConfig()) {
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		// Released only after saveConfig has read the values.
		mSLExts.releaseValues();
		mSLExcl.releaseValues();
		super.finish();
	}

	/**
	 * this method saves the new configuration
	 */
	private boolean saveConfig() {
		Log.i(mTAG, "saving configuration");
		// Starts from a copy of the current configuration, so fields this screen does not edit
		// keep their values.
		final IPLConfiguration configuration = new PLConfigurationBean(null, PLApplication.getInstance()
				.getConfiguration());
		boolean acceptFlag = mAcceptRemoteConnectionsCheckBox.isChecked();
		
		String[] values = mSLExts.getValues();
		// A null list is stored as an empty array, never as null.
		if (values == null) {
			values = new String[] {};
		}
		configuration.setSongExtensions(values);

		values = mSLExcl.getValues();
		if (values == null) {
			values = new String[] {};
		}
		configuration.setSongExclusions(values);
		
		// Checked means remote connections are accepted, so the disabled flag is its inverse.
		configuration.setRemoteAccessDisabled(!acceptFlag);
		return PLApplication.getInstance().updateConfiguration(configuration);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// IAB -------------------------------------------------------------------

	private void initIAP() {
		mIapProgressBar = (ProgressBar) findViewById(R.id.iapProgressBar);
		mThanksRemoveAds = (TextView) findViewById(R.id.thanksRemoveAds);
		mBuyRemoveAds = (Button) findViewById(R.id.buyRemoveAds);
		// Ads already removed: no binding is done and the thanks text is shown at once.
		if (PLApplication.getInstance().getAdsRemoved()) {
			setupIAPUI(true, null);
		} else {
			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mService = IInAppBillingService.Stub.asInterface(service);
					// Product data is loaded only here, because the background task needs
					// mService.
					loadProductData();
				}
			};
			// The package is set so the bind intent targets the Play Store billing service
			// explicitly.
			Intent localIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			localIntent.setPackage("com.android.vending");
			bindService(localIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	private void deinitIAP() {
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	private void loadProductData() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			// Marker result that tells "already owned" apart from a button label or null.
			private final String OWN_MSG = "___USER_OWN_REMOVE_ADS_ALREADY___";

			@Override
			protected String doInBackground(Void[] params) {
				try {
					// Billing API version 3, item type "inapp"; a null continuation token asks for
					// the first page of owned items; response code 0 means success.
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						for (int i = 0; i < ownedSkus.size(); i++) {
							String sku = ownedSkus.get(i);
							if (sku.equals(SKU_REMOVE_ADS)) {
								// An owned remove-ads item is recorded in the application, and the
								// details query is skipped.
								PLApplication.getInstance().userJustBoughtRemoveAds();
								return OWN_MSG;
							}
						}
					}

					// Not owned: asks the details of this one SKU; a title "Remove ads" with price
					// "0,99 €" gives the label "Remove ads 0,99 €".
					ArrayList<String> skuList = new ArrayList<String>();
					skuList.add(SKU_REMOVE_ADS);
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
					int response2 = skuDetails.getInt("RESPONSE_CODE");
					if (response2 == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String title = object.getString("title");
							String price = object.getString("price");
							if (sku.equals(SKU_REMOVE_ADS)) {
								return title + " " + price;
							}
						}
					}
				} catch (Exception e) {
					// Any failure, remote or JSON, ends in null, which the UI shows as an error.
					Log.w(mTAG, "loadProductData failed", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(final String result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The marker leads to the thanks text, null to the error message, and any
						// other string becomes the buy button label.
						if ((result != null) && (result.equals(OWN_MSG))) {
							setupIAPUI(true, null);
						} else {
							setupIAPUI(false, result);

						}

					}
				});
			}

		};
		task.execute();
	}

	private String getPayload() {
		// 130 random bits written in base 32, at most 26 characters, since each digit holds 5
		// bits.
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	private void setupIAPUI(boolean pUserOwnRemoveAds, String pButtonLabel) {
		// All three views are hidden first so that exactly one of them is shown afterwards.
		mIapProgressBar.setVisibility(View.GONE);
		mThanksRemoveAds.setVisibility(View.GONE);
		mBuyRemoveAds.setVisibility(View.GONE);
		if (pUserOwnRemoveAds) {
			mThanksRemoveAds.setVisibility(View.VISIBLE);
		} else {
			if (pButtonLabel == null) {
				// The error message reuses the thanks TextView, replacing its text.
				mThanksRemoveAds.setText(R.string.iap_error);
				mThanksRemoveAds.setVisibility(View.VISIBLE);
			} else {
				mBuyRemoveAds.setText(pButtonLabel);
				mBuyRemoveAds.setVisibility(View.VISIBLE);
				mBuyRemoveAds.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						buyRemoveAdsNow();
					}
				});
			}
		}

	}
	
	private void showIAPError() {
		setupIAPUI(false, null);
	}

	private void buyRemoveAdsNow() {
		try {
			mPayload = getPayload();
			// The billing service returns a PendingIntent under BUY_INTENT; its sender is started
			// with the request code checked in onActivityResult.
			PendingIntent pendingIntent = (PendingIntent) mService
					.getBuyIntent(3, getPackageName(), SKU_REMOVE_ADS, "inapp", mPayload).getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REMOVE_ADS_INTENT, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Any exception while getting or starting the buy intent switches the UI to the error
			// message.
			Log.w(mTAG, "buyRemoveAdsNow failed", e);
			showIAPError();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BUY_REMOVE_ADS_INTENT) {
			// A missing RESPONSE_CODE extra counts as 0; a result that fails any of the checks
			// below leaves the UI unchanged.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if ((resultCode == Activity.RESULT_OK) && (responseCode == 0) && (purchaseData != null)) {
				try {
					JSONObject jData = new JSONObject(purchaseData);
					String sku = jData.getString("productId");
					int purchaseState = jData.getInt("purchaseState");
					String developerPayload = jData.getString("developerPayload"); // compared with mPayload
					if (sku.equals(SKU_REMOVE_ADS) && (purchaseState == 0) && (mPayload != null)
							&& mPayload.equals(developerPayload)) {
						PLApplication.getInstance().userJustBoughtRemoveAds();
						setupIAPUI(true, null);
					}

				} catch (JSONException e) {
					// Malformed purchase data, or a missing field, shows the error message.
					Log.w(mTAG, "Failed to parse purchase data", e);
					showIAPError();
				}

			}

		}

	}
}
