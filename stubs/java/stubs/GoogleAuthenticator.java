package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the device's Google authenticator, on top of Robolectric's
 * ShadowAccountManager: an auth token that the app invalidates is issued again, as the
 * authenticator would fetch a fresh one from Google, instead of leaving the account without one.
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(AccountManager.class)
public class GoogleAuthenticator extends ShadowAccountManager {

    private final Map<String, Object[]> issued = new HashMap<>();

    @Implementation
    @Override
    protected synchronized void setAuthToken(Account account, String tokenType, String authToken) {
        super.setAuthToken(account, tokenType, authToken);
        issued.put(account + "/" + tokenType, new Object[] {account, tokenType, authToken});
    }

    @Implementation
    @Override
    protected void invalidateAuthToken(String accountType, String authToken) {
        super.invalidateAuthToken(accountType, authToken);
        for (Object[] token : issued.values())
            if (peekAuthToken((Account) token[0], (String) token[1]) == null)
                super.setAuthToken((Account) token[0], (String) token[1], (String) token[2]);
    }
}
