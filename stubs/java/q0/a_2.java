package q0;

import android.view.View;

import androidx.viewbinding.ViewBindings;

/**
 * Outside class under a shrunk name: view binding's child lookup, handed on to ViewBindings.
 */
public final class a_2 {
   private a_2() {
   }

   public static <T extends View> T e(View rootView, int id) {
      return ViewBindings.findChildViewById(rootView, id);
   }
}
