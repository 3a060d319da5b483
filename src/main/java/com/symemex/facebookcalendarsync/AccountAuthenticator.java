/*
 * Answers the account manager's requests for this app's account type. Adding an account returns a
 * bundle holding an intent for AuthenticatorActivity, and so does asking for a token when none is
 * stored. In both cases the caller's response rides along so the activity can reply to it. A
 * stored token is returned at once with the account's name and type. Property editing throws, the
 * credential calls and the token label return null, and a feature query always answers false.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator for this app's account type. Adding an account, or asking for a token that is not
 * stored, hands back the Facebook login in AuthenticatorActivity.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept so getAuthToken can reach AccountManager and loginIntent can build an explicit intent.
     */
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        return loginIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // peekAuthToken only reads the cached token and never prompts. A null result means no
        // token is stored for this account and type, so the user has to sign in again.
        final String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (authToken == null)
            return loginIntent(response);

        // These three keys tell the account manager the token request is finished, so it shows no
        // login.
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    /**
     * The response travels with the intent, so the activity's result reaches the caller.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // No feature is claimed, so a caller that requires any feature finds no match with this
        // account.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
