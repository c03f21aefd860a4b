/*
 * Asks a version server for a newer build on a background thread at creation and, depending on the
 * reply, shows a forced or an optional update dialog. The JSON reply is flattened into a string
 * map that also supplies every dialog title, message and button label. Accepting the update either
 * opens update_url in a view intent and exits, or downloads the file with a progress dialog into
 * update.apk and launches the package installer. The last non-zero result code is kept in a static
 * field read through getUpdateCode.
 */
package com.privirix.sdk.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateManager extends QCAddition {

	/**
	 * Set only when the server returns a non-zero result; stays 0 if the check fails or no update
	 * is offered.
	 */
	private static int checkUpdateCode = 0;// 0为不需要更新

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The network check runs on its own thread so onCreate returns at once; dialogs are later
		// posted to the UI thread.
		new Thread(new Runnable() {
			@SuppressLint("DefaultLocale")
			@SuppressWarnings("deprecation")
			public void run() {
				String checkURL = ToolUtil.FindManifestData("VERSION_MANAGER_URL");
				String bundleId = ToolUtil.GetBundleIdentifier();
				String version = ToolUtil.GetBundleVersion();
				int vercode = ToolUtil.GetBundleVersionCode();
				// The log shows a query-string form, but the request is a POST carrying the same
				// three fields.
				QCLogger.i(String.format("start check update %s?bundle_id=%s&version=%s&version_code=%d", checkURL, bundleId, version, vercode));
				ArrayList<NameValuePair> post_nvps = new ArrayList<NameValuePair>();
				post_nvps.add(new KeyValuePair("bundle_id", bundleId));
				post_nvps.add(new KeyValuePair("version", version));
				post_nvps.add(new KeyValuePair("version_code", String.valueOf(vercode)));
				String check_res = ToolUtil.ToWebService(checkURL, "POST", post_nvps);
				QCLogger.i("check update res is " + check_res);
				// 解析
				if (check_res == null || check_res.length() == 0)
					return;
				// All values come back as strings; a missing "result" key means no dialog, and a
				// non-numeric one makes parseInt throw and ends the thread.
				Map<String, String> parsed_map = ToolUtil.ParseJsonToMap(check_res);
				if (parsed_map.containsKey("result")) {
					// 0 means no update, 2 selects the forced dialog and any other value the
					// optional one; for example result 1 goes to doNormalUpdate.
					int result = Integer.parseInt(parsed_map.get("result"));
					if (result == 0)
						return;
					QCLogger.i("check update result" + result);
					checkUpdateCode = result;

					String updateVer = parsed_map.get("ver");
					String updateType = parsed_map.get("update_type");
					final String updateFile = parsed_map.get("update_url");

					// The title is prefix plus version, e.g. "New version " and "2.1" give "New
					// version 2.1"; a missing key appears as the text "null".
					String findNewVerDescPrefix = parsed_map.get("findNewVerDesc");
					// 查找到新版本标题
					final String title = findNewVerDescPrefix + updateVer;

					// haveNewVerDesc is the fallback message; a "desc" entry, URL-decoded as
					// UTF-8, replaces it, and a decode failure silently keeps the fallback.
					String updateDesc = parsed_map.get("haveNewVerDesc");
					try {
						if (parsed_map.containsKey("desc"))
							updateDesc = URLDecoder.decode(parsed_map.get("desc"), "UTF-8");
					} catch (Exception e) {
					}

					// 发现新版本，提示用户更新
					if (result == 2) {
						// The worker thread stops here; the rest happens in dialog callbacks.
						doForceUpdate(title, updateDesc, updateType, updateFile, parsed_map);
					} else {
						doNormalUpdate(title, updateDesc, updateType, updateFile, parsed_map);
					}
				}
			}
		}).start();
	}

	// 强更
	@SuppressWarnings("deprecation")
	private void doForceUpdate(final String title, final String updateDesc, final String updateType, final String updateFile, final Map<String, String> parsed_map) {
		ToolUtil.runOnUIThread(new Runnable() {
			public void run() {
				// With setCancelable(false) and no neutral button, the user can only upgrade or
				// quit, and quitting ends the process.
				new AlertDialog.Builder(ToolUtil.currentActivity).setCancelable(false).setTitle(title).setMessage(updateDesc).setPositiveButton(parsed_map.get("upgradeDesc"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_doUpdate(updateType, updateFile, parsed_map);
					}
				}).setNegativeButton(parsed_map.get("quitDesc"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						System.exit(0);
					}
				}).show();
			}
		});
	}

	// 选更
	@SuppressWarnings("deprecation")
	private void doNormalUpdate(final String title, final String updateDesc, final String updateType, final String updateFile, final Map<String, String> parsed_map) {
		ToolUtil.runOnUIThread(new Runnable() {
			public void run() {
				// Unlike the forced dialog, this one is dismissible and adds a neutral button that
				// only closes it, leaving the app running.
				new AlertDialog.Builder(ToolUtil.currentActivity).setTitle(title).setMessage(updateDesc).setPositiveButton(parsed_map.get("upgradeDesc"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_doUpdate(updateType, updateFile, parsed_map);
					}
				}).setNeutralButton(parsed_map.get("cancelDesc"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(parsed_map.get("quitDesc"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				}).show();
			}
		});
	}

	private void _doUpdate(final String updateType, final String updateFile, final Map<String, String> parsed_map) {
		// "goto", matched case-insensitively, opens the URL elsewhere; any other update_type
		// downloads the file in-app.
		if (updateType.equalsIgnoreCase("goto")) {
			Uri uri = Uri.parse(updateFile);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			ToolUtil.currentActivity.startActivity(it);
			// The process exits right after the view intent starts.
			System.exit(0);
		} else {
			QCLogger.i("*** \u5f00\u59cb\u4e0b\u8f7d\u81ea\u52a8\u66f4\u65b0");
			// The pd field is shared with the download thread, which sets its maximum and
			// progress.
			pd = new ProgressDialog(ToolUtil.currentActivity);
			pd.setTitle(parsed_map.get("downlosdDesc"));
			pd.setMessage(parsed_map.get("waitDesc"));
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setCancelable(false);
			pd.show();
			// The URL is passed as the thread's name.
			new Thread(updateFile) {
				public void run() {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(updateFile);
					try {
						HttpResponse response = client.execute(get);
						HttpEntity entity = response.getEntity();
						long length = entity.getContentLength();
						// The maximum is in KiB, e.g. 5,242,880 bytes gives 5120; an unknown
						// length of -1 gives 0.
						pd.setMax((int) (length / 1024));
						InputStream is = entity.getContent();
						File file = getFile();
						FileOutputStream fos = new FileOutputStream(file);
						int count = 0;
						int ch = 0;
						byte[] buf = new byte[1024];
						while (true) {
							ch = is.read(buf);
							if (ch < 0) {
								break;
							}
							count += ch;
							fos.write(buf, 0, ch);
							// Progress uses the same KiB unit, e.g. 3000 bytes read shows 2.
							pd.setProgress((int) (count / 1024.0F));
						}

						is.close();
						fos.close();

						Intent it = new Intent(android.content.Intent.ACTION_VIEW);
						String type = "application/vnd.android.package-archive";
						// getFile is called again and resolves the same path as long as the
						// storage state has not changed.
						it.setDataAndType(Uri.fromFile(getFile()), type);
						ToolUtil.currentActivity.startActivity(it);
						ToolUtil.currentActivity.finish();
					} catch (Exception e) {
						QCLogger.i("\u4e0b\u8f7d\u5931\u8d25\u4e86");
						e.printStackTrace();
						// On any failure the dialog is closed and the app carries on without
						// retrying.
						pd.dismiss();
					} finally {
						// The connection manager is shut down on both success and failure.
						client.getConnectionManager().shutdown();
					}
				}
			}.start();
		}
	}

	ProgressDialog pd;

	public static int getUpdateCode() {
		return checkUpdateCode;
	}

	private File getFile() {
		File file = null;

		// External storage root is used when mounted, otherwise the app's files directory; the
		// fixed name means each download overwrites the last.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			file = new File(sdCardDir, "update.apk");

		} else {
			file = new File(ToolUtil.currentActivity.getFilesDir(), "update.apk");
			// 确保目标文件所在目录存在
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}

		return file;
	}
}
