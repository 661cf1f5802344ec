package com.obreza.mobile.media

import android.net.Uri

/**
 * What ImageProcessor gives back: the URI to deliver to the page and one the preview can show, or
 * the reason it failed.
 */
sealed class ImageProcessResult {
    data class Success(val uri: Uri, val previewUri: Uri) : ImageProcessResult()
    data class Failure(val error: ImageProcessError) : ImageProcessResult()
}
