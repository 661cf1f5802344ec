/*
 * Supplies ViewModelProvider with a MainViewModel built from an injected repository and use cases,
 * so the ViewModel needs no dependency lookup of its own.
 */
package com.obreza.mobile.presentation.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.obreza.mobile.domain.repository.ConnectivityRepository
import com.obreza.mobile.domain.usecase.GetStartUrlUseCase
import com.obreza.mobile.domain.usecase.UpdateSessionUseCase

class MainViewModelFactory(
    private val connectivityRepository: ConnectivityRepository,
    private val getStartUrlUseCase: GetStartUrlUseCase,
    private val updateSessionUseCase: UpdateSessionUseCase
) : ViewModelProvider.Factory {

    /**
     * The cast to T is unchecked, but the isAssignableFrom check below ensures T can hold a
     * MainViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // True when the requested class is MainViewModel or a supertype of it. Any other class
            // falls through to an IllegalArgumentException that names the class.
            modelClass.isAssignableFrom(MainViewModel::class.java) ->
                MainViewModel(
                    connectivityRepository = connectivityRepository,
                    getStartUrlUseCase = getStartUrlUseCase,
                    updateSessionUseCase = updateSessionUseCase
                ) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
