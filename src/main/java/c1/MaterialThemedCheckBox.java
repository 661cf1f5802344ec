/*
 * Extends the AppCompat checkbox so its button tint can be switched to a four-state color list
 * built from the current theme's activated, on-surface and surface colors.
 * setUseMaterialThemeColors records the flag and then either applies that list or clears the tint.
 * onAttachedToWindow reapplies the list when the flag is on but no tint is present. The list is
 * built once and kept in tintList, so later theme changes do not rebuild it.
 */
package c1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

public final class MaterialThemedCheckBox extends AppCompatCheckBox {
   // enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked
   public static final int[][] STATES = new int[][]{
         {android.R.attr.state_enabled, android.R.attr.state_checked},
         {android.R.attr.state_enabled, -android.R.attr.state_checked},
         {-android.R.attr.state_enabled, android.R.attr.state_checked},
         {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
   public ColorStateList tintList;
   public boolean useMaterialThemeColors;

   public MaterialThemedCheckBox(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Example of the layering: colors[1] is on-surface at 0.54 alpha composited over the surface
    * color. Both disabled rows use 0.38 whether or not the box is checked.
    */
   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.tintList == null) {
         int activatedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
         int onSurfaceColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
         int surfaceColor = MaterialColors.getColor(this, R.attr.colorSurface);
         int[] colors = new int[4];
         colors[0] = MaterialColors.layer(surfaceColor, activatedColor, 1.0F);
         colors[1] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.54F);
         colors[2] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38F);
         colors[3] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38F);
         this.tintList = new ColorStateList(STATES, colors);
      }

      return this.tintList;
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (this.useMaterialThemeColors && this.getButtonTintList() == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         this.setButtonTintList(this.getMaterialThemeColorsTintList());
      } else {
         this.setButtonTintList(null);
      }

   }
}
