/*
 * Exposes the activity's file chooser launcher as a bound function reference, in the
 * callback-and-params shape that WebChromeClient uses.
 */
package com.evvitec.container

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

internal fun MainActivity.launchFileChooserRef(): (
    ValueCallback<Array<Uri>>,
    WebChromeClient.FileChooserParams
) -> Boolean {
    return this::launchFileChooser
}
