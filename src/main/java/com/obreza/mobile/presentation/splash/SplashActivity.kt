/*
 * Shows a splash screen, then after a fixed pause opens MainActivity and finishes itself, so going
 * back from the main screen does not return here. installSplashScreen is called before
 * super.onCreate, as the splash screen library requires.
 */
package com.obreza.mobile.presentation.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.obreza.mobile.databinding.ActivitySplashBinding
import com.obreza.mobile.presentation.main.MainActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The coroutine is tied to lifecycleScope, so if the activity is destroyed during the 1.5
        // second pause, the navigation never runs.
        lifecycleScope.launch {
            delay(SPLASH_DURATION_MS)
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

    companion object {
        private const val SPLASH_DURATION_MS = 1500L
    }
}
