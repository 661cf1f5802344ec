/*
 * Exposes connection, loading and progress state as read-only flows for the screen. These are fed
 * by page-load callbacks from the host and by the connectivity repository. Initialization begins
 * collecting the repository's state before starting monitoring, and onCleared stops monitoring.
 * When a page finishes, its URL is checked against the configured host and login path to tell the
 * session use case which kind of page was shown.
 */
package com.obreza.mobile.presentation.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obreza.mobile.domain.model.ConnectionState
import com.obreza.mobile.domain.repository.ConnectivityRepository
import com.obreza.mobile.domain.usecase.GetStartUrlUseCase
import com.obreza.mobile.domain.usecase.UpdateSessionUseCase
import com.obreza.mobile.util.AppConstants
import com.obreza.mobile.util.DomainValidator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val connectivityRepository: ConnectivityRepository,
    private val getStartUrlUseCase: GetStartUrlUseCase,
    private val updateSessionUseCase: UpdateSessionUseCase
) : ViewModel() {

    private val config = AppConstants.appConfig

    /**
     * Reports CONNECTED until the repository's flow emits its first value.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionState = _connectionState.asStateFlow()

    /**
     * Starts true so the screen shows loading before any page callback arrives.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading = _isLoading.asStateFlow()

    private val _loadProgress = MutableStateFlow(0)
    val loadProgress = _loadProgress.asStateFlow()

    init {
        // The collector lives in viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            connectivityRepository.connectionState.collect { state ->
                _connectionState.value = state
            }
        }
        connectivityRepository.startMonitoring()
    }

    /**
     * Passes both configured URLs; the use case picks which one opens first.
     */
    fun getStartUrl(): String =
        getStartUrlUseCase(
            config.loginUrl,
            config.homeUrl
        )

    override fun onCleared() {
        super.onCleared()
        connectivityRepository.stopMonitoring()
    }

    fun onPageStarted(url: String) {
        _isLoading.value = true
    }

    fun onPageFinished(url: String) {
        _isLoading.value = false
        updateSessionFromUrl(url)
    }

    fun onProgressChanged(progress: Int) {
        _loadProgress.value = progress
    }

    fun onRefresh() {
        _isLoading.value = true
    }

    fun onRefreshComplete() {
        _isLoading.value = false
    }

    private fun updateSessionFromUrl(url: String) {
        // The login check comes first, so an allowed URL on the login path triggers only
        // onLoginPageVisited. URLs off the allowed host trigger neither call.
        when {
            DomainValidator.isAllowedUrl(url, config.allowedHost) &&
                DomainValidator.isLoginPath(url, config.loginPath) ->
                updateSessionUseCase.onLoginPageVisited()
            DomainValidator.isAllowedUrl(url, config.allowedHost) ->
                updateSessionUseCase.onAuthenticatedPageVisited()
        }
    }
}
