/*
 * Checks StoreManager through JNI's store calls against a Billing service bound in Robolectric. It
 * covers the prices and owned products loaded by InitializeStore, the states a purchase goes
 * through, and unbinding when the activity is destroyed. Billing answers every call with a fixed
 * bundle, except getBuyIntent, whose response code the test sets before each buy. Transaction
 * states come back as ints and are compared with the ordinals of StoreManager.TransactionState.
 */
package com.brirelio.simplerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest
{
	private static final int IN_PROGRESS = StoreManager.TransactionState.TS_InProgress.ordinal();
	private static final int COMPLETE = StoreManager.TransactionState.TS_Complete.ordinal();
	private static final int FAIL = StoreManager.TransactionState.TS_Fail.ordinal();

	/** The test's own billing service: prices for fuel and wings, wings bought before. */
	private static class Billing extends IInAppBillingService.Stub
	{
		int buyResponse;

		private static Bundle Response(int code)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", code);
			return bundle;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
		{
			// StoreManager must ask for exactly the products given to InitializeStore, split at
			// the tab.
			assertEquals(Arrays.asList("fuel", "wings"), skus.getStringArrayList("ITEM_ID_LIST"));
			Bundle bundle = Response(0);
			bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>(Arrays.asList(
					"{\"productId\":\"fuel\",\"price\":\"$1.99\"}", "{\"productId\":\"wings\",\"price\":\"$0.99\"}")));
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle bundle = Response(buyResponse);
			// StoreManager launches this pending intent as the purchase screen; its action only
			// names the product.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle bundle = Response(0);
			// Only wings counts as bought before.
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("wings")));
			return bundle;
		}
	}

	private ActivityController<MainActivity> _controller;
	private final Billing _billing = new Billing();

	@Before
	public void start() throws Exception
	{
		_controller = Launcher.Launch(null);
	}

	private void initialize(boolean bound)
	{
		// Binds the billing action on the store's package to this Billing; without it, no service
		// answers the bind.
		if (bound)
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "Billing"), _billing);
		assertEquals(0, JNI.InitializeStore("fuel\twings"));
		// Robolectric posts the service connection to the main looper, so prices and purchases are
		// loaded only after idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent purchase(String data)
	{
		return new Intent().putExtra("INAPP_PURCHASE_DATA", data);
	}

	@Test
	public void initializeLoadsPricesAndRestoresPurchases()
	{
		initialize(true);

		assertEquals("$1.99", JNI.GetProductPrice("fuel"));
		assertEquals("$0.99", JNI.GetProductPrice("wings"));
		assertTrue(JNI.IsProductPurchased("wings"));
		assertFalse(JNI.IsProductPurchased("fuel"));
	}

	@Test
	public void withoutServiceNothingIsPricedOrBought()
	{
		initialize(false);

		assertEquals("", JNI.GetProductPrice("fuel"));
		assertFalse(JNI.IsProductPurchased("wings"));
		// Without a service a buy fails at once instead of staying in progress.
		assertEquals(FAIL, JNI.GetTransactionState(JNI.BuyProduct("fuel")));
	}

	@Test
	public void buyingFollowsResponseAndPurchaseResult()
	{
		initialize(true);
		MainActivity activity = _controller.get();

		// A response of 7 completes the transaction at once and marks the product bought; 1 fails
		// it, and an unknown transaction id such as 99 also reads as a failure.
		_billing.buyResponse = 7;
		assertEquals(COMPLETE, JNI.GetTransactionState(JNI.BuyProduct("fuel")));
		assertTrue(JNI.IsProductPurchased("fuel"));
		_billing.buyResponse = 1;
		assertEquals(FAIL, JNI.GetTransactionState(JNI.BuyProduct("shield")));
		assertEquals(FAIL, JNI.GetTransactionState(99));

		_billing.buyResponse = 0;
		// Response 0 leaves the transaction in progress and starts the purchase screen for a
		// result, with request code 1000 plus the transaction id.
		int bought = JNI.BuyProduct("shield");
		assertEquals(IN_PROGRESS, JNI.GetTransactionState(bought));
		assertEquals(1000 + bought, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// 999 matches no transaction, so this result is ignored and shield stays unbought.
		activity.onActivityResult(999, Activity.RESULT_OK, purchase("{\"productId\":\"shield\"}"));
		assertFalse(JNI.IsProductPurchased("shield"));
		activity.onActivityResult(1000 + bought, Activity.RESULT_OK, purchase("{\"productId\":\"shield\"}"));
		assertEquals(COMPLETE, JNI.GetTransactionState(bought));
		assertTrue(JNI.IsProductPurchased("shield"));

		// A cancelled result and purchase data that is not JSON both end in failure, and neither
		// marks laser bought.
		int cancelled = JNI.BuyProduct("laser"), garbled = JNI.BuyProduct("laser");
		activity.onActivityResult(1000 + cancelled, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(1000 + garbled, Activity.RESULT_OK, purchase("not json"));
		assertEquals(FAIL, JNI.GetTransactionState(cancelled));
		assertEquals(FAIL, JNI.GetTransactionState(garbled));
		assertFalse(JNI.IsProductPurchased("laser"));
	}

	@Test
	public void destroyUnbindsConnectedService()
	{
		initialize(true);

		_controller.pause().stop().destroy();

		// Destroying the activity unbinds the one connection made at initialize.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
