/*
 * Loads the game's purchase catalogue on a background thread into the shared allPurchaseItem list,
 * then calls the registered InitCallback. The catalogue comes either from a URL, posted with the
 * app's bundle id, version name and version code, or from a packaged asset. Any exception during a
 * load schedules a new attempt two seconds later. GetAllSkus and findPurchase read the list under
 * the same lock that guards its refill. PrePurchase posts a transaction to the PREPURCHASE_URL
 * server and passes the returned code and pre-order id to a handler on its own worker thread.
 */
package com.privirix.sdk.addition.purchase;

import android.os.Handler;
import android.os.Looper;

import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内购配置: 加载游戏的内购项目, 向游戏服务器预下单
 */
public class PurchaseUtil {
	public static final ArrayList<PurchaseItem> allPurchaseItem = new ArrayList<PurchaseItem>();
	public static PurchaseInitCallbackInterface InitCallback;

	public static void SetCallback(PurchaseInitCallbackInterface callback) {
		InitCallback = callback;
	}

	public static void init() {
		new Thread(new Runnable()
		{
		public void run()
		{
			QCLogger.d("Begin Load Purchase Info");
			
			// A missing entry, or the literal {PurchaseInfoFile} placeholder, ends the load with
			// no retry and no callback.
			String info_file = ToolUtil.FindManifestData("PurchaseInfoFile");
			if (info_file == null || info_file.equalsIgnoreCase("{PurchaseInfoFile}"))
			{
				QCLogger.d("Not found Purchase Info File");
				return;
			}
			QCLogger.d("PurchaseInfoFile is " + info_file);

			try
			{
				String response = "";
				if (info_file.contains("http://") || info_file.contains("https://"))
				{
					ArrayList<NameValuePair> par = new ArrayList<NameValuePair>();
					String bundle_id = ToolUtil.GetBundleIdentifier();
					par.add(new KeyValuePair("bundle_id", bundle_id));
					par.add(new KeyValuePair("ver", ToolUtil.GetBundleVersion()));
					par.add(new KeyValuePair("build", String.valueOf(ToolUtil.GetBundleVersionCode())));
					// ToWebService returns an empty string on failure, which the JSON parse below
					// rejects, sending this attempt to the retry path.
					response = ToolUtil.ToWebService(info_file, "POST", par);
				}
				else
				{
					InputStream is = ToolUtil.currentActivity.getResources().getAssets().open(info_file);
					int len = is.available();
					byte[] buffer = new byte[len];
					is.read(buffer);
					response = EncodingUtils.getString(buffer, "UTF-8");
				}

				QCLogger.d("PurchaseInfo: \r\n " + response);

				JSONObject rsp_json = new JSONObject(response);
				// The reply must be an object with a purchases array. Each entry needs sku, name,
				// desc, currency and price, plus integer type and amount; otherwise the attempt
				// throws and is retried.
				JSONArray purchase_json_array = rsp_json.getJSONArray("purchases");
				// Clearing and refilling under the list's lock keeps GetAllSkus and findPurchase
				// from reading it mid-rebuild.
				synchronized(PurchaseUtil.allPurchaseItem){
					PurchaseUtil.allPurchaseItem.clear();
					
					for (int ix = 0; ix < purchase_json_array.length(); ix++)
					{
						JSONObject purchase_json = purchase_json_array.getJSONObject(ix);
						PurchaseItem item = new PurchaseItem();
						item.sku = purchase_json.getString("sku");
						item.name = purchase_json.getString("name");
						item.desc = purchase_json.getString("desc");
						item.currency = purchase_json.getString("currency");
						item.price = purchase_json.getString("price");
						item.type = purchase_json.getInt("type");
						item.amount = purchase_json.getInt("amount");
						// Optional fields keep the PurchaseItem's initial values when absent.
						if(purchase_json.has("country")){
							item.country = purchase_json.getString("country");
						}
						if(purchase_json.has("channel")){
							item.channel = purchase_json.getString("channel");
						}
						if(purchase_json.has("icon")){
							item.icon = purchase_json.getString("icon");
						}
						if(purchase_json.has("unitName"))
						    item.unitName=purchase_json.getString("unitName");
						if(purchase_json.has("isMonth"))
						    item.isMonth=purchase_json.getInt("isMonth");
						
						PurchaseUtil.allPurchaseItem.add(item);
					}
				}

				QCLogger.d("\u5728PurchaseUtil\u4e2d\u6ce8\u518c\u56de\u8c03\u4e4b\u524d");
				// Runs on this worker thread and only after a successful load. A callback
				// registered after this point is not called for this load.
				if (PurchaseUtil.InitCallback != null)
				{
					QCLogger.d("\u5728PurchaseUtil\u4e2d\u6ce8\u518c\u56de\u8c03");
					PurchaseUtil.InitCallback.OnInitSuccess();
				}
			}
			catch (Exception e)
			{
				QCLogger.i(e.toString());
				QCLogger.i("\u8bfb\u53d6\u5185\u8d2d\u914d\u7f6e\u6587\u4ef6\u5931\u8d25, 2\u79d2\u540e\u91cd\u65b0\u83b7\u53d6");
				//如果失败了就再次进行获取
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						PurchaseUtil.init();
					}
				}, 2000);
			}
		}
		}).start();
	}

	/**
	 * Returns a new array of SKUs in catalogue order; it is empty before the first successful
	 * load.
	 */
	public static String[] GetAllSkus() {
		synchronized (allPurchaseItem) {
			String[] skus = new String[allPurchaseItem.size()];
			for (int ix = 0; ix < skus.length; ix++) {
				skus[ix] = allPurchaseItem.get(ix).sku;
			}
			return skus;
		}
	}

	/**
	 * Returns the first item whose type and amount both match, or null. For example, type 1 and
	 * amount 50 finds gems_50 in the test catalogue.
	 */
	public static PurchaseItem findPurchase(int type, int amount) {
		synchronized (allPurchaseItem) {
			for (PurchaseItem item : allPurchaseItem) {
				if (item.type == type && item.amount == amount) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The handler is called on the new thread, not the UI thread.
	 */
	public static void PrePurchase(final String channelid, final String channel, final PurchaseTransaction trans,
			final PrePurchaseHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<NameValuePair> par = new ArrayList<NameValuePair>();
				par.add(new KeyValuePair("account", trans.account));
				par.add(new KeyValuePair("role", trans.role));
				par.add(new KeyValuePair("server", trans.server));
				par.add(new KeyValuePair("order", trans.order));
				par.add(new KeyValuePair("sku", trans.item.sku));
				par.add(new KeyValuePair("type", String.valueOf(trans.item.type)));
				par.add(new KeyValuePair("amount", String.valueOf(trans.item.amount)));
				par.add(new KeyValuePair("price", trans.item.price));
				par.add(new KeyValuePair("currency", trans.item.currency));
				par.add(new KeyValuePair("channel", channel));
				par.add(new KeyValuePair("platform", channelid));
				// The endpoint comes from the PREPURCHASE_URL manifest entry. The request carries
				// the player, order and item fields, plus the channel and the channelid sent as
				// platform.
				String response = ToolUtil.ToWebService(ToolUtil.FindManifestData("PREPURCHASE_URL"), "POST", par);
				QCLogger.d("PrePurchase: " + response);
				Map<String, String> rsp = ToolUtil.ParseJsonToMap(response);
				// A reply without ret, including the empty string from a failed request, is
				// reported as SYSTEM_ERROR (ordinal 1).
				if (!rsp.containsKey("ret")) {
					handler.handle(QCErrorCode.SYSTEM_ERROR.ordinal(), trans);
					return;
				}
				// Set from preorder, or null when the reply lacks it, before the handler sees the
				// transaction.
				trans.preOrder = rsp.get("preorder");
				// The server's ret value is parsed as an integer and passed on unchanged.
				handler.handle(Integer.parseInt(rsp.get("ret")), trans);
			}
		}).start();
	}
}
