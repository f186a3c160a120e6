/*
 * Wraps one response code and uses it as an index into MESSAGES, so 0 reads OK and 6 reads Error.
 * Any code outside 0-8, such as -1 or 9, reads Unknown error, and only 0 counts as success.
 */
package org.cocos2dx.lib.iab;

// A billing response code (Play's 0-8) with its meaning.
public class IabResult {
    private static final String[] MESSAGES = ("OK/User canceled/Service unavailable/Billing unavailable/Item unavailable/"
            + "Developer error/Error/Item already owned/Item not owned").split("/");

    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mResponse >= 0 && mResponse < MESSAGES.length ? MESSAGES[mResponse] : "Unknown error";
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage() + " (response: " + mResponse + ")";
    }
}
