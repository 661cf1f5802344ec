/*
 * Contract for sharing a file, given its Uri and MIME type.
 */
package com.obreza.mobile.feature

import android.net.Uri

interface ShareFileFeature {
    fun shareFile(uri: Uri, mimeType: String)
}
