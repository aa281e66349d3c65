/*
 * Drives an interactive sign-in to the store's account page for one account. start() gets the
 * cached OAuthLogin-scope token from AccountManager, invalidates it and requests a fresh one. On a
 * worker thread it then trades that token at the OAuthLogin endpoint for an uber token. The uber
 * token is wrapped into a MergeSession URL whose continue target is the purchases page, and
 * fetchPage opens it in a full-screen WebView dialog so the user can get past whatever page
 * appears. Token failures go to AppsListCallback.uberTokenError; any other exception shows an
 * error dialog that can email a report.
 */
package com.velrivo.mypaidapps.fetchapps.loginfix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.velrivo.mypaidapps.fetchapps.AppsListCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Exchanges an OAuthLogin token for an uber token and opens the MergeSession login page in a WebView dialog
 */
public class LoginFix {

	private static final String OAUTH_LOGIN_SCOPE = "oauth2:https://www.google.com/accounts/OAuthLogin";
	private static final String OAUTH_LOGIN_URL = "https://accounts.google.com/OAuthLogin?source=ChromiumBrowser&issueuberauth=1";
	private static final String MERGE_SESSION_URL = "https://accounts.google.com/MergeSession";


	private List<ApplicationInfo> packages;
	private AccountManager accountManager;
    private Activity activity;
    private Account account;
    private Handler handler;
	HttpClient httpclient = new DefaultHttpClient();
	AppsListCallback callback;
    /**
     * Hold the last tokens obtained by start(); the placeholder text stays until the worker thread
     * assigns them.
     */
    public String oauthTkn = "<<<<NOT SET>>>>";
    public String uberTkn = "<<<<NOT SET>>>>";
    public int pagesLogged=0;
	
	/**
	 * Only stores its arguments; nothing is requested until start() is called, and handler is the
	 * thread on which the fresh-token callback runs.
	 */
	public LoginFix(final Activity activity, Handler handler, Account account, AppsListCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.account = account;
        this.accountManager = AccountManager.get(activity);
        this.handler = handler;
	}
	
	/**
	 * Three-step chain: the first getAuthToken returns whatever token is cached,
	 * tokenInvalidationCallback discards it and asks again, and sidAuthTokenAcquired receives the
	 * new token. Asking twice forces a fresh token rather than a possibly expired cached one.
	 */
	public void start() {
		final LoginFix loginFix = this;
		AccountManagerCallback<Bundle> sidAuthTokenAcquired = new AccountManagerCallback<Bundle>() {

			@Override
			public void run(final AccountManagerFuture<Bundle> result) {
				
				(new Thread() {
					@Override
					public void run() {
						// The HTTP request below blocks, so this body runs on its own thread
						// rather than on the thread delivering the AccountManager callback.
						try {
                            // getResult throws if the token request was cancelled or failed; that
                            // lands in the catch below and shows the error dialog.
                            String oauthLoginToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            loginFix.oauthTkn = oauthLoginToken;
                            Log.d("mypaidapps", "Got auth token: "+oauthLoginToken.substring(0, 5)+"...");

                            HttpGet g = new HttpGet(OAUTH_LOGIN_URL);
							// The OAuthLogin token is sent as an OAuth Authorization header, and
							// the response body is then read as the uber token.
							g.addHeader("Authorization", "OAuth "+oauthLoginToken);
							HttpResponse r = httpclient.execute(g);

                            String error="";

                            int httpStatus = r.getStatusLine().getStatusCode();

                            // Errors accumulate, so a 401 and an unusable body can both be
                            // reported in one message.
                            if(httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                error += "Cannot get uber token: "+r.getStatusLine();
                            }

                            String uberToken = EntityUtils.toString(r.getEntity(), "UTF-8");
                            loginFix.uberTkn = uberToken;

                            // An empty body, or one containing the word Error, counts as failure
                            // even when the status was not 401.
                            if(uberToken == null || "".equals(uberToken) || uberToken.contains("Error")) {
                                error += "Cannot get uber token. Got: "+uberToken;
                            }

                            if(!error.equals("")) {
                                callback.uberTokenError(error);
                            } else {

                                // A random 32-character hex value, a UUID with its hyphens
                                // removed, makes each purchases URL unique.
                                String random = UUID.randomUUID().toString().replace("-","");
                                String google_paid_app_uri = "https://play.google.com/store/account?random="+random+"&hl=en&start=0&num=100";
                                // appendQueryParameter encodes the continue URL, so its own &
                                // parameters stay inside that one value instead of becoming
                                // MergeSession parameters.
                                String webloginUrl = Uri.parse(MERGE_SESSION_URL).buildUpon()
                                        .appendQueryParameter("source", "ChromiumBrowser")
                                        .appendQueryParameter("uberauth", uberToken)
                                        .appendQueryParameter("continue", google_paid_app_uri)
                                        .build()
                                        .toString();


                                fetchPage(webloginUrl);
                            }
						} catch (final Exception e) {
							// Dialogs must be built on the UI thread, so the error path hops
							// there; it also hides the activity's indeterminate progress spinner.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.setProgressBarIndeterminateVisibility(false);

									new AlertDialog.Builder(activity)
										.setTitle("Error!")
										.setMessage("An unknown error occurred. Please try again later.")
										.setPositiveButton("Send Report", new DialogInterface.OnClickListener() {
		
											public void onClick(DialogInterface dialog, int which) {
                                                // The report carries the account name, the exception
                                                // text and its stack trace, and it is sent through
                                                // whichever mail app the user picks from the
                                                // chooser.
                                                String logaccount = "Account: " + account.name;
                                                String errorMsg = "Error Message WebViewFix :" + e.toString();
                                                String errorStack = Arrays.toString(e.getStackTrace());
                                                String appversion = "362";

                                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                        "mailto", "crash-reports@app.example", null));
                                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Paid Apps - Unknown Error Occurred");
                                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Version: "+appversion+"\n"+logaccount+"\n"+errorMsg+"\n\n"+errorStack+"\n\n");


                                                activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
		
											}
										})
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												/* Do Nothing */
											}
										})
										.setIcon(android.R.drawable.ic_dialog_alert)
										.show();
									
									
								}
								
							});
						}
					}
				}).start();
			}
			};
			// Runs on the main thread, because the first getAuthToken passes a null handler. Any
			// failure, including a user cancellation, is reported through uberTokenError and the
			// chain stops.
			AccountManagerCallback<Bundle> tokenInvalidationCallback = new AccountManagerCallback<Bundle>() {

			public void run(AccountManagerFuture<Bundle> bundle) {
				try {
					String tokenstring = bundle.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					Log.d("mypaidapps","Invalidating old token");
					// Invalidating under the com.google account type drops the cached token, so
					// the next request cannot return it again.
					accountManager.invalidateAuthToken("com.google", tokenstring);
					
					Log.d("mypaidapps","Requesting new auth token");
					accountManager.getAuthToken(
							account, 
							OAUTH_LOGIN_SCOPE, 
							null, 
							activity, 
							sidAuthTokenAcquired, 
							handler);
				}  catch (Exception e) {
					e.printStackTrace();
					callback.uberTokenError("Cannot get auth token: " + e);
				}
			}
		};
		
		Log.d("mypaidapps","Requesting old token");
        accountManager.getAuthToken(
				account, 
				OAUTH_LOGIN_SCOPE, 
				null, 
				activity, 
				tokenInvalidationCallback, 
				null);
	}

	private void fetchPage(final String url) throws IOException {

		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {

				// Each call creates a new WebView and dialog; LoginFixWebViewClient keeps the
				// redirects from MergeSession to the purchases page inside this view.
				final WebView fetchWebView = new WebView(activity);
				fetchWebView.setWebViewClient(new LoginFixWebViewClient());
				
				Dialog webViewDialog = new Dialog(activity);
				webViewDialog.setTitle("My Paid Apps");
				webViewDialog.setCancelable(true);
				webViewDialog.setContentView(fetchWebView);

				// The dialog window's current attributes are copied and widened to fill the
				// screen, then applied once the dialog is showing.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(webViewDialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.FILL_PARENT;
				
				webViewDialog.show();
				webViewDialog.getWindow().setAttributes(lp);
				
				webViewDialog.show();
				fetchWebView.loadUrl(url);
			}
		});
		
	
	}
}
