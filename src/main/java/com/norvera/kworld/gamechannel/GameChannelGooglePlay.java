/*
 * Connects the engine's channel hooks to two SDKs. Logon goes through the Garvitia login screen,
 * and its result is posted to the engine as a map. Payment connects a BillingClient, looks up the
 * one product and launches the purchase screen. A failure at connection, lookup or purchase is
 * posted as IsPaied false. Each successful purchase is posted as paid and then as a product
 * result, built from the Purchase and the engine's stored ProductPrice. initSDK and
 * initGarviTiaSDK create the clients that the other methods use, so they must run first.
 */
package com.norvera.kworld.gamechannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.garvitia.android.Garvitia;
import com.garvitia.android.common.Constants;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.model.Account;
import com.norvera.kworld.androiddrv.ActivityKernel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The Google Play channel of this game: logon through the Garvitia account SDK and payment through
 * Google Play Billing.
 */
public class GameChannelGooglePlay extends GameChannel implements PurchasesUpdatedListener
{
	protected Garvitia mGarvitia;
	protected BillingClient mBillingClient;
	/**
	 * The engine's info of the payment in progress.
	 */
	protected HashMap<String, Object> mPayingInfo;

	public GameChannelGooglePlay(ActivityKernel activity)
	{
		super(activity);
	}

	@Override
	protected void initSDK(Bundle savedInstanceState)
	{
		// Play Billing requires enablePendingPurchases to build the client. The channel itself is
		// the purchases listener, so every purchase result arrives at onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
	}

	@Override
	public void initGarviTiaSDK(Bundle savedInstanceState)
	{
		mGarvitia = Garvitia.getInstance(mActivity);
		// The account SDK gets the activity's saved state before any login is started.
		mGarvitia.onCreate(mActivity, savedInstanceState);
	}

	/**
	 * A login reaches the engine as a logon, and the floating action button is shown; a closed
	 * login screen reaches it as not logged on.
	 */
	@Override
	protected void logonSDK()
	{
		mGarvitia.login(mActivity, new AuthenticationListener()
		{
			@Override
			public void onAuthenticated(int resultCode, Account account)
			{
				HashMap<String, Object> info = new HashMap<String, Object>();
				// A success code with a null account still counts as not logged on, so the engine
				// then gets only IsLogon false.
				boolean isLogon = (resultCode == Constants.ECSuccess && account != null);
				info.put("IsLogon", isLogon);
				if (isLogon)
				{
					info.put("SessionID", account.getToken());
					info.put("UserID", account.getId());
					info.put("UserName", account.getUsername());
					// Derived from the int flag: 1 gives true, any other value gives false.
					info.put("IsGuest", account.getIsPlayNow() == 1);
				}
				postLogon(new PostLogonRunnable(info));
				if (isLogon)
				{
					mGarvitia.showFloatingAction(mActivity);
				}
			}
		});
	}

	/**
	 * Buys the product of the engine's payment info through Google Play Billing.
	 */
	@Override
	protected void paySDK(Message message)
	{
		// The map is kept because onPurchasesUpdated, which the billing client calls later, reads
		// ProductPrice from it.
		mPayingInfo = (HashMap<String, Object>)message.obj;
		final String productID = (String)mPayingInfo.get("ProductID");
		// A new connection is started for each payment, and only a successful setup leads on to
		// the product lookup.
		mBillingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					postPaid(false);
					return;
				}
				SkuDetailsParams params = SkuDetailsParams.newBuilder()
						.setSkusList(Collections.singletonList(productID))
						.setType(BillingClient.SkuType.INAPP)
						.build();
				// Looks up exactly the one in-app product. An error or an empty answer ends the
				// payment as unpaid before any billing screen opens.
				mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
				{
					@Override
					public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
					{
						if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
								|| skuDetailsList == null || skuDetailsList.isEmpty())
						{
							postPaid(false);
							return;
						}
						BillingFlowParams flowParams = BillingFlowParams.newBuilder()
								.setSkuDetails(skuDetailsList.get(0))
								.build();
						// The result of this flow is not returned here; it comes back through
						// onPurchasesUpdated.
						mBillingClient.launchBillingFlow(mActivity, flowParams);
					}
				});
			}

			// A dropped connection posts nothing to the engine.
			@Override
			public void onBillingServiceDisconnected()
			{
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		// A cancelled or failed purchase, or an OK answer with no purchases, is reported once as
		// unpaid.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null
				|| purchases.isEmpty())
		{
			postPaid(false);
			return;
		}
		// Each purchase gives one paid notice followed by one product result, so two purchases
		// give two of each.
		for (Purchase purchase : purchases)
		{
			postPaid(true);

			HashMap<String, Object> info = new HashMap<String, Object>();
			info.put("orderId", purchase.getOrderId());
			// Only the first SKU of the purchase is reported as productId.
			info.put("productId", purchase.getSkus().get(0));
			info.put("token", purchase.getPurchaseToken());
			// String.valueOf turns the engine's price object into text; a missing price becomes
			// the text "null".
			info.put("money", String.valueOf(mPayingInfo.get("ProductPrice")));
			// The purchase time in milliseconds since the epoch, as text.
			info.put("timeSp", String.valueOf(purchase.getPurchaseTime()));
			postBuyProductResult(new PostBuyProductResultRunnable(info));
		}
	}

	protected void postPaid(boolean isPaid)
	{
		HashMap<String, Object> info = new HashMap<String, Object>();
		// The key keeps the spelling IsPaied; renaming it changes what the receiving side finds.
		info.put("IsPaied", isPaid);
		postPay(new PostPayRunnable(info));
	}

	@Override
	public void onStart()
	{
		mGarvitia.onStart(mActivity);
	}

	@Override
	public void onStop()
	{
		mGarvitia.onStop(mActivity);
	}

	@Override
	public void onDestroy()
	{
		mGarvitia.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mGarvitia.onActivityResult(mActivity, requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		mGarvitia.onConfigurationChanged(newConfig);
	}

	/**
	 * The account SDK gets the key first; when it does not use it, the engine does.
	 */
	@Override
	public void onBackPressed()
	{
		if (!mGarvitia.onBackPressed())
		{
			handlePressBackBtn(null);
		}
	}
}
