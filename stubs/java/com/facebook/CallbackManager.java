// Stand-in for Facebook's CallbackManager: nothing reports back here, so it holds no callbacks.
package com.facebook;

public interface CallbackManager {

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
