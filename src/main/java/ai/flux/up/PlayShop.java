/*
 * Always throws IllegalStateException, so any call to open fails.
 */
package ai.flux.up;

import android.app.Activity;

final class PlayShop {
    static void open(Activity activity) {
        throw new IllegalStateException("Google Play shop is not part of direct distribution");
    }
}
