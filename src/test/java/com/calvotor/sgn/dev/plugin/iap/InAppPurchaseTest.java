/*
 * Tests drive the in-app purchase plug-in the way Unity does, on a running HeavenAppActivity. Each
 * test resets the process-wide singletons, builds the activity and points the callback at an
 * IAPObserver receiver. It then reads what reached Unity from the log entries under
 * UnityPlayer.TAG. The store's behaviour comes from IabHelper's static settings: added products,
 * owned purchases and setPaying. storeAnswers plays back the store screen's result. Consumption
 * finishes later, so waitForPurchases polls the purchase count.
 */
package com.calvotor.sgn.dev.plugin.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.calvotor.sgn.dev.plugin.FrameworkHook;
import com.calvotor.sgn.dev.plugin.application.BundleVersion;
import com.calvotor.sgn.dev.plugin.atom.AtomHandler;
import com.calvotor.sgn.dev.plugin.iap.billing.util.IabHelper;
import com.calvotor.sgn.dev.plugin.iap.billing.util.Purchase;
import com.calvotor.sgn.dev.plugin.iap.billing.util.SkuDetails;
import com.calvotor.sgn.dev.plugin.pref.IAPCallbackUnity;
import com.calvotor.sgn.dev.plugin.pref.IAPDefinition;
import com.calvotor.sgn.heaven.HeavenAppActivity;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** In-app purchase as Unity drives it on the running HeavenAppActivity. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	private HeavenAppActivity activity;
	private InAppPurchase iap;

	@Before
	public void setUp() {
		// Resets every singleton the purchase path touches, so no test sees another's plug-ins or
		// store state.
		FrameworkHook.Destroy();
		InAppPurchase.Destroy();
		AtomHandler.Destroy();
		BundleVersion.Destroy();
		IabHelper.reset();
		// An empty key leaves billing off, so only tests that set a key before IabSetup get a
		// working store.
		IAPDefinition.setBase64encodedpublickey("");
		// setup() runs create, start and resume, and that is what makes the activity build its
		// plug-ins before Instance() is read.
		activity = Robolectric.buildActivity(HeavenAppActivity.class).setup().get();
		// The receiver names fix the text prefixes asserted below, for example
		// "IAPObserver.OnSuccess(tx-2)".
		iap = InAppPurchase.Instance();
		((IAPCallbackUnity) iap.getCallback()).setRecieverClass("IAPObserver", "OnProducts", "OnSuccess", "OnFailure",
				"OnRestore", "OnDeferred");
		// Drops the log entries written during setup, so lastToUnity sees only messages caused by
		// the test.
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		IabHelper.reset();
		IAPDefinition.setBase64encodedpublickey("");
	}

	/**
	 * Idles the main looper first, so messages posted for Unity are delivered and logged before
	 * they are read.
	 */
	private static List<ShadowLog.LogItem> unity() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowLog.getLogsForTag(UnityPlayer.TAG);
	}

	/**
	 * Throws if nothing has reached Unity yet, because get(-1) is out of range.
	 */
	private static String lastToUnity() {
		List<ShadowLog.LogItem> logs = unity();
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * Fails unless the plug-in started the store screen with ACTION_PURCHASE and RC_REQUEST, then
	 * delivers resultCode with an empty Intent as the store's answer.
	 */
	private void storeAnswers(int resultCode) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(IabHelper.ACTION_PURCHASE, request.intent.getAction());
		assertEquals(InAppPurchase.RC_REQUEST, request.requestCode);
		shadow.receiveResult(request.intent, resultCode, new Intent());
	}

	/**
	 * Polls for up to 300 rounds of 10 ms, about 3 s, idling the main looper each round, and fails
	 * if the count never reaches the target.
	 */
	private void waitForPurchases(int count) throws InterruptedException {
		for (int i = 0; i < 300 && iap.getPurchaseNum() != count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, iap.getPurchaseNum());
	}

	@Test
	public void withoutAKeyBillingStaysOff() {
		// With no key, starting, checking and consuming all answer false.
		activity.IabSetup();
		assertFalse(iap.StartPurchase("gem100", "tx-1"));
		assertFalse(iap.canMakePayments());
		assertFalse(iap.consumePurchase("tx-1"));
	}

	@Test
	public void productsPurchaseAndConsume() throws Exception {
		IAPDefinition.setBase64encodedpublickey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		activity.IabSetup();
		IabHelper.addProduct(new SkuDetails("gem100", "100 Gems", "$0.99", "USD", 990000L));
		// Only gem100 was added, so the unknown gem999 is left out and detail holds one entry.
		iap.getItemDetails("gem100,gem999");
		String products = lastToUnity();
		assertTrue(products, products.startsWith("IAPObserver.OnProducts("));
		// The 23 characters of "IAPObserver.OnProducts(" and the closing parenthesis are cut off,
		// leaving the URL-encoded JSON to decode.
		JSONArray detail = new JSONObject(URLDecoder.decode(products.substring(23, products.length() - 1), "UTF-8"))
				.getJSONArray("detail");
		assertEquals(1, detail.length());
		assertEquals("gem100", detail.getJSONObject(0).getString("product_id"));
		assertEquals(990000L, detail.getJSONObject(0).getLong("price_amount"));
		assertTrue(iap.canMakePayments());

		// The store answers unpaid.
		assertTrue(iap.StartPurchase("gem100", "tx-1"));
		// RESULT_OK alone is not a payment: with paying off, Unity gets OnFailure and nothing is
		// recorded.
		storeAnswers(Activity.RESULT_OK);
		assertEquals("IAPObserver.OnFailure(tx-1)", lastToUnity());
		assertEquals(0, iap.getPurchaseNum());

		IabHelper.setPaying(true);
		assertTrue(iap.StartPurchase("gem100", "tx-2"));
		storeAnswers(Activity.RESULT_OK);
		assertEquals("IAPObserver.OnSuccess(tx-2)", lastToUnity());
		assertEquals(1, iap.getPurchaseNum());
		// An index past the end gives "" rather than throwing.
		assertEquals("tx-2", iap.getPurchaseID(0));
		assertEquals("", iap.getPurchaseID(1));
		JSONObject transaction = new JSONObject(URLDecoder.decode(iap.getTransactionString("tx-2"), "UTF-8"));
		assertEquals("gem100", transaction.getString("product_id"));
		// The transaction's data field is the Base64 receipt, and its developerPayload carries the
		// id given to StartPurchase.
		JSONObject receipt = new JSONObject(new String(Base64.decode(transaction.getString("data"), Base64.DEFAULT)));
		assertEquals("tx-2", receipt.getString("developerPayload"));
		assertEquals(null, iap.getTransactionString("tx-unknown"));

		assertTrue(iap.consumePurchase("tx-2"));
		// Consuming finishes later, so the count is polled down to zero.
		waitForPurchases(0);
	}

	@Test
	public void ownedPurchasesAreListedAndConsumedAll() throws Exception {
		IAPDefinition.setBase64encodedpublickey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		activity.IabSetup();
		// Owned purchases are loaded during getItemDetails, and the list keeps the order in which
		// they were added.
		IabHelper.addOwnedPurchase(new Purchase("gem100", "tx-a"));
		IabHelper.addOwnedPurchase(new Purchase("gem500", "tx-b"));
		iap.getItemDetails("gem100");
		// gem100 was never added as a product, so the payload decodes to {"detail":[]}, while both
		// owned purchases still count.
		assertEquals("IAPObserver.OnProducts(%7B%22detail%22%3A%5B%5D%7D)", lastToUnity());
		assertEquals(2, iap.getPurchaseNum());
		assertEquals("tx-a", iap.getPurchaseID(0));

		iap.consumePurchaseAll();
		waitForPurchases(0);
	}
}
