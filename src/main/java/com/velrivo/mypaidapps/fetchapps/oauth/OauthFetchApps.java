/*
 * Downloads the purchase history for one account, category by category, into AppsParser. start()
 * obtains a fresh OAuthLogin token by invalidating the cached one and requesting another, then on
 * a worker thread exchanges it for an uber token. fetchPage downloads each category's pages,
 * following start/num paging and retrying failed requests. Only the first category URL goes
 * through MergeSession; later ones reuse the same httpclient, which keeps the cookies it received.
 * Each run writes a private log with tokens redacted and ends with onAppsReceived, uberTokenError
 * or a warning popup.
 */
package com.velrivo.mypaidapps.fetchapps.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velrivo.mypaidapps.GlobalState;
import com.velrivo.mypaidapps.fetchapps.AppsListCallback;
import com.velrivo.mypaidapps.fetchapps.AppsParser;
import com.velrivo.mypaidapps.utils.Popup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the Play Store purchase history pages using the OAuthLogin token -> uber token -> MergeSession login.
 */
public class OauthFetchApps {

	//API: OAuthLogin. First request returns Oauth Login token, second request (New with Authorization Oauth Login)
	//		  Returns UberToken, which can be used with MergeSession endpoint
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
     * Opened fresh by each run's worker thread and shared with fetchPage and logHtml; each exit
     * from the worker closes it.
     */
    FileOutputStream logfile;

    /**
     * Current tokens, which fetchPage and logHtml use to redact them from the log; the placeholder
     * stays until the worker assigns them.
     */
    public String oauthTkn = "<<<<NOT SET>>>>";
    public String uberTkn = "<<<<NOT SET>>>>";
    /**
     * Counts the pages written to the log in this run; start() resets it, and logHtml is called
     * only for the first 30.
     */
    public int pagesLogged=0;

    public final boolean debug;

    /**
     * One purchases URL per category, each starting at start=0 with num=100. The random values are
     * computed once when the object is built, so repeated start() calls reuse the same URLs.
     */
    private String[] urls = {
            "https://play.google.com/store/account?random="+UUID.randomUUID().toString().replace("-","")+"&hl=en&purchaseFilter=apps&start=0&num=100",
            "https://play.google.com/store/account?random="+UUID.randomUUID().toString().replace("-","")+"&hl=en&purchaseFilter=music&start=0&num=100",
            "https://play.google.com/store/account?random="+UUID.randomUUID().toString().replace("-","")+"&hl=en&purchaseFilter=books&start=0&num=100",
            "https://play.google.com/store/account?random="+UUID.randomUUID().toString().replace("-","")+"&hl=en&purchaseFilter=newsstand&start=0&num=100",
            "https://play.google.com/store/account?random="+UUID.randomUUID().toString().replace("-","")+"&hl=en&purchaseFilter=movies&start=0&num=100",
              "https://play.google.com/store/account?random="+UUID.randomUUID().toString().replace("-","")+"&hl=en&purchaseFilter=devices&start=0&num=100",
    };

	public OauthFetchApps(final Activity activity, Handler handler, Account account, final AppsListCallback callback) {
        this.debug = false;
        this.activity = activity;
        this.account = account;
        this.accountManager = AccountManager.get(activity);
        this.callback = callback;
        this.handler = handler;
	}
	
	/**
	 * Resets the logged-page count, then runs the token chain. The first getAuthToken returns the
	 * cached token, tokenInvalidationCallback invalidates it and requests a new one, and
	 * sidAuthTokenAcquired runs the downloads with that fresh token.
	 */
	public void start() {
        pagesLogged = 0;

		final OauthFetchApps oauthFetchApps = this;
		AccountManagerCallback<Bundle> sidAuthTokenAcquired = new AccountManagerCallback<Bundle>() {

			@Override
			public void run(final AccountManagerFuture<Bundle> result) {
				
				(new Thread() {
					@Override
					public void run() {
						// Everything here blocks on file and network I/O, so it runs on a
						// dedicated thread rather than on the thread delivering the AccountManager
						// callback.
						try {
                            // Deleting first means the log only ever describes the latest run;
                            // MODE_PRIVATE makes the file private to this app.
                            activity.deleteFile("lastrun.private.log");
                            logfile = activity.openFileOutput("lastrun.private.log",Context.MODE_PRIVATE);

                            logfile.write((new Date().toString()+"\n").getBytes());
                            logfile.write((account.name+"\n").getBytes());

                            GlobalState gs = GlobalState.getGlobalState(activity);
                            logfile.write(("Primary Locale: "+gs.getPrimaryLocale(activity).toString()+"\n").getBytes());
                            logfile.write(("Secondary Locale: "+gs.getSecondaryLocale(activity).toString()+"\n").getBytes());

                            String oauthLoginToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            oauthFetchApps.oauthTkn = oauthLoginToken;
                            Log.d("mypaidapps", "Got auth token");
                            // Only a 10-character prefix of the token is written here.
                            logfile.write(("Got Oauth Login Token (first 10 chars):"+oauthLoginToken.substring(0,10)+"\n").getBytes());

                            HttpGet g = new HttpGet(OAUTH_LOGIN_URL);
							g.addHeader("Authorization", "OAuth "+oauthLoginToken);
							HttpResponse r = httpclient.execute(g);

                            String error="";

                            int httpStatus = r.getStatusLine().getStatusCode();

                            // A 401 and an unusable body are both appended to error, so one
                            // message can report both problems.
                            if(httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                error += "Cannot get uber token: "+r.getStatusLine();
                                logfile.write(("Could not get uber token:"+r.getStatusLine()+"\n").getBytes());
                            }

                            String uberToken = EntityUtils.toString(r.getEntity(), "UTF-8");
                            oauthFetchApps.uberTkn = uberToken;

                            // An empty body, or one containing Error, is treated as failure even
                            // when the status was not 401.
                            if(uberToken == null || "".equals(uberToken) || uberToken.contains("Error")) {
                                error += "Cannot get uber token. Got: "+uberToken;
                            }

                            if(!error.equals("")) {
                                logfile.close();
                                callback.uberTokenError(error);
                            } else {
                                logfile.write(("Got uber token (first 10 chars):"+uberToken.substring(0,10)+"\n").getBytes());

                                AppsParser appsParser = new AppsParser(activity, account.name) ;
                                appsParser.removeAll();
                                boolean first=true;

                                //Download each category, and abort if any part fails
                                for(String url : urls) {
                                    // Only the first URL is wrapped in MergeSession. Later
                                    // categories are requested directly and rely on the session
                                    // cookies that httpclient kept from that first request.
                                    if(first) {
                                        url = buildOauthSessionUrl(url, uberToken);
                                        first=false;
                                    }
                                    // When this returns false the loop stops, but the parser is
                                    // still closed and onAppsReceived is still called with
                                    // whatever was parsed before the failure.
                                    boolean success = fetchPage(url, appsParser);
                                    if(!success) {
                                        break;
                                    }
                                }
                                appsParser.close();

                                logfile.write(("Done. Calling onAppsReceived.").getBytes());
                                logfile.close();

                                callback.onAppsReceived();
                            }
                        } catch(SSLException e) {
                            // SSL and connect errors from the OAuthLogin request arrive here;
                            // inside fetchPage the same IOExceptions are caught and retried
                            // instead. These three paths show a warning but do not call the
                            // callback.
                            try { logfile.close(); } catch(IOException ex) { }
                            Popup.warning(activity, "Unsafe Connection", "An SSL encryption error occurred. This is often caused by an unreliable connection, or a temporary problem on Google's site. Please try again later.");
                        } catch(ConnectException e) {
                            try { logfile.close(); } catch(IOException ex) { }
                            Popup.warning(activity, "Connection Problems", "Could not connect to Google's servers. Check your connection, and please try again later.");
                        } catch(SQLException e) {
                            try { logfile.close(); } catch(IOException ex) { }
                            Popup.warning(activity, "Database Problems", "An error occurred when communicating with the local database. Please ensure you've got space available on your device, and try again.");
                        } catch (final Exception e) {
                            // Any other exception closes the log, then shows an error dialog on
                            // the UI thread whose Send Report button emails the account name, the
                            // exception text and the stack trace.
                            try {
                                logfile.close();
                            } catch(IOException ex) {

                            }
							e.printStackTrace();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.setProgressBarIndeterminateVisibility(false);

									new AlertDialog.Builder(activity)
										.setTitle("Error!")
										.setMessage("An unknown error occurred. Please try again later.")
										.setPositiveButton("Send Report", new DialogInterface.OnClickListener() {
		
											public void onClick(DialogInterface dialog, int which) {
												String logaccount = "Account: " + account.name;
												String errorMsg = "Error Message:" + e.toString();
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
			// Runs on the main thread, because the first getAuthToken passes no handler. A user
			// cancellation is only logged and the callback is not notified; any other failure goes
			// to uberTokenError.
			AccountManagerCallback<Bundle> tokenInvalidationCallback = new AccountManagerCallback<Bundle>() {

			public void run(AccountManagerFuture<Bundle> bundle) {
				try {
					String tokenstring = bundle.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					Log.d("mypaidapps","Invalidating old token");
					// Removes the cached token, so the following getAuthToken cannot hand it back.
					accountManager.invalidateAuthToken("com.google", tokenstring);
					
					Log.d("mypaidapps","Requesting new auth token");
					accountManager.getAuthToken(
							account, 
							OAUTH_LOGIN_SCOPE, 
							null, 
							activity, 
							sidAuthTokenAcquired, 
							handler);
				} catch (OperationCanceledException e) {
                    Log.e("mypaidapps","User Cancelled");
                    e.printStackTrace();
                } catch (Exception e ) {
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

    /**
     * Wraps a store URL as the continue target of a MergeSession login that carries the uber
     * token. appendQueryParameter encodes the target, so account?random=R&hl=en&... becomes one
     * continue value with each & encoded as %26, and fetchPage can later read it back with
     * getQueryParameter.
     */
    private String buildOauthSessionUrl(String url, String uberToken) {
        String webloginUrl = Uri.parse(MERGE_SESSION_URL).buildUpon()
                .appendQueryParameter("source", "ChromiumBrowser")
                .appendQueryParameter("uberauth", uberToken)
                .appendQueryParameter("continue", url)
                .build()
                .toString();

        return webloginUrl;
    }

    /**
     * Downloads every page of one category into appsParser. Returns true when the parser reports
     * no more pages, and false on an interstitial page or after 10 passes. Each pass is one
     * request, so the cap covers pages and failed requests together. An IOException from any step
     * is printed, and the same URL is requested again on the next pass.
     */
    private boolean fetchPage(String url, AppsParser appsParser) throws IOException {
        //Every attempt counts, fetched pages as well as failures
        for(int attempts=0; attempts<10; attempts++) {
            try {
                // Both the raw and the URL-encoded forms are redacted, because the uber token sits
                // encoded inside the MergeSession query.
                String logurl = url.replace(oauthTkn,"<<REDACTED>>")
                        .replace(URLEncoder.encode(oauthTkn,"UTF-8"),"<<REDACTED>>");

                logurl = logurl.replace(uberTkn,"<<REDACTED>>")
                        .replace(URLEncoder.encode(uberTkn,"UTF-8"),"<<REDACTED>>");

                logfile.write(("===="+logurl+"==========================================\n").getBytes());

                Log.d("mypaidapps","Fetching apps page...");
                Log.d("mypaidapps",logurl);
                HttpGet r = new HttpGet(url);
                HttpResponse response = httpclient.execute(r);
                String html = EntityUtils.toString(response.getEntity(), "UTF-8");

                // Post-increment: pages 0 through 29 are logged, so at most 30 pages per run
                // across all categories.
                if(pagesLogged++<30) {
                    logHtml(html);
                }

                // A non-empty page without the purchase-history marker is taken as an interstitial
                // and aborts the category; an empty body is passed to the parser instead.
                if(!html.contains("purchase-history") && html.length()>0) {
                    Popup.warning(activity, "Interstitial Page Detected!", "We tried to access your apps list webpage, but Google seems to be showing some sort of reminder instead. Please use the 'Login Fix' option in the menu to bypass the reminder manually, and then try updating your apps list again.");
                    return false;
                }

                boolean hasMoreApps = appsParser.parseHtml(html);
                if(hasMoreApps) {
                    // On the first page the URL is still the MergeSession wrapper, so the store
                    // URL is pulled out of continue and paging carries on with it without signing
                    // in again.
                    String nextUrl = Uri.parse(url).getQueryParameter("continue");
                    if(nextUrl != null) {
                        url = nextUrl;
                    }

                    //Playstore hit limit - fetch the next "page"
                    Uri nextUri = Uri.parse(url);
                    // For example, start=0&num=100 gives startIndex 0 and numPerPage 100, so the
                    // URL is rewritten to start=100 and the next pass fetches that page.
                    Integer startIndex = Integer.parseInt(nextUri.getQueryParameter("start"));
                    Integer numPerPage = Integer.parseInt(nextUri.getQueryParameter("num"));
                    url = url.replace("start="+startIndex,"start="+Integer.toString(startIndex+numPerPage));
                } else {
                    return true;
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after 10 passes that produced neither a final page nor an interstitial.
        Popup.warning(activity, "Unknown Error Occured!", "An unknown error occured. Please try again later.");
        return false;
    }

    /**
     * Writes one page to the log with both tokens redacted in raw and URL-encoded form, then
     * flushes so the page stays in the log even if the run fails later. Write errors are printed
     * and otherwise ignored.
     */
    private void logHtml(String html) {
        try {
            String loghtml = html.replace(oauthTkn,"<<REDACTED>>")
                    .replace(URLEncoder.encode(oauthTkn,"UTF-8"),"<<REDACTED>>");

            loghtml = loghtml.replace(uberTkn,"<<REDACTED>>")
                    .replace(URLEncoder.encode(uberTkn,"UTF-8"),"<<REDACTED>>");

            logfile.write((loghtml).getBytes());
            logfile.write(("\n\n\n\n").getBytes());
            logfile.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
