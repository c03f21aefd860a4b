package com.privirix.sdk.addition.purchase;

import android.os.Handler;
import android.os.Looper;

import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class PurchaseUtil$1 implements Runnable
	{

		public void run()
		{
			QCLogger.d("Begin Load Purchase Info");
			
			String project_id = ToolUtil.FindManifestData("PurchaseInfoFile");
			if (project_id == null || project_id.equalsIgnoreCase("{PurchaseInfoFile}"))
			{
				QCLogger.d("Not found Purchase Info File");
				return;
			}
			QCLogger.d("PurchaseInfoFile is " + project_id);

			try
			{
				String respose = "";
				if (project_id.contains("http://") || project_id.contains("https://"))
				{
					ArrayList<NameValuePair> par = new ArrayList<NameValuePair>();
					String bundle_id = ToolUtil.GetBundleIdentifier();
					par.add(new KeyValuePair("bundle_id", bundle_id));
					par.add(new KeyValuePair("ver", ToolUtil.GetBundleVersion()));
					par.add(new KeyValuePair("build", String.valueOf(ToolUtil.GetBundleVersionCode())));
					respose = ToolUtil.ToWebService(project_id, "POST", par);
				}
				else
				{
					InputStream is = ToolUtil.currentActivity.getResources().getAssets().open(project_id);
					int len = is.available();
					byte[] buffer = new byte[len];
					is.read(buffer);
					respose = EncodingUtils.getString(buffer, "UTF-8");
				}

				QCLogger.d("PurchaseInfo: \r\n " + respose);

				JSONObject rsp_json = new JSONObject(respose);
				JSONArray purchase_json_array = rsp_json.getJSONArray("purchases");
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
	}
