/*
 * Checks and prepares files the user picked before they are delivered. Both entry points first
 * count the stream's bytes through checkSize. processGenericFile then returns the picked URI
 * unchanged. processForUpload reads the bounds, decodes with a power-of-two sample size, scales to
 * MAX_IMAGE_SIDE and writes a JPEG to cacheDir, returning a FileProvider URI plus a file URI for
 * the preview. getErrorMessage maps every ImageProcessError to a string, including NO_INTERNET and
 * TIMEOUT, which this object never returns itself.
 */
package com.obreza.mobile.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.obreza.mobile.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Prepares picked files for upload. Files over 10 MB are refused. Images are scaled down so their
 * longest side is at most 1920 px and saved as JPEG under cacheDir, shared through the app's
 * FileProvider.
 */
object ImageProcessor {

    /**
     * 10 MiB is 10,485,760 bytes. checkSize fails only when strictly more than this is read.
     */
    const val MAX_FILE_SIZE_BYTES = 10L * 1024 * 1024
    const val MAX_IMAGE_SIDE = 1920
    private const val JPEG_QUALITY = 85

    fun processForUpload(context: Context, uri: Uri): ImageProcessResult {
        checkSize(context, uri)?.let { return ImageProcessResult.Failure(it) }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels. If the
        // stream cannot be opened or holds no image, the sizes stay at zero or below and the check
        // below fails.
        openStream(context, uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return ImageProcessResult.Failure(ImageProcessError.INVALID_FORMAT)
        }

        // Decode at the largest power-of-two reduction that keeps the longest side at or above the
        // limit, then scale exactly.
        val longestSide = max(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // Example: with a longest side of 8000, 8000/2 = 4000 and 8000/4 = 2000 are both at least
        // 1920, but 8000/8 = 1000 is not. So sampleSize is 4, giving a decode near 2000 px. A 3000
        // px image keeps sampleSize 1.
        while (longestSide / (sampleSize * 2) >= MAX_IMAGE_SIDE) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // A second stream is opened because the bounds pass used up the first. A null bitmap means
        // decoding failed and gives INVALID_FORMAT.
        val bitmap = openStream(context, uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return ImageProcessResult.Failure(ImageProcessError.INVALID_FORMAT)
        val scaled = scaleDown(bitmap)

        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
        val written = try {
            // compress returns false when it cannot encode. An exception from opening or writing
            // the file is also turned into false.
            FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        } catch (e: Exception) {
            false
        } finally {
            // Runs whether or not writing succeeded. scaleDown returns its input when no scaling
            // is needed, so the identity check keeps the same bitmap from being recycled twice.
            if (scaled !== bitmap) scaled.recycle()
            bitmap.recycle()
        }
        if (!written) {
            // Removes the partly written file before reporting failure.
            file.delete()
            return ImageProcessResult.Failure(ImageProcessError.COMPRESSION_FAILED)
        }

        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared and shares cacheDir.
        val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return ImageProcessResult.Success(contentUri, Uri.fromFile(file))
    }

    /** A file that is not an image is delivered as picked, once it is readable and within the limit. */
    fun processGenericFile(context: Context, uri: Uri): ImageProcessResult {
        checkSize(context, uri)?.let { return ImageProcessResult.Failure(it) }
        // The same URI serves as both the delivered URI and the preview.
        return ImageProcessResult.Success(uri, uri)
    }

    fun getErrorMessage(context: Context, error: ImageProcessError): String =
        context.getString(
            when (error) {
                ImageProcessError.NO_INTERNET -> R.string.error_no_internet
                ImageProcessError.FILE_TOO_LARGE -> R.string.error_file_too_large
                ImageProcessError.INVALID_FORMAT -> R.string.error_invalid_format
                ImageProcessError.READ_FAILED -> R.string.error_read_failed
                ImageProcessError.COMPRESSION_FAILED -> R.string.error_compression_failed
                ImageProcessError.TIMEOUT -> R.string.error_timeout
                ImageProcessError.GENERIC -> R.string.error_generic
            }
        )

    /** Reads the file through once, stopping past the limit: READ_FAILED, FILE_TOO_LARGE or null. */
    private fun checkSize(context: Context, uri: Uri): ImageProcessError? {
        val size = try {
            openStream(context, uri)?.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                // The loop stops once total passes the limit, so an oversized file is read only to
                // just past 10 MiB plus one buffer. A file of exactly 10,485,760 bytes reads to
                // the end and passes.
                while (total <= MAX_FILE_SIZE_BYTES) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                }
                total
            }
        } catch (e: IOException) {
            // A null stream from openStream also leaves size null, so open failures and read
            // errors both become READ_FAILED.
            null
        }
        return when {
            size == null -> ImageProcessError.READ_FAILED
            size > MAX_FILE_SIZE_BYTES -> ImageProcessError.FILE_TOO_LARGE
            else -> null
        }
    }

    private fun openStream(context: Context, uri: Uri): InputStream? = try {
        context.contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        null
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longestSide = max(bitmap.width, bitmap.height)
        // Example: a 2000 x 1500 decode has ratio 1920/2000 = 0.96 and becomes 1920 x 1440.
        // coerceAtLeast(1) keeps a very thin side from rounding to zero.
        if (longestSide <= MAX_IMAGE_SIDE) return bitmap
        val ratio = MAX_IMAGE_SIDE.toFloat() / longestSide
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
            (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
            true
        )
    }
}
