// Stand-in for the Facebook SDK (a sign-in service): the login's answer comes straight from
// LoginManager, so activity results have nothing to carry.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Always false, whereas the SDK's manager forwards login results to the registered callbacks.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
