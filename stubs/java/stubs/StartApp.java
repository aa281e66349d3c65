package stubs;

import static org.robolectric.Shadows.shadowOf;

import com.velrivo.mypaidapps.R;
import com.velrivo.mypaidapps.activities.main.MainActivity;
import com.velrivo.mypaidapps.applist.AppListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start: runs the app in its host, Robolectric, doing the host's part only. The device gets
 * one Google account whose token the sign-in stand-in accepts, MainActivity is launched, the
 * screen is printed, refresh is tapped as a user would, and the screen is printed again once the
 * fetch from the stand-ins has ended. Kept out of the test run: the README's start command runs it.
 */
@RunWith(HostRunner.class)
public class StartApp {

    static final String ACCOUNT = "user@example.com";
    static final String TOKEN = "oauth-login-token-user";

    @Test
    public void start() throws Exception {
        StandIns.start();
        StandIns.signIn.acceptToken(ACCOUNT, TOKEN);
        Device.addGoogleAccount(ACCOUNT, TOKEN);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);

        System.out.println("-- tapping refresh --");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
        Device.waitFor(() -> Device.shown(activity) instanceof AppListFragment || Device.dialog() != null);
        print(activity);
    }

    static void print(MainActivity activity) {
        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        System.out.println("Category: " + Device.category(activity));
        if (activity.findViewById(R.id.section_label) != null)
            System.out.println(Device.texts(activity.findViewById(R.id.section_label)).get(0));
        for (String row : Device.rows(activity))
            System.out.println("  " + row);
        if (Device.dialog() != null)
            System.out.println("Dialog: " + Device.dialog());
    }
}
