/* Stand-in for the Youzan SDK (no registry serves it): a sign-in service and a shop browser; called members only. */
package com.youzan.androidsdk.event;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/** What a browser does with a page's file request: start the chooser intent for the request code. */
public abstract class AbsChooserEvent {
    public abstract void call(Context context, Intent intent, int requestCode) throws ActivityNotFoundException;
}
