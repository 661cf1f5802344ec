/*
 * Failure reasons for a selection, which ImageProcessor.getErrorMessage turns into messages.
 */
package com.obreza.mobile.media

enum class ImageProcessError {
    NO_INTERNET,
    FILE_TOO_LARGE,
    INVALID_FORMAT,
    READ_FAILED,
    COMPRESSION_FAILED,
    TIMEOUT,
    GENERIC
}
