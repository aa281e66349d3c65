package com.velrivo.mypaidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;

import com.velrivo.mypaidapps.activities.main.MainActivity;
import com.velrivo.mypaidapps.applist.AppListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Device;
import stubs.HostRunner;
import stubs.StandIns;

/** Refresh and Login Fix through MainActivity's menu, against the stand-ins in stubs/. */
@RunWith(HostRunner.class)
public class FetchTest {

    /** The account of stubs/purchases.tsv. */
    static final String USER = "user@example.com";
    static final String TOKEN = "oauth-login-token-user";

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        StandIns.signIn.acceptToken(USER, TOKEN);
    }

    static MainActivity launch(String account, String token) {
        Device.addGoogleAccount(account, token);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static MainActivity refresh(String account, String token) throws InterruptedException {
        MainActivity activity = launch(account, token);
        refresh(activity);
        return activity;
    }

    /** Taps refresh and waits for the fetch to end: a list loaded anew, or a dialog. */
    static void refresh(MainActivity activity) throws InterruptedException {
        Object shown = Device.shown(activity);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        Device.waitFor(() -> Device.dialog() != null || Device.shown(activity) != shown && Device.shown(activity) instanceof AppListFragment);
    }

    @Test
    public void refreshFillsTheListFromThePurchaseHistory() throws Exception {
        MainActivity activity = refresh(USER, TOKEN);
        // Free, refunded, pending and canceled rows are skipped; of the two Trail Log rows the
        // last is kept; 4,99 EUR, 1.99 GBP and 250 INR are converted at the table's rates.
        assertEquals(Arrays.asList(USER + " | 7 | $26.83 | $3.83",
                "Night Drive | 9/14/15 | $7.99",
                "Pixel Pond | 4/12/15 | $5.99",
                "The Quiet Harbour | 2/20/16 | $3.82",
                "Trail Log | 6/1/15 | $3.06",
                "Orbit Notes | 3/5/15 | $2.99",
                "Gem Pack (Pixel Pond) | 5/2/15 | $1.99",
                "Coin Bag (Pixel Pond) | 5/9/15 | $0.99"), Device.rows(activity));
        assertEquals("Found The Quiet Harbour", ShadowToast.getTextOfLatestToast());

        Spinner dropdown = Device.find(activity.getWindow().getDecorView(), Spinner.class);
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < dropdown.getCount(); i++) categories.add(dropdown.getItemAtPosition(i).toString());
        assertTrue(categories.containsAll(Arrays.asList("Android Apps", "Music", "Books", "In-app Purchases", "IAP: Pixel Pond")));

        dropdown.setSelection(categories.indexOf("IAP: Pixel Pond"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(USER + " | 2 | $2.98 | $1.49",
                "Gem Pack (Pixel Pond) | 5/2/15 | $1.99",
                "Coin Bag (Pixel Pond) | 5/9/15 | $0.99"), Device.rows(activity));
    }

    @Test
    public void morePurchasesThanAPageHoldsAreAllFetched() throws Exception {
        String account = "many@example.com";
        for (int i = 0; i < 150; i++)
            StandIns.purchases.add(account + "\tapps\tJanuary " + (i % 28 + 1) + ", " + (2000 + i / 28) + "\tApp " + i
                    + "\tcom.example.app" + i + "\t$1.00\tAndroid Apps\tComplete");
        StandIns.signIn.acceptToken(account, "oauth-login-token-many");
        MainActivity activity = refresh(account, "oauth-login-token-many");
        assertEquals(account + " | 150 | $150.00 | $1.00", Device.rows(activity).get(0));
    }

    @Test
    public void aRefusedTokenShowsTheUberTokenMessage() throws Exception {
        MainActivity activity = refresh("refused@example.com", "oauth-login-token-unknown");
        assertTrue(Device.dialog(), Device.dialog().startsWith(
                "Login Failed: Cannot get uber token: HTTP/1.1 401 Unauthorized"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Login Fix reports it through the same callback.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_LOGIN_FIX);
        Device.waitFor(() -> Device.dialog() != null);
        assertTrue(Device.dialog().startsWith("Login Failed: Cannot get uber token"));
    }

    @Test
    public void anAccountWithoutATokenShowsLoginFailed() throws Exception {
        refresh("notoken@example.com", null);
        assertTrue(Device.dialog(), Device.dialog().startsWith("Login Failed: Cannot get auth token"));
    }

    @Test
    public void aMissingSessionShowsTheInterstitialWarning() throws Exception {
        String account = "reminder@example.com";
        StandIns.signIn.acceptToken(account, "oauth-login-token-reminder");
        StandIns.signIn.showInterstitial(account, true);
        refresh(account, "oauth-login-token-reminder");
        assertTrue(Device.dialog().startsWith("Interstitial Page Detected!: "));
    }

    @Test
    public void noConnectionShowsConnectionProblems() throws Exception {
        StandIns.stop();
        try {
            refresh(USER, TOKEN);
            assertTrue(Device.dialog().startsWith("Connection Problems: Could not connect to Google's servers."));
        } finally {
            StandIns.start();
        }
    }

    @Test
    public void anUnknownErrorOffersToSendAReport() throws Exception {
        // The fetch logs the token's first ten characters, which a shorter token doesn't have.
        MainActivity activity = refresh(USER, "short");
        assertEquals("Error!: An unknown error occurred. Please try again later.", Device.dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Account: " + USER));
    }

    @Test
    public void loginFixOpensTheSignInPageInAWebView() throws Exception {
        MainActivity activity = launch(USER, TOKEN);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_LOGIN_FIX);
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof AlertDialog));

        WebView webView = Device.find(dialog.getWindow().getDecorView(), WebView.class);
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://accounts.google.com/MergeSession", url.getScheme() + "://" + url.getHost() + url.getPath());
        assertTrue(url.getQueryParameter("uberauth").startsWith("uber-"));
        assertTrue(url.getQueryParameter("continue").startsWith("https://play.google.com/store/account?"));
    }
}
