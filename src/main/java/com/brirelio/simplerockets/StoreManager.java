/*
 * Wraps the in-app billing service for one activity. InitializeStore binds the service, and once
 * it connects, product prices and already owned items are loaded into in-memory lists. BuyProduct
 * hands out an increasing transaction id and launches the purchase screen with that id plus 1000
 * as the request code. The activity must pass the result to OnPurchaseResult, which subtracts 1000
 * to find the transaction and records its outcome. Callers poll GetTransactionState and
 * IsProductPurchased, which read the shared tables these paths fill, and OnActivityDestroyed
 * releases the binding.
 */
package com.brirelio.simplerockets;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class StoreManager {
	
	/**
	 * Pairs a product id with the price text from the billing service; Price stays "" until
	 * details arrive.
	 */
	public class StoreProduct
	{
		public String ProductId;
		public String Price;
	}
	
	Activity _activity;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; calls made while it
	 * is null throw and are caught as failures.
	 */
	IInAppBillingService _service;
	ServiceConnection _serviceConnection;
	/**
	 * Last id handed out; ids start at 1 because it is incremented before use.
	 */
	int _transactionId = 0;
	
	ArrayList<StoreProduct> _products;
	ArrayList<String> _purchasedItems;
	
	/**
	 * Maps a transaction id to its latest state; ids not recorded here read as TS_Fail.
	 */
	Hashtable<Integer, TransactionState> _transactions = new Hashtable<Integer, TransactionState>();
	
	enum TransactionState
	{
		/**
		 * GetTransactionState returns the ordinal, so callers see 0 in progress, 1 complete, 2
		 * failed and 3 canceled; reordering these changes that contract.
		 */
		TS_InProgress, TS_Complete, TS_Fail, TS_Canceled
	}
	
	public StoreManager(Activity activity)
	{
		_activity = activity;
		_products = new ArrayList<StoreProduct>();
		_purchasedItems = new ArrayList<String>();
	}
	
	public void OnActivityDestroyed() {
    	// The service is only set after a connection, so this skips unbinding when the store never
    	// connected or has disconnected.
    	if (_service != null) {
    		_activity.unbindService(_serviceConnection);
    	}		
	}	
	
	public String GetProductPrice(String productId) {
		// Returns "" for unknown ids and for products whose details never loaded.
		String price = "";
		for (int i=0; i < _products.size(); i++) {
			if (_products.get(i).ProductId.equals(productId)) {
				price = _products.get(i).Price;
				break;
			}
		}
		return price;
	}
	
	public int BuyProduct(String productId) {
		// Incremented first, so even a failed attempt gets its own id, which is recorded below and
		// returned.
		_transactionId++;	
		try {
			Bundle buyIntentBundle = _service.getBuyIntent(3, _activity.getPackageName(), 
					productId, "inapp", "test-code-123");
			
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
			// 7: item already owned, 0: OK
			if (responseCode == 7) {
				// An owned item counts as a finished purchase and is added to the owned list
				// without duplicates.
				UpdateTransaction(_transactionId, TransactionState.TS_Complete);
				if (!_purchasedItems.contains(productId)) {
					_purchasedItems.add(productId);
				}
			} else if (responseCode != 0) {
				UpdateTransaction(_transactionId, TransactionState.TS_Fail);
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The request code carries the id plus 1000; for example, transaction 3 becomes
				// 1003, and OnPurchaseResult maps it back to 3.
				_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
				   _transactionId+1000, new Intent(), 0, 0, 0);
				// Stays in progress until OnPurchaseResult records the outcome.
				UpdateTransaction(_transactionId, TransactionState.TS_InProgress);
			}
		} catch (Exception e) {
			// Also covers calls made before the service connects, when _service is null.
			UpdateTransaction(_transactionId, TransactionState.TS_Fail);
		}
		
		return _transactionId;
	}
	
	public int GetTransactionState(int transactionId) {
		TransactionState state = TransactionState.TS_Fail;

		if (_transactions.containsKey(transactionId))
		{
			state = _transactions.get(transactionId);
		}		
		return state.ordinal();
	}
	
	public void UpdateTransaction(int id, TransactionState state) {
		_transactions.put(id, state);
	}
	
	private void LoadProducts(String[] productIds) {
		// Every requested id gets an entry with an empty price first, so GetProductPrice knows the
		// id even if the query below fails.
		_products.clear();
		ArrayList<String> productIdArrayList = new ArrayList<String>();
		for (int i=0; i<productIds.length; i++) {
			StoreProduct product = new StoreProduct();
			product.ProductId =  productIds[i];
			product.Price = "";
			_products.add(product);
			productIdArrayList.add(productIds[i]);
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", productIdArrayList);
		try {
			Bundle skuDetails = _service.getSkuDetails(3, 
					_activity.getPackageName(), "inapp", querySkus);			
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				Log.d("SimpleRockets", "LoadProducts successful.");
				ArrayList<String> responseList
				   = skuDetails.getStringArrayList("DETAILS_LIST");

				// Details for ids not in the list are ignored; matching is by exact product id.
				for (String thisResponse : responseList) {
				  JSONObject object = new JSONObject(thisResponse);
				  String sku = object.getString("productId");
				  String price = object.getString("price");
				  for (int i=0; i < _products.size(); i++) {
					  if (_products.get(i).ProductId.equals(sku)) {
						  _products.get(i).Price = price;
					  }
				  }
				}				
			}
			
			// DEBUG
			for (int i=0; i<_products.size(); i++) {
				Log.d("SimpleRockets", "Product '" + 
						_products.get(i).ProductId + "', Price = " + 
			_products.get(i).Price);
			}
				
		} catch (Exception e) {				
		}
	}
	
	public void OnPurchaseResult(int requestCode, int resultCode, Intent data) {
		// Reverses the offset added in BuyProduct.
		int transactionId = requestCode-1000;		
		Log.d("SimpleRockets", "OnPurchaseResult: Result Code is " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
        	try {
	        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        	JSONObject object = new JSONObject(purchaseData);
	        	String productId = object.getString("productId");
	        	Log.d("SimpleRockets", "Product purchased " + productId);
	        	// The id is read from the returned purchase JSON rather than from the transaction,
	        	// so the owned list gets the item actually bought.
	        	if (!_purchasedItems.contains(productId)) {
	        		_purchasedItems.add(productId);
	        	}		               	
	        	UpdateTransaction(transactionId, TransactionState.TS_Complete);
        	} catch (Exception e) {
        		Log.d("SimpleRockets", "Failed to parse purchase data.");
        		UpdateTransaction(transactionId, TransactionState.TS_Fail);
        	}        
        } else {
        	// Any result other than OK, including the user backing out, records TS_Fail.
        	UpdateTransaction(transactionId, TransactionState.TS_Fail);
        }
	}	
	
	public boolean IsProductPurchased(String productId) {
		return _purchasedItems.contains(productId);
	}
	
	private void GetPreviousPurchases() {
		try {
			Bundle ownedItems = _service.getPurchases(3, _activity.getPackageName(), "inapp", null);			   
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				Log.d("SimpleRockets", "Restore purchase successful.");
				ArrayList<String> products = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");				
				// Adds the returned items to the list that IsProductPurchased checks.
				_purchasedItems.addAll(products);
				for (int i=0; i<products.size(); i++) {
					Log.d("SimpleRockets", "Restored previous purchase: "
							+ products.get(i));
				}
			}			
		} catch (Exception e) {
		}			
	}
	
	public void InitializeStore(final String tabDelimitedProductIds) {
		Log.d("SimpleRockets", "Android: Initialize Store");
		// Ids arrive as one tab-separated string; for example, "a\tb" gives ["a", "b"].
		final String[] productIds = tabDelimitedProductIds.split("\t");
		
    	_serviceConnection = new ServiceConnection() {
    		@Override
    		public void onServiceDisconnected(ComponentName name) {
    			_service = null;
    			Log.d("SimpleRockets", "Service Disconnected");
    		}
    		@Override
    		public void onServiceConnected(ComponentName name, IBinder service) {
    			_service = IInAppBillingService.Stub.asInterface(service);    	
    			// Runs on connect, after _service is set; prices load before owned items are
    			// restored.
    			LoadProducts(productIds);
    			GetPreviousPurchases();
    			Log.d("SimpleRockets", "Service Connected");    
    		}
    	};		
		_activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				_serviceConnection, Context.BIND_AUTO_CREATE);	
	}
}
