/*
 * Handles a WebView file chooser request from start to the single answer the page is waiting for.
 * openFileChooser stores the callback and accept types. It then offers a camera or gallery bottom
 * sheet for image requests, or opens the system document picker for anything else. Results from
 * the three activity-result launchers go through handleSelectedUri. That method checks
 * connectivity, shows an overlay and processes the file with ImageProcessor. For images it also
 * shows a preview with confirm, retake and delete. Every exit ends in deliverResult, which clears
 * the stored callback, so a request is answered at most once.
 */
package com.obreza.mobile.media

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obreza.mobile.R
import com.obreza.mobile.databinding.BottomSheetImagePickerBinding
import com.obreza.mobile.databinding.DialogImagePreviewBinding
import com.obreza.mobile.domain.model.AppPermission
import com.obreza.mobile.permission.PermissionManager
import java.io.File

class FileChooserCoordinator(
    private val activity: ComponentActivity,
    private val permissionManager: PermissionManager,
    private val uploadOverlay: View,
    private val uploadMessage: TextView,
    private val isConnected: () -> Boolean
) {
    /**
     * Non-null only while a chooser request is open. deliverResult resets it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The content URI given to the camera. It is read and cleared in the camera result, so a stale
     * URI is never reused.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Means any type until openFileChooser replaces it.
     */
    private var acceptTypes: Array<String> = arrayOf("*/*")
    private var captureEnabled: Boolean = false
    /**
     * The processed image waiting in the preview dialog. Every preview action clears it.
     */
    private var pendingProcessedUri: Uri? = null

    /**
     * AndroidX requires registerForActivityResult before the activity is STARTED, so this
     * coordinator must be constructed early, for example during onCreate.
     */
    private val cameraLauncher: ActivityResultLauncher<Uri> =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (filePathCallback == null) return@registerForActivityResult
            // A result arriving after the request was already answered is dropped just above.
            // Otherwise the URI is taken and cleared before use.
            val uri = cameraImageUri
            cameraImageUri = null
            if (success && uri != null) {
                // A camera capture always counts as an image, so it goes to the preview rather
                // than straight to the page.
                handleSelectedUri(uri, isImageSelection = true)
            } else {
                deliverResult(null)
            }
        }

    private val galleryLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) {
                deliverResult(null)
                return@registerForActivityResult
            }
            // Whether the selection counts as an image comes from the current accept types, not
            // from which launcher ran.
            handleSelectedUri(uri, isImageRequest())
        }

    private val documentLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) {
                deliverResult(null)
                return@registerForActivityResult
            }
            // Persisting read access is attempted for the document. A SecurityException is
            // ignored, and processing continues without persisted access.
            try {
                activity.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: SecurityException) {
            }
            handleSelectedUri(uri, isImageRequest())
        }

    fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        acceptTypes: Array<String>,
        captureEnabled: Boolean
    ) {
        // A new request replaces any stored callback, so an earlier unanswered callback is no
        // longer reachable from here.
        filePathCallback = callback
        this.acceptTypes = acceptTypes
        this.captureEnabled = captureEnabled

        // Example: accept types of image/png open the bottom sheet. Accept types of
        // application/pdf, with capture off, open the document picker.
        if (isImageRequest()) {
            showImagePickerBottomSheet()
        } else {
            openDocumentPicker()
        }
    }

    /**
     * Answers any pending request with null. If none is pending, it does nothing.
     */
    fun cancel() {
        deliverResult(null)
    }

    private fun handleSelectedUri(uri: Uri, isImageSelection: Boolean) {
        // Offline selections are rejected before any processing, and the page receives null.
        if (!isConnected()) {
            showError(ImageProcessError.NO_INTERNET)
            deliverResult(null)
            return
        }

        val overlayText = activity.getString(R.string.file_uploading)
        showUploadOverlay(overlayText)

        // Posting to the decor view runs processing on the main thread in a later message, which
        // gives the overlay a chance to appear first.
        activity.window.decorView.post {
            val result = if (isImageSelection) {
                ImageProcessor.processForUpload(activity, uri)
            } else {
                ImageProcessor.processGenericFile(activity, uri)
            }
            when (result) {
                is ImageProcessResult.Success -> {
                    // Images stop at the preview and reach the page only on confirm. Other files
                    // are delivered at once.
                    if (isImageSelection) {
                        hideUploadOverlay()
                        showImagePreview(result)
                    } else {
                        hideUploadOverlay()
                        showSuccessMessage()
                        deliverResult(arrayOf(result.uri))
                    }
                }
                is ImageProcessResult.Failure -> {
                    hideUploadOverlay()
                    showError(result.error)
                    deliverResult(null)
                }
            }
        }
    }

    private fun hideUploadOverlay() {
        uploadOverlay.visibility = View.GONE
    }

    private fun isImageRequest(): Boolean {
        if (acceptTypes.isEmpty()) return captureEnabled
        if (acceptTypes.any { it == "*/*" || it.isBlank() }) return captureEnabled
        return acceptTypes.all { it.startsWith("image/") } || captureEnabled
    }

    private fun showImagePickerBottomSheet() {
        val dialog = BottomSheetDialog(activity)

        val sheetBinding = BottomSheetImagePickerBinding.inflate(LayoutInflater.from(activity))
        dialog.setContentView(sheetBinding.root)

        sheetBinding.btnCamera.setOnClickListener {
            onCameraOptionClicked(dialog)
        }
        sheetBinding.btnGallery.setOnClickListener {
            onGalleryOptionClicked(dialog)
        }
        sheetBinding.btnCancel.setOnClickListener {
            onCancelOptionClicked(dialog)
        }

        // Back or an outside tap cancels the sheet and answers null. The buttons call dismiss,
        // which does not trigger this listener, so they handle the answer themselves.
        dialog.setOnCancelListener { onSheetCancelled() }
        dialog.show()
    }

    private fun onCameraOptionClicked(dialog: BottomSheetDialog) {
        dialog.dismiss()
        // A denied camera permission shows the generic error and answers null.
        permissionManager.requestPermission(AppPermission.CAMERA) { granted ->
            if (granted) launchCamera() else {
                showError(ImageProcessError.GENERIC)
                deliverResult(null)
            }
        }
    }

    private fun onGalleryOptionClicked(dialog: BottomSheetDialog) {
        dialog.dismiss()
        launchGallery()
    }

    private fun onCancelOptionClicked(dialog: BottomSheetDialog) {
        dialog.dismiss()
        deliverResult(null)
    }

    private fun onSheetCancelled() {
        deliverResult(null)
    }

    private fun showImagePreview(result: ImageProcessResult.Success) {
        pendingProcessedUri = result.uri
        val previewBinding = DialogImagePreviewBinding.inflate(LayoutInflater.from(activity))
        // The dialog shows previewUri, while confirm delivers result.uri.
        previewBinding.previewImage.setImageURI(result.previewUri)

        val dialog: AlertDialog = MaterialAlertDialogBuilder(activity)
            .setView(previewBinding.root)
            .setCancelable(true)
            .create()

        previewBinding.btnDelete.setOnClickListener {
            onDeleteClicked(dialog)
        }
        previewBinding.btnRetake.setOnClickListener {
            onRetakeClicked(dialog)
        }
        previewBinding.btnConfirm.setOnClickListener {
            onConfirmClicked(dialog)
        }

        // A cancelled preview drops the pending image and answers null.
        dialog.setOnCancelListener { onPreviewCancelled() }
        dialog.show()
    }

    /**
     * Delete and retake behave the same way. They drop the processed image and reopen the sheet,
     * leaving the request open.
     */
    private fun onDeleteClicked(dialog: AlertDialog) {
        pendingProcessedUri = null
        dialog.dismiss()
        showImagePickerBottomSheet()
    }

    private fun onRetakeClicked(dialog: AlertDialog) {
        pendingProcessedUri = null
        dialog.dismiss()
        showImagePickerBottomSheet()
    }

    private fun onConfirmClicked(dialog: AlertDialog) {
        val uri = pendingProcessedUri
        pendingProcessedUri = null
        dialog.dismiss()
        // If no image is pending, the page receives null instead.
        if (uri != null) {
            showSuccessMessage()
            deliverResult(arrayOf(uri))
        } else {
            deliverResult(null)
        }
    }

    private fun onPreviewCancelled() {
        pendingProcessedUri = null
        deliverResult(null)
    }

    private fun showSuccessMessage() {
        Toast.makeText(activity, R.string.file_upload_success, Toast.LENGTH_SHORT).show()
    }

    private fun launchCamera() {
        // The file name carries a timestamp in cacheDir. getUriForFile needs a FileProvider with
        // authority packageName.fileprovider that can serve this directory.
        val imageFile = File(activity.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            imageFile
        )
        cameraImageUri = uri
        cameraLauncher.launch(uri)
    }

    private fun launchGallery() {
        galleryLauncher.launch("image/*")
    }

    private fun openDocumentPicker() {
        // A wildcard or blank entry widens the filter to any type. Otherwise the accept types are
        // passed unchanged.
        val mimeTypes = if (acceptTypes.isEmpty() || acceptTypes.any { it == "*/*" || it.isBlank() }) {
            arrayOf("*/*")
        } else {
            acceptTypes
        }
        documentLauncher.launch(mimeTypes)
    }

    private fun showError(error: ImageProcessError) {
        Toast.makeText(
            activity,
            ImageProcessor.getErrorMessage(activity, error),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun showUploadOverlay(message: String) {
        uploadMessage.text = message
        uploadOverlay.visibility = View.VISIBLE
    }

    private fun deliverResult(uris: Array<Uri>?) {
        // The callback is taken and cleared before it is called, so any later call finds nothing
        // to answer.
        val callback = filePathCallback
        filePathCallback = null
        uris?.forEach { uri ->
            try {
                // Grants read access to the app's own package for each URI. Failures are ignored,
                // and the URI is still delivered.
                activity.grantUriPermission(
                    activity.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {
            }
        }
        callback?.onReceiveValue(uris)
    }
}
