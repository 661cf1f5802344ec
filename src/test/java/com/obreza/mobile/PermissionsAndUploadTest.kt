/*
 * Robolectric tests, with native graphics so that bitmaps really encode and decode, that drive the
 * main activity's WebChromeClient for geolocation, camera and file-chooser requests. choose()
 * opens the chooser and records what the page's callback receives in answered and delivered.
 * click() presses a button in the newest dialog, and pick() answers the next started picker with a
 * file. assertRefused() checks for a null answer paired with the matching error toast. Each helper
 * ends with Host.idle() so posted work runs before the next assertion.
 */
package com.obreza.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obreza.mobile.media.ImageProcessError
import com.obreza.mobile.media.ImageProcessor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The page's permission prompts and file uploads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PermissionsAndUploadTest {

    private val activity = Host.startMain().get()
    private val view = Host.webView(activity)
    private val chrome = Host.shadowWeb(activity).webChromeClient
    /**
     * answered tells a null delivery apart from no callback at all.
     */
    private var answered = false
    private var delivered: Array<Uri>? = null

    private fun choose(vararg acceptTypes: String) {
        // The params are fixed: open mode, no capture, and a GET_CONTENT intent. The tests then
        // check which picker action the activity actually starts.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*acceptTypes)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // true means the client took the request and will answer the callback later.
        assertTrue(chrome.onShowFileChooser(view, ValueCallback { answered = true; delivered = it }, params))
        Host.idle()
    }

    private fun click(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        Host.idle()
    }

    /** The picker activity answers with the file the user picked. */
    private fun pick(file: File, expectedAction: String) {
        // Takes the next started activity-for-result, so each pick consumes one request in order.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(expectedAction, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Host.idle()
    }

    private fun textFile() = File(activity.cacheDir, "notes.txt").apply { writeText("hello") }

    private fun assertRefused(error: ImageProcessError) {
        assertTrue(answered)
        assertNull(delivered)
        assertEquals(ImageProcessor.getErrorMessage(activity, error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationsAreAskedAtStartLocationAndCameraFollowTheUsersAnswer() {
        // The notification permission is requested on start, before any page request; it is
        // answered first so later requests are the latest ones.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        Host.answerPermissions(activity, granted = true)
        val answers = mutableListOf<Boolean>()
        val geolocation = GeolocationPermissions.Callback { _, allow, retain -> answers += allow; assertTrue(!retain) }
        // Each geolocation prompt asks for the system permission and passes the user's answer on,
        // never with retain set. Deny then grant gives false, then true.
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", geolocation)
        Host.answerPermissions(activity, granted = false)
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", geolocation)
        Host.answerPermissions(activity, granted = true)
        assertEquals(listOf(false, true), answers)

        val outcomes = mutableListOf<String>()
        val capture = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://meet.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { outcomes += "granted " + resources.size }
            override fun deny() { outcomes += "denied" }
        }
        // A camera and audio request asks the system for CAMERA alone. A denial denies the whole
        // request, while a grant passes on both page resources, hence "granted 2".
        chrome.onPermissionRequest(capture)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        Host.answerPermissions(activity, granted = false)
        chrome.onPermissionRequest(capture)
        Host.answerPermissions(activity, granted = true)
        assertEquals(listOf("denied", "granted 2"), outcomes)
    }

    @Test
    fun pickedImageIsScaledPreviewedAndDeliveredAsACachedJpeg() {
        val picked = File(activity.cacheDir, "photo.png")
        picked.outputStream().use {
            // The source is 2400 by 1200. The delivered JPEG is MAX_IMAGE_SIDE wide and half that
            // high, so the longer side is scaled to the limit and the 2:1 ratio is kept.
            Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        choose("image/*")
        // Image types get a bottom sheet instead of going straight to a picker.
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)
        click(R.id.btn_gallery)
        pick(picked, Intent.ACTION_GET_CONTENT)
        click(R.id.btn_confirm)

        val uri = delivered!!.single()
        // The file is delivered through the app's FileProvider, and its last path segment names
        // the file inside cacheDir.
        assertEquals("${activity.packageName}.fileprovider", uri.authority)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds reads only the type and size, not the pixels.
        BitmapFactory.decodeFile(File(activity.cacheDir, uri.lastPathSegment!!).path, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        assertEquals(ImageProcessor.MAX_IMAGE_SIDE, bounds.outWidth)
        assertEquals(ImageProcessor.MAX_IMAGE_SIDE / 2, bounds.outHeight)
    }

    @Test
    fun cancellingTheSheetAnswersNull() {
        choose("image/*")
        click(R.id.btn_cancel)
        assertTrue(answered)
        assertNull(delivered)
    }

    @Test
    fun otherInputsUseTheDocumentPickerAndDeliverThePickedFile() {
        val file = textFile()
        // A plain type, no accept type, and a list that also takes other files than images.
        for (types in listOf(arrayOf("text/plain"), arrayOf(""), arrayOf("image/*", "application/pdf"))) {
            // Reset so that a value left from the previous pass cannot satisfy the check.
            delivered = null
            choose(*types)
            // Each of these inputs goes straight to OPEN_DOCUMENT with no sheet, and the picked
            // file's URI is delivered unchanged.
            pick(file, Intent.ACTION_OPEN_DOCUMENT)
            assertArrayEquals(arrayOf(Uri.fromFile(file)), delivered)
        }
    }

    @Test
    fun offlineOrNonImagePicksAnswerNullWithTheirMessage() {
        choose("image/*")
        click(R.id.btn_gallery)
        // A text file picked from the gallery fails as an image, so the page gets null and the
        // format message is shown.
        pick(textFile(), Intent.ACTION_GET_CONTENT)
        assertRefused(ImageProcessError.INVALID_FORMAT)

        answered = false
        // While offline, even a non-image pick is refused, with the no-internet message.
        Host.setConnected(false)
        choose("application/pdf")
        pick(textFile(), Intent.ACTION_OPEN_DOCUMENT)
        assertRefused(ImageProcessError.NO_INTERNET)
    }
}
