package W1;

import android.view.View;

import com.google.android.material.color.MaterialColors;

/**
 * Outside class under a shrunk name: Material's theme colour lookup and colour layering, handed on to
 * MaterialColors.
 */
public final class a_2 {
   private a_2() {
   }

   /** The colour that the view's theme gives the attribute. */
   public static int G(View view, int colorAttributeResId) {
      return MaterialColors.getColor(view, colorAttributeResId);
   }

   /** overlayColor at overlayAlpha laid over backgroundColor. */
   public static int V(int backgroundColor, int overlayColor, float overlayAlpha) {
      return MaterialColors.layer(backgroundColor, overlayColor, overlayAlpha);
   }
}
