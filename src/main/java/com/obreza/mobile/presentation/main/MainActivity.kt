/*
 * Hosts one WebView that shows the web app, and builds helpers around it for downloads, blob
 * downloads, file uploads, permissions, push-token registration and order alerts. onCreate
 * constructs the helpers in dependency order, wires WebView client callbacks into MainViewModel,
 * and then collects the view model's connection, loading and progress flows to drive the offline
 * screen, progress bar and pull-to-refresh spinner. The disconnected and connected branches share
 * pendingReloadOnReconnect, so a page that was offline reloads once the connection returns.
 * WebView history is saved and restored across recreation, and the start URL is loaded only on a
 * fresh launch.
 */
package com.obreza.mobile.presentation.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obreza.mobile.R
import com.obreza.mobile.ObrezaApplication
import com.obreza.mobile.data.repository.ConnectivityRepositoryImpl
import com.obreza.mobile.data.repository.SessionRepositoryImpl
import com.obreza.mobile.databinding.ActivityMainBinding
import com.obreza.mobile.domain.model.AppPermission
import com.obreza.mobile.domain.model.ConnectionState
import com.obreza.mobile.domain.usecase.GetStartUrlUseCase
import com.obreza.mobile.domain.usecase.UpdateSessionUseCase
import com.obreza.mobile.download.BlobDownloadHandler
import com.obreza.mobile.download.FileDownloadManager
import com.obreza.mobile.fcm.OrderNotificationManager
import com.obreza.mobile.fcm.OrdersPageDetector
import com.obreza.mobile.fcm.token.AuthBridge
import com.obreza.mobile.fcm.token.AuthWatcherInjector
import com.obreza.mobile.fcm.token.DeviceTokenRegistrar
import com.obreza.mobile.media.FileChooserCoordinator
import com.obreza.mobile.permission.PermissionManager
import com.obreza.mobile.util.AppConstants
import com.obreza.mobile.util.LinkHandler
import com.obreza.mobile.webview.ObrezaWebChromeClient
import com.obreza.mobile.webview.ObrezaWebViewClient
import com.obreza.mobile.webview.WebViewConfigurator
import kotlinx.coroutines.launch

/**
 * Main activity hosting the WebView and managing all WebView lifecycle.
 * Uses MVVM with ViewModel for state management.
 * WebView client logic is delegated to [ObrezaWebViewClient].
 * WebView chrome client logic is delegated to [ObrezaWebChromeClient].
 * File upload delegated to [FileChooserCoordinator].
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var permissionManager: PermissionManager
    private lateinit var fileDownloadManager: FileDownloadManager
    private lateinit var blobDownloadHandler: BlobDownloadHandler
    private lateinit var fileChooserCoordinator: FileChooserCoordinator
    private lateinit var authBridge: AuthBridge

    /** Set while offline so the page is reloaded once the connection returns. */
    private var pendingReloadOnReconnect = false

    /**
     * Created lazily on first access through createViewModelFactory; a retained view model
     * survives recreation, so the factory only builds a new one when none exists for this
     * activity.
     */
    private val viewModel: MainViewModel by viewModels { createViewModelFactory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        permissionManager = PermissionManager(this)
        fileDownloadManager = FileDownloadManager(this)
        // Must be built after fileDownloadManager, which it receives.
        blobDownloadHandler = BlobDownloadHandler(this, fileDownloadManager)
        // The isConnected lambda reads viewModel only when the coordinator calls it, so the lazy
        // view model is not forced here.
        fileChooserCoordinator = FileChooserCoordinator(
            activity = this,
            permissionManager = permissionManager,
            uploadOverlay = binding.uploadOverlayLayout.root,
            uploadMessage = binding.uploadOverlayLayout.uploadMessage,
            isConnected = { viewModel.connectionState.value == ConnectionState.CONNECTED }
        )
        authBridge = AuthBridge(applicationContext)

        // The WebView is configured before any page loads, so the clients, injected scripts and
        // download listener are in place for the first navigation and for the history restored
        // later in onRestoreInstanceState.
        setupWebView()
        setupSwipeRefresh()
        setupBackPress()
        setupOfflineRetry()
        observeViewModel()
        requestNotificationPermission()
        // Covers a cold launch from an order notification; warm taps arrive through onNewIntent
        // instead.
        handleNotificationIntent(intent)

        // On recreation the page comes from the WebView state restored in onRestoreInstanceState,
        // so loading the start URL here would replace it.
        if (savedInstanceState == null) {
            loadStartUrl()
        }

        // Try to register pending FCM token from cold-start
        if ((application as ObrezaApplication).sessionManager.isLoggedIn()) {
            // Attempted only when the session manager reports a logged-in user.
            DeviceTokenRegistrar.registerIfLoggedIn(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Any running order alert is stopped every time the activity comes to the foreground, not
        // only when it is opened from a notification.
        OrderNotificationManager.stopAlert(this)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, so the restored history lands in a WebView that setupWebView has
        // already configured.
        binding.webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(OrderNotificationManager.EXTRA_FROM_ORDER_NOTIFICATION, false) == true) {
            OrderNotificationManager.stopAlert(this)
            // The flag is removed so any later handling of this same intent object no longer finds
            // it set.
            intent.removeExtra(OrderNotificationManager.EXTRA_FROM_ORDER_NOTIFICATION)
        }
    }

    override fun onDestroy() {
        // The WebView is torn down whenever the activity is destroyed: a configuration-change
        // recreation inflates a new binding and restores the saved state into its new WebView.
        // Loading is stopped and the chrome client dropped before destroy() so no callbacks reach
        // a dying activity.
        binding.webView.apply {
            stopLoading()
            webChromeClient = null
            destroy()
        }
        super.onDestroy()
    }

    // ── WebView Setup ────────────────────────────────────────────────────────

    private fun setupWebView() {
        // Only allowedHost is read from the config, to tell internal pages from external links.
        val config = AppConstants.appConfig
        WebViewConfigurator.configure(binding.webView)

        // ── FCM Auth Injector ──
        AuthWatcherInjector.attachToWebView(binding.webView, authBridge)
        // Binds before the client is set, so handlePageNavigation in onPageFinished always has a
        // WebView to work with.
        DeviceTokenRegistrar.bindWebView(binding.webView)

        // ── Blob download JavaScript injection ──
        blobDownloadHandler.attachToWebView(binding.webView)

        // onPageFinished runs token registration first, then updates the view model, then clears
        // the order badge when the finished URL is an orders page.
        binding.webView.webViewClient = ObrezaWebViewClient(
            allowedHost = config.allowedHost,
            downloadManager = fileDownloadManager,
            blobDownloadHandler = blobDownloadHandler,
            onPageStarted = { url -> viewModel.onPageStarted(url) },
            onPageFinished = { url ->
                DeviceTokenRegistrar.handlePageNavigation(this, url, binding.webView)
                viewModel.onPageFinished(url)
                // If user navigated to orders page, clear the notification badge
                if (OrdersPageDetector.isOrdersPage(url)) {
                    OrderNotificationManager.clearBadge(this)
                }
            },
            onExternalLink = { url -> handleExternalLink(url) },
            onBlockedUrl = { url -> handleBlobUrl(url) }
        )

        binding.webView.webChromeClient = ObrezaWebChromeClient(
            permissionManager = permissionManager,
            onProgressChanged = { progress -> viewModel.onProgressChanged(progress) },
            onShowFileChooser = { cb, types, capture -> openFileChooser(cb, types, capture) }
        )

        // The blob handler is tried first; only when it declines the URL is the download passed to
        // fileDownloadManager, along with the WebView's current page URL.
        binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val fileName = resolveDownloadFileName(contentDisposition, mimeType)
            if (!blobDownloadHandler.handleUrl(binding.webView, url, fileName)) {
                fileDownloadManager.downloadFile(
                    url, userAgent, contentDisposition, mimeType, binding.webView.url
                )
            }
        }
    }

    /**
     * Picks a file name from the header, then the MIME type, then the clock. For example,
     * contentDisposition `attachment; filename="report.csv"` gives "report.csv"; a blank header
     * with mimeType "application/pdf" gives "invoice.pdf"; a blank header with "text/plain" gives
     * "download_" followed by the current milliseconds, with no extension.
     */
    private fun resolveDownloadFileName(contentDisposition: String?, mimeType: String?): String {
        // Try to extract from Content-Disposition header
        if (!contentDisposition.isNullOrBlank()) {
            // An empty URL is passed, so the guess can only come from the header and the MIME
            // type.
            val guessed = android.webkit.URLUtil.guessFileName("", contentDisposition, mimeType)
            if (!guessed.isNullOrBlank()) return guessed
        }

        // Fallback: check if PDF
        if (mimeType != null && mimeType.endsWith("pdf", ignoreCase = true)) {
            return "invoice.pdf"
        }

        return "download_${System.currentTimeMillis()}"
    }

    /**
     * Handles external links based on their detected type.
     * Phone, Email, Maps, WhatsApp, Telegram and generic external URLs are all
     * opened with ACTION_VIEW.
     * Returns false for internal URLs (handled normally by WebView).
     */
    private fun handleExternalLink(url: String): Boolean {
        // Returns true when the URL was dispatched to another app, and false when LinkHandler
        // finds no external type for it.
        return try {
            val action = LinkHandler.getExternalIntentAction(url) ?: return false
            // Every external type currently takes the same ACTION_VIEW path; a new type added to
            // LinkHandler must get a branch here.
            when (action) {
                LinkHandler.ExternalLinkType.PHONE,
                LinkHandler.ExternalLinkType.EMAIL,
                LinkHandler.ExternalLinkType.MAPS,
                LinkHandler.ExternalLinkType.WHATSAPP,
                LinkHandler.ExternalLinkType.TELEGRAM,
                LinkHandler.ExternalLinkType.GENERIC -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.external_link_not_found, Toast.LENGTH_SHORT).show()
            // The link is still reported as handled when no app can open it, so the user sees the
            // toast rather than the WebView trying the URL.
            true
        }
    }

    // ── Lifecycle Observation ─────────────────────────────────────────────────

    private fun observeViewModel() {
        lifecycleScope.launch {
            // Returns early if the activity is already destroyed when the coroutine starts.
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) return@launch
            // The three collectors run only while the activity is at least STARTED; they are
            // cancelled on stop and relaunched on the next start.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.connectionState.collect { state ->
                        when (state) {
                            ConnectionState.DISCONNECTED -> {
                                // Every disconnect marks the page for one reload after
                                // reconnection.
                                pendingReloadOnReconnect = true
                                showOfflineScreen()
                            }

                            ConnectionState.CONNECTED -> {
                                // Reconnect work runs only if the offline screen is showing, so a
                                // CONNECTED value while already online does not reload the page.
                                if (binding.offlineLayout.root.visibility == View.VISIBLE) {
                                    hideOfflineScreen()
                                    if (pendingReloadOnReconnect) {
                                        binding.webView.reload()
                                        pendingReloadOnReconnect = false
                                    }
                                }
                                // When connection returns, try registering pending token
                                DeviceTokenRegistrar.retryPendingRegistration(applicationContext)
                            }
                        }
                    }
                }

                launch {
                    viewModel.isLoading.collect { loading ->
                        binding.progressBar.visibility =
                            if (loading && viewModel.loadProgress.value < 100) View.VISIBLE else View.GONE
                        // The end of any load stops the pull-to-refresh spinner and tells the view
                        // model the refresh is finished, whether or not a refresh started it.
                        if (!loading) {
                            binding.swipeRefresh.isRefreshing = false
                            viewModel.onRefreshComplete()
                        }
                    }
                }

                launch {
                    viewModel.loadProgress.collect { progress ->
                        binding.progressBar.progress = progress
                        // Reaching 100 hides the bar even if the loading flag has not yet turned
                        // false.
                        if (progress >= 100) binding.progressBar.visibility = View.GONE
                    }
                }
            }
        }
    }

    // ── Back Navigation ──────────────────────────────────────────────────────

    private fun setupBackPress() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    // While offline, back closes the activity at once; otherwise it walks WebView
                    // history, and the exit dialog appears only when no history is left.
                    binding.offlineLayout.root.visibility == View.VISIBLE -> finish()
                    binding.webView.canGoBack() -> binding.webView.goBack()
                    else -> showExitDialog()
                }
            }
        })
    }

    private fun showExitDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.exit_dialog_title)
            .setMessage(R.string.exit_dialog_message)
            .setPositiveButton(R.string.exit_dialog_positive) { _, _ -> finish() }
            .setNegativeButton(R.string.exit_dialog_negative, null)
            .create().show()
    }

    // ── Pull-to-Refresh & Offline Retry ───────────────────────────────────────

    private fun setupSwipeRefresh() {
        binding.swipeRefresh.setColorSchemeResources(R.color.color_accent, R.color.color_accent_dark)
        binding.swipeRefresh.setOnRefreshListener {
            viewModel.onRefresh()
            // The spinner is cleared later by the isLoading collector, once this reload finishes.
            binding.webView.reload()
        }
    }

    private fun setupOfflineRetry() {
        binding.offlineLayout.retryButton.setOnClickListener {
            // A tap while still disconnected does nothing, so the offline screen stays up.
            if (viewModel.connectionState.value == ConnectionState.CONNECTED) {
                hideOfflineScreen()
                binding.webView.reload()
            }
        }
    }

    // ── File Chooser Delegation ──────────────────────────────────────────────

    private fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        acceptTypes: Array<String>,
        captureEnabled: Boolean
    ) {
        fileChooserCoordinator.openFileChooser(callback, acceptTypes, captureEnabled)
    }

    // ── Blob URL Handling ────────────────────────────────────────────────────

    private fun handleBlobUrl(blobUrl: String) {
        // The two-argument form passes no file name, unlike the download listener; a false result
        // means the blob was not handled and the user is told the download failed.
        val handled = blobDownloadHandler.handleUrl(binding.webView, blobUrl)
        if (!handled) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // ── Offline/Online UI ────────────────────────────────────────────────────

    private fun showOfflineScreen() {
        // The offline layout and the refresh container are switched as a pair so only one of them
        // is visible.
        binding.offlineLayout.root.visibility = View.VISIBLE
        binding.swipeRefresh.visibility = View.GONE
    }

    private fun hideOfflineScreen() {
        binding.offlineLayout.root.visibility = View.GONE
        binding.swipeRefresh.visibility = View.VISIBLE
    }

    // ── Permissions ──────────────────────────────────────────────────────────

    private fun loadStartUrl() {
        // The URL comes from GetStartUrlUseCase, built in createViewModelFactory over the session
        // repository.
        binding.webView.loadUrl(viewModel.getStartUrl())
    }

    private fun requestNotificationPermission() {
        // The callback is empty, so a denial is ignored and the app carries on.
        permissionManager.requestPermission(AppPermission.NOTIFICATION) { }
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val app = application as ObrezaApplication
        // Both use cases share this one repository, which wraps the application's sessionManager.
        val sessionRepository = SessionRepositoryImpl(app.sessionManager)
        val connectivityRepository = ConnectivityRepositoryImpl(applicationContext)
        return MainViewModelFactory(
            connectivityRepository = connectivityRepository,
            getStartUrlUseCase = GetStartUrlUseCase(sessionRepository),
            updateSessionUseCase = UpdateSessionUseCase(sessionRepository)
        )
    }
}
