/*
 * Checks that a MaterialThemedCheckBox with useMaterialThemeColors on takes its button tint from
 * the theme's colour attributes, one colour per checked and enabled state. A tint set by the
 * caller is kept as the same instance.
 */
package com.obreza.mobile

import android.R.attr.state_checked
import android.R.attr.state_enabled
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import c1.MaterialThemedCheckBox
import com.google.android.material.color.MaterialColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The check box's button tint comes from the app theme's colours. */
@RunWith(RobolectricTestRunner::class)
class MaterialThemedCheckBoxTest {

    @Test
    fun themedTintLayersThemeColoursForEachStateAndKeepsATintSetElsewhere() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ContextThemeWrapper(activity, R.style.Theme_Obreza)
        // Magenta is only the fallback for a missing attribute, so a magenta result points to an
        // attribute the theme does not resolve.
        fun color(attr: Int) = MaterialColors.getColor(context, attr, Color.MAGENTA)
        val surface = color(R.attr.colorSurface)
        val onSurface = color(R.attr.colorOnSurface)

        val themed = MaterialThemedCheckBox(context, null).apply { useMaterialThemeColors = true }
        val own = ColorStateList.valueOf(Color.BLUE)
        val tinted = MaterialThemedCheckBox(context, null).apply {
            useMaterialThemeColors = true
            buttonTintList = own
        }
        // Both boxes are placed in the activity's content before the tint is read, so any tint
        // applied on attach is already in place.
        activity.setContentView(FrameLayout(context).apply { addView(themed); addView(tinted) })

        val tint = themed.buttonTintList!!
        fun at(vararg state: Int) = tint.getColorForState(state, Color.MAGENTA)
        // Enabled and checked gives the activated colour laid over surface at full strength.
        // Enabled and unchecked gives on-surface at 0.54. Disabled gives on-surface at 0.38,
        // checked or not.
        assertEquals(MaterialColors.layer(surface, color(R.attr.colorControlActivated), 1f), at(state_enabled, state_checked))
        assertEquals(MaterialColors.layer(surface, onSurface, 0.54f), at(state_enabled))
        assertEquals(MaterialColors.layer(surface, onSurface, 0.38f), at(state_checked))
        assertEquals(MaterialColors.layer(surface, onSurface, 0.38f), at())
        // assertSame demands the very list passed in, not merely an equal one.
        assertSame(own, tinted.buttonTintList)
    }
}
