package renvavia.filemanager.hsphubstore.CoreData;

import android.app.Activity;
import android.util.Log;

/**
 * Ad settings and the handling of a failed ad.
 */
public class AdHelper {

    /** Placement id of the launch interstitial; a placeholder until the app has its own. */
    public static String interstitialPlacementId = "YOUR_PLACEMENT_ID";

    /** A failed ad only leaves a log line; the screen goes on without it. */
    public static void handleAdError(Activity activity) {
        Log.w("AdHelper", "interstitial failed to load in " + activity.getClass().getSimpleName());
    }
}
