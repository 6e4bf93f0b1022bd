// Stand-in for Google Play services' app indexing Action in tests, not the real library.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * An action on a page, as AppIndex.AppIndexApi.start and end take it. Nothing reads its parts
 * here, so it keeps none.
 */
public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private Action() {
    }

    public static Action newAction(String type, String objectName, Uri objectId, Uri objectAppUri) {
        return new Action();
    }
}
