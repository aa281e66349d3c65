package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrivo.mypaidapps.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plain stand-in for the device that the app runs on, on Robolectric: it holds Google accounts
 * with an OAuthLogin token, reads what the screen shows, and lets the app's worker threads and
 * the UI thread run until something is shown.
 */
public final class Device {

    public static final String OAUTH_LOGIN_SCOPE = "oauth2:https://www.google.com/accounts/OAuthLogin";

    public static void addGoogleAccount(String name, String token) {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, OAUTH_LOGIN_SCOPE, token);
    }

    /** Runs the UI thread until the condition holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the app");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page that the activity shows below its action bar. */
    public static Object shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The shown texts of each row of the purchase list, joined by " | ", or none. */
    public static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) activity.findViewById(R.id.appslist);
        if (list == null) return rows;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
        return rows;
    }

    /** The texts of the visible TextViews in a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The category chosen in the action bar's dropdown, as it shows there. */
    public static String category(Activity activity) {
        Spinner dropdown = find(activity.getWindow().getDecorView(), Spinner.class);
        return String.join(" / ", texts(dropdown.getSelectedView()));
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The title and message of the dialog in front, or null. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }
}
