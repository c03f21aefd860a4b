/*
 * Connects a host SDK to Facebook and Google sign-in, Google Play in-app billing and AppsFlyer
 * event tracking, and reports every outcome through AdditionManager.handleEvent. onCreate builds
 * both sign-in clients and starts tracking. onInit initializes PurchaseUtil, whose success
 * callback creates the billing helper; setup then queries SKU prices, publishes them and starts a
 * task that re-sends owned purchases. A purchase runs through a server pre-purchase check, then
 * charge and the billing flow; purchase data handed to sendPurchaseResultAsync is posted to a
 * server and consumed when the reply allows it. The fields loginType, mEmail, mOrder, mType,
 * isConnected and mHelper are shared across these paths.
 */
package com.privirix.sdk.en;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.privirix.google.utils.pay.IabBroadcastReceiver;
import com.privirix.google.utils.pay.IabHelper;
import com.privirix.google.utils.pay.IabResult;
import com.privirix.google.utils.pay.Inventory;
import com.privirix.google.utils.pay.Purchase;
import com.privirix.google.utils.pay.SkuDetails;
import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAuthSupport;
import com.privirix.sdk.addition.IDataAnalyzeSupport;
import com.privirix.sdk.addition.IPurchaseSupport;
import com.privirix.sdk.addition.purchase.PrePurchaseHandler;
import com.privirix.sdk.addition.purchase.PurchaseInitCallbackInterface;
import com.privirix.sdk.addition.purchase.PurchaseItem;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;
import com.privirix.sdk.addition.purchase.PurchaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Serves as the sign-in, purchase and analytics provider, and also as its own Google API client
 * listener, so googleInit can register this instance for connection callbacks.
 */
public class ENDelegate extends QCAddition implements IAuthSupport, IPurchaseSupport, IDataAnalyzeSupport,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {

    /**
     * Log tag used by the Google sign-in, consumption and purchase-recovery logs.
     */
    static final String TAG = "SignInActivity";

	/**
	 * Request code passed to startActivityForResult in googleLogin; onActivityResult matches it to
	 * send the returned intent to handleSignInResult.
	 */
	static final int RC_SIGN_IN = 9001;

	/**
	 * Created in facebookInit. While it is still null, onActivityResult returns early, so no
	 * result reaches Facebook, Google sign-in or billing before onCreate has run.
	 */
	private CallbackManager callbackManager;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;

	/**
	 * Latest Facebook token, overwritten by login success, by the token tracker and by
	 * checkLoginState.
	 */
	private AccessToken accessToken = null;
	private Profile profile = null;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Email from the latest Facebook Graph reply or Google account; recordEvent attaches it to the
	 * registration event only when it is non-empty.
	 */
	private String mEmail;
	/**
	 * Set by auth to "facebook" or "google". autoAuth replays this provider, and purchase and the
	 * payment success event report it as the channel; it stays null until auth receives one of
	 * those two types.
	 */
	private String loginType;
	/**
	 * Order id and item type of the most recent charge. They are read when a normal payment is
	 * confirmed, so they describe only the latest charge.
	 */
	private String mOrder = "";
	private String mType = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdkInit();
		AppsFlyerLib.getInstance().setGCMProjectNumber("YOUR_GCM_PROJECT_NUMBER");
		QCLogger.d("startTracking");
		AppsFlyerLib.getInstance().startTracking(ToolUtil.currentActivity.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
	}

	/**
	 * Reads the billing public key from manifest metadata and starts asynchronous billing setup.
	 * It is called only from the PurchaseUtil init success callback, so the SKU query follows
	 * PurchaseUtil initialization.
	 */
	private void initIabHelper(){
		GP_BASE64_KEY = ToolUtil.FindManifestData("GP_BASE64_KEY");
		mHelper = new IabHelper(ToolUtil.currentActivity, GP_BASE64_KEY,this);
		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// isConnected records the setup outcome; purchase refuses to charge while it is
				// false.
				if (!result.isSuccess()) {
					isConnected = false;
					Log.d("iab", "Problem setting up In-app Billing: " + result);
				}else{
					isConnected = true;
				}
				// The helper may have been disposed by onDestroy before the asynchronous setup
				// finished.
				if(mHelper == null) return;
				List<String> skuIDs = Arrays.asList(PurchaseUtil.GetAllSkus());
				Log.d("iab", "iab setup finish");
				// On success, queries details for every SKU from PurchaseUtil;
				// mQueryFinishedListener then publishes the prices and starts the recovery task.
				// On failure, only a message is shown.
				if(isConnected) {
					try {
						mHelper.queryInventoryAsync(true, skuIDs, null, mQueryFinishedListener);
					} catch (Exception e) {
						QCLogger.w(e);
					}
				} else {
					ToolUtil.ShowMessage("Google Play purchase initialization failed, please check the network or settings for Google Play.");
				}
			}
		});
	}

	@Override
	public boolean onInit(Map<String, String> options) {
		PurchaseUtil.SetCallback(new PurchaseInitCallbackInterface() {
			@Override
			public void OnInitSuccess() {
				QCLogger.d("PurchaseUtil初始化成功回调");
				initIabHelper();
			}
		});
		PurchaseUtil.init();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Disconnects the Google client that googleInit connected.
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null == callbackManager) {
			QCLogger.d("onActivityResult: callbackManager is not created yet.");
			return;
		}
		try{
			// Exceptions from the Facebook step are caught so that the Google and billing steps
			// still run.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}catch (Exception e)
		{
			e.printStackTrace();
		}


		if (requestCode == ENDelegate.RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
		Log.d("iab", "onActivityResult"+requestCode+","+resultCode+","+data);
		// Before billing setup has created the helper, super is not called either.
		if (mHelper == null) return;
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("iab", "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isConnected = false;
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
		if (profileTracker != null) {
			profileTracker.stopTracking();
		}
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	@Override
	public void recordEvent(Map<String, String> options) {
		String eventName="";
		if(options.containsKey("eventID")) {
			eventName = options.get("eventID");
		}

		QCLogger.d("事件名称为:" + eventName);
		Map<String, Object> eventValue = new HashMap<String, Object>();

		if ("register".equalsIgnoreCase(eventName)) {
			eventValue.clear();
			eventValue.put("registration", 1);
			// The player email is attached only to the registration event.
			if(mEmail != null && !mEmail.isEmpty())
			{
				QCLogger.d("上传玩家email"+mEmail);
				eventValue.put("play_mail",mEmail);
			}
			AppsFlyerLib.getInstance().trackEvent(ToolUtil.currentActivity, "af_complete_registration", eventValue);
		} else if ("login".equalsIgnoreCase(eventName)) {
			eventValue.clear();
			eventValue.put("login", 1);
			AppsFlyerLib.getInstance().trackEvent(ToolUtil.currentActivity, "af_login", eventValue);
		} else if ("levelup".equalsIgnoreCase(eventName)) {
			eventValue.clear();
			String level = "";
			if(options.containsKey("grade"))
			{
				level = options.get("grade");
			}
			// A level-up event is sent only when grade is present and non-empty.
			if (!level.isEmpty()) {
				eventValue.put("af_level", level);
				AppsFlyerLib.getInstance().trackEvent(ToolUtil.currentActivity, "af_level_achieved", eventValue);
			}
		} else if ("iap".equalsIgnoreCase(eventName)) {
			eventValue.clear();
			float price = 0;
			String paytype = "";
			if(options.containsKey("payType"))
			{
				paytype = options.get("payType");
			}
			// The price comes from a fixed table keyed by payType. For example, "3" gives 15.99
			// and "8" gives 1.99, while any other non-empty value such as "7" falls through to
			// 4.99. An empty payType sends no event.
			if (!paytype.isEmpty()) {
				if (paytype.equalsIgnoreCase("1"))
				{
					price = 1.99f;
				}
				else if (paytype.equalsIgnoreCase("2"))
				{
					price = 5.99f;
				}
				else if (paytype.equalsIgnoreCase("3"))
				{
					price = 15.99f;
				}
				else if (paytype.equalsIgnoreCase("4"))
				{
					price = 31.99f;
				}
				else if (paytype.equalsIgnoreCase("5"))
				{
					price = 59.99f;
				}
				else if (paytype.equalsIgnoreCase("6"))
				{
					price = 99.99f;
				}
				else if (paytype.equalsIgnoreCase("8"))
				{
					price = 1.99f;
				}
				else
				{
					price = 4.99f;
				}
				// Revenue is sent as a float in USD, with the raw payType as the content type.
				eventValue.put("af_revenue", price);
				eventValue.put("af_content_type", paytype);
				eventValue.put("af_currency", "USD");
				AppsFlyerLib.getInstance().trackEvent(ToolUtil.currentActivity, "af_purchase", eventValue);
			}
		}
	}


	@Override
	public void purchase(Map<String, String> options) {
		String acct="";
		if(options.containsKey("account")){
			acct = options.get("account");
		}
		String roleid="";
		if(options.containsKey("role")){
			roleid = options.get("role");
		}
		String serverid="";
		if(options.containsKey("server")){
			serverid = options.get("server");
		}
		String type = "";
		if(options.containsKey("type")){
			type = options.get("type");
		}
		String count = "";
		if(options.containsKey("count")){
			count = options.get("count");
		}
		String orderid =  UUID.randomUUID().toString().replace("-","");
		String channel = loginType;
		String channelid = options.get("platform");
		// When billing setup did not succeed, a SYSTEM_ERROR is reported and nothing is charged.
		if(!isConnected) {
			ToolUtil.ShowMessage("Google Play purchase initialization failed, please check the network or settings for Google Play.");
			AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
		} else {
			// type and count are parsed as integers to look up the PurchaseItem; no match reports
			// SYSTEM_ERROR.
			PurchaseItem item = PurchaseUtil.findPurchase(Integer.parseInt(type),Integer.parseInt(count));
			if(item == null){
				AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
			} else {
				PurchaseTransaction trans = new PurchaseTransaction(acct,roleid,serverid,orderid,item);
				// Runs the server pre-purchase step. Only a SUCCESS code continues to charge; any
				// other code is passed back unchanged as the purchase result.
				PurchaseUtil.PrePurchase(channelid,channel,  trans, new PrePurchaseHandler() {
					@Override
					public void handle(int code, PurchaseTransaction trans) {
						try {
							QCLogger.d("Precharge code = " + code);
							if(code != QCErrorCode.SUCCESS.ordinal()){
								AdditionManager.handleEvent("purchase", code);
							} else {
								charge(trans);
							}
						} catch (Exception e) {
							QCLogger.w(e);
						}
					}
				});
			}
		}
	}


	@Override
	public void auth(Map<String, String> options) {
		String type="";
		if(options.containsKey("type")){
			type = options.get("type");
		}
		QCLogger.d("客户端尝试登录，登录类型" + type);
		if("facebook".equalsIgnoreCase(type)){
			facebookLogin();
			loginType = "facebook";
		} else if("google".equalsIgnoreCase(type)){
			googleLogin();
			loginType = "google";
		}
	}

	@Override
	public void autoAuth(Map<String, String> options) {
		if("facebook".equalsIgnoreCase(loginType)){
			facebookLogin();
		} else if("google".equalsIgnoreCase(loginType)){
			googleLogin();
		}
	}

	@Override
	public void cancelAuth(Map<String, String> options) {

	}

	private void sdkInit() {
		facebookInit();
		googleInit();
	}

	/**
	 * Initializes the SDK and registers the login callback on callbackManager. A successful login
	 * fetches id, name and email through a Graph request, and reports auth success with the login
	 * token once the reply arrives.
	 */
	private void facebookInit() {
		FacebookSdk.sdkInitialize(ToolUtil.currentActivity);
		AppEventsLogger.activateApp(ToolUtil.currentActivity);
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						try {
							accessToken = loginResult.getAccessToken();
							final String token = accessToken.getToken();
							QCLogger.d("access token got");
							// 使用 Graph API 获得用户资料
							GraphRequest request = GraphRequest.newMeRequest(accessToken,
									new GraphRequest.GraphJSONObjectCallback() {
										@Override
										public void onCompleted(JSONObject object, GraphResponse response) {
											// If the Graph reply has no JSON object, no auth event
											// is sent at all.
											if (object != null) {
												String name = object.optString("name");
												String userid = object.optString("id");
												mEmail = object.optString("email");
												QCLogger.d("取得的邮箱为:"+ mEmail);
												QCLogger.d("onCompleted():" + name + userid+mEmail);
												AdditionManager.handleEvent("auth", QCErrorCode.SUCCESS.ordinal(), "uid", userid, "token", token, "3rdplatform", "facebook");
											}
										}
									});
							Bundle parameters = new Bundle();
							parameters.putString("fields", "id,name,email");
							request.setParameters(parameters);
							request.executeAsync();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onCancel() {
						// Cancel and error both report 3rdplatform as "en", with CanelOperation
						// and SYSTEM_ERROR respectively.
						AdditionManager.handleEvent("auth", QCErrorCode.CanelOperation.ordinal(), "3rdplatform", "en");
						QCLogger.d("facebook login cancel");
					}

					@Override
					public void onError(FacebookException error) {
						AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "3rdplatform", "en");
						QCLogger.d("facebook login failed, error : " + error.toString());
					}
				});

		// Keeps accessToken in step with the SDK's current token and requests a profile refresh on
		// every change, including a change to null.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken,
					AccessToken currentAccessToken) {
				accessToken = currentAccessToken;
				if (accessToken != null) {
					QCLogger.d("currentAccessToken updated.");
				} else {
					QCLogger.d("currentAccessToken change to null.");
				}
				Profile.fetchProfileForCurrentAccessToken();
			}
		};


		// Only mirrors the current profile into the profile field and logs it.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				QCLogger.d("currentProfile updated.");
				profile = currentProfile;
				if (profile != null) {
					String name = profile.getName();
					String userid = profile.getId();
					QCLogger.d("profile name" + name + userid);
				} else {
					QCLogger.d("Profile change to null");
				}
			}
		};
	}

	/**
	 * Logging out first clears the current Facebook token, so checkLoginState finds no token and
	 * the login dialog is requested with read permissions.
	 */
	private void facebookLogin() {
		QCLogger.d("facebook request login");
		LoginManager.getInstance().logOut();
		if(!checkLoginState()) {
			try {
				LoginManager.getInstance().logInWithReadPermissions(
						ToolUtil.currentActivity, Arrays.asList("public_profile", "user_friends","email"));
			} catch (Exception e) {
				QCLogger.d("Login error: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns true, and reports auth success, only when both a current token and a current profile
	 * exist. A token without a profile returns false and reports nothing.
	 */
	private Boolean checkLoginState() {
		Boolean ret = false;

		accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			ret = false;
		} else {
			final String token = accessToken.getToken();
			QCLogger.d("User has already logined facebook.");
			profile = Profile.getCurrentProfile();
			if (profile == null) {
				ret = false;
			} else {
				String name = profile.getName();
				String userid = profile.getId();
				QCLogger.d("profile name" + name + userid);

				AdditionManager.handleEvent("auth", QCErrorCode.SUCCESS.ordinal(), "uid", userid, "token", token, "3rdplatform", "facebook");
				ret = true;
			}
		}

		return ret;
	}

	////////////////////////////////////////////////////////////////
	//google account
	////////////////////////////////////////////////////////////////
	private void googleInit() {
		// Requests the email scope so handleSignInResult can read the account email. The client
		// connects immediately.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		mGoogleApiClient = new GoogleApiClient.Builder(ToolUtil.currentActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
		mGoogleApiClient.connect();
	}

	/**
	 * The sign-in result comes back through onActivityResult under RC_SIGN_IN.
	 */
	private void googleLogin() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		ToolUtil.currentActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

    /**
     * On success, reports the account id with the literal "google" as the token. Any failure is
     * reported as CanelOperation.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            final String userid = acct.getId();
            final String username = acct.getDisplayName();
			this.mEmail = acct.getEmail();
			QCLogger.d("取得的邮箱为:"+ this.mEmail);
            QCLogger.d("userid" + userid);
            QCLogger.d("username" + username);

            AdditionManager.handleEvent("auth", QCErrorCode.SUCCESS.ordinal(), "uid", userid, "token", "google", "3rdplatform", "google");
        } else {
			AdditionManager.handleEvent("auth", QCErrorCode.CanelOperation.ordinal(), "3rdplatform", "google");
        }
    }


	////////////////////////////////////////////////////////////////
	//Google pay
	////////////////////////////////////////////////////////////////
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Item type used when listing owned purchases and when rebuilding Purchase objects for
     * consumption.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    private IabHelper mHelper;
    private String GP_BASE64_KEY;
    /**
     * The helper recognizes this code in handleActivityResult when the purchase screen returns.
     */
    static final int RC_REQUEST = 10001; // Request code for the purchase flow.
    /**
     * True only after a successful billing setup; onDestroy clears it.
     */
    private boolean isConnected;

    /**
     * On success, builds a SKU-to-price map, skipping entries with an empty SKU or price. It
     * publishes the map as getskulist and then starts RechargeRemedyTask. On failure, it only
     * logs, so no getskulist event is sent.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d("iab", "Problem setting up In-app Billing: " + result);
            } else {
				QCLogger.d("获取google商品列表成功,初始化成功");
                Map<String, SkuDetails> map = inventory.getSkuDetails();
				Map<String, String> skulist = new HashMap<String, String>();
                for(SkuDetails s : map.values()) {
                    if (s != null && !s.getSku().isEmpty() && !s.getPrice().isEmpty()){
                        QCLogger.d("google商品信息" + s.getSku() + " " + s.getPrice());
						skulist.put(s.getSku(), s.getPrice());
                    }
                }

                AdditionManager.handleEvent("getskulist", QCErrorCode.SUCCESS.ordinal(), skulist);

                Log.d(TAG, "Create recharge remedy task.");
                RechargeRemedyTask remedyTask = new RechargeRemedyTask(ToolUtil.currentActivity);
                remedyTask.execute();
            }
        }
    };

    /**
     * A failed flow is reported as CanelOperation. Success only logs, because server notification
     * and consumption happen in sendPurchaseResult.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("charge", "Purchase finished: " + result + ", purchase: " +
                    purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.d("charge", "purchase fail");
				AdditionManager.handleEvent("purchase",  QCErrorCode.CanelOperation.ordinal());
                return;
            }

            Log.d("charge", "Purchase successful.");
        }
    };

    /**
     * Runs on the UI thread and passes the server's preOrder as the developer payload. mOrder and
     * mType are stored after the launch attempt, even when that attempt threw.
     */
    public void charge(final PurchaseTransaction trans){
    	ToolUtil.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					String payload = trans.preOrder;
					Log.d("charge", payload);
					mHelper.launchPurchaseFlow(ToolUtil.currentActivity, trans.item.sku, RC_REQUEST,
							mPurchaseFinishedListener, payload);
				} catch (Exception e) {
					QCLogger.w(e);
				}
				mOrder = trans.order;
				mType = String.valueOf(trans.item.type);
			}
		});
    }

    /**
     * Server check for a normal payment, sent with isRecharge 0 from a background task.
     */
    public void sendPurchaseResultAsync(String purchaseData, String signature) {
        Log.d("charge", "sendPurchaseResultAsync");
        PurchaseResultTask task = new PurchaseResultTask(ToolUtil.currentActivity, purchaseData, signature);
        task.execute();
    }

    /**
     * Wraps sendPurchaseResult in an AsyncTask; only the purchase data and signature are kept.
     */
    private class PurchaseResultTask extends AsyncTask<Activity, String, String> {
        private String mPurchaseData;
        private String mSignature;

        public PurchaseResultTask(Activity a, String p, String s) {
            mPurchaseData = p;
            mSignature = s;
        }

        @Override
        protected String doInBackground(Activity... params) {
            Log.d("charge", "sendPurchaseResult in backgound.");
            sendPurchaseResult(mPurchaseData, mSignature,0);
            return null;
        }
    }

	/**
	 * Pages through owned in-app purchases with billing API version 3 and re-sends each one with
	 * isRecharge 1. It stops on a non-OK response, or when the reply has no continuation token.
	 */
	private class RechargeRemedyTask extends AsyncTask<Activity, String, String> {
		private Activity mActivity;

		public RechargeRemedyTask(Activity a) {
			mActivity = a;
		}

		@Override
		protected String doInBackground(Activity... params) {
			if (mHelper == null) {
				return null;
			}

			IInAppBillingService service = mHelper.getBillingService();
			if (service == null) {
				return null;
			}

			String continueToken = null;
			do {
				try {
					// billing API version 3
					Bundle ownedItems = service.getPurchases(3,
							mActivity.getPackageName(), ITEM_TYPE_INAPP, continueToken);
					int response = ownedItems.getInt("RESPONSE_CODE");
					Log.d(TAG, "RechargeRemedyTask response = " + response);
					if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
						return null;
					}

					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					Log.d(TAG, "Size of purchaseDataList = " + purchaseDataList.size());
					// The two lists are parallel, so index i pairs each purchase record with its
					// signature.
					for (int i = 0; i < purchaseDataList.size(); i++) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						Log.d(TAG, "Try to send purchase result: purchaseData = " + purchaseData);
						sendPurchaseResult(purchaseData, signature, 1);
					}

					continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (!TextUtils.isEmpty(continueToken));

			return null;
		}
	}

    /**
     * On a new thread, posts purchasedata, signdata and extra to the manifest's GOOGLE_NOTIFYURL
     * and parses the JSON reply. An empty reply, or one missing "ret" or "is_recharge", ends
     * without any event.
     */
    private void sendPurchaseResult(final String purchaseData, final String dataSignature, final int isRecharge) {
        Log.d("charge", String.format("sendPurchaseResult:purchaseData = %s, dataSignature = %s", purchaseData, dataSignature));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonResult;

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					String is_recharge = String.valueOf(isRecharge);
					QCLogger.d("是否为补单" + isRecharge);
					QCLogger.d("purchaseData为" + purchaseData);
					QCLogger.d("purchaseData为" + dataSignature);

					params.add(new KeyValuePair("purchasedata",purchaseData));
					params.add(new KeyValuePair("signdata",dataSignature));
					params.add(new KeyValuePair("extra",is_recharge));
					jsonResult = ToolUtil.ToWebService(ToolUtil.FindManifestData("GOOGLE_NOTIFYURL"),
							"POST", params);

                    if (jsonResult == null || jsonResult.length() == 0) {
                        return;
                    }

                    Map<String, String> jsonMap = ToolUtil.ParseJsonToMap(jsonResult);
                    if (!jsonMap.containsKey("ret") || !jsonMap.containsKey("is_recharge")) {
                        return;
                    }

                    final int ret = Integer.parseInt(jsonMap.get("ret"));
                    final int rechargeCode = Integer.parseInt(jsonMap.get("is_recharge"));
                    String error = "";
                    if (jsonMap.containsKey("error")) {
                        //可能没错误信息
                        error = jsonMap.get("error");
                    }

                    // Cases: is_recharge 1 with ret 0 consumes only and sends no purchase event;
                    // is_recharge 1 with ret -1 logs and stops. is_recharge 1 with a positive ret,
                    // or is_recharge 0, falls through: ret 0 consumes and reports success, and any
                    // other ret reports CanelOperation.
                    if (rechargeCode == 1) {
                        if (ret == 0) {
                            Log.d("recharge", "recharge success");
							Log.d(TAG, "Try to consume async");
							// Consumption is posted to the UI thread, like the other helper calls
							// here.
							ToolUtil.runOnUIThread(new Runnable() {
								@Override
								public void run() {
									try {
										Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
										mHelper.consumeAsync(purchase, mConsumeFinishedListener);
									} catch (Exception e) {
										QCLogger.i(e.toString());
									}
								}
							});
							return;
                        } else if (ret < 0) {
                            Log.d("recharge", String.format("recharge fail,%s", error));
                            return;
                        }
                    }
                    // 如果是正常支付,直接请求消耗
                    if (ret == 0) {
						ToolUtil.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								try {
									Log.d("charge", "Try to consume async");
									Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
									mHelper.consumeAsync(purchase, mConsumeFinishedListener);
									// The success event uses mOrder and mType from the latest
									// charge, an empty amount and loginType as the channel.
									AdditionManager.handleEvent("purchase",  QCErrorCode.SUCCESS.ordinal(),
											"order", mOrder,"type", mType,"amount", "","channel", loginType);
								} catch (Exception e) {
									QCLogger.i(e.toString());
								}
							}
						});
                    } else {
                        Log.d("charge", String.format("charge fail,%s", error));
						AdditionManager.handleEvent("purchase", QCErrorCode.CanelOperation.ordinal());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Only logs the result; nothing is retried when consumption fails.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d("charge", "Consumption successful. Provisioning.");
            } else {
                Log.d("charge", "Consumption failure. Provisioning.");
            }
            Log.d("charge", "End consumption flow.");
        }
    };

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected");
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(TAG, "onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed:" + connectionResult);
	}
}
