/*
 * Holds typed references to the splash layout's app-name text and logo image under a
 * ConstraintLayout root. bind finds both by ID, and inflate builds the layout before delegating to
 * bind.
 */
package com.obreza.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.obreza.mobile.R;

public final class ActivitySplashBinding {
   public final TextView appNameText;
   public final ImageView logoImage;
   private final ConstraintLayout rootView;

   private ActivitySplashBinding(ConstraintLayout rootView, TextView appNameText, ImageView logoImage) {
      this.rootView = rootView;
      this.appNameText = appNameText;
      this.logoImage = logoImage;
   }

   /**
    * Lookups run in the order app_name_text, then logo_image, and id is advanced before each one.
    * If the text is found but the logo is not, the exception names logo_image. A missing view
    * throws NullPointerException rather than returning null.
    */
   public static ActivitySplashBinding bind(View view) {
      int id = R.id.app_name_text;
      TextView appNameText = ViewBindings.findChildViewById(view, R.id.app_name_text);
      if (appNameText != null) {
         id = R.id.logo_image;
         ImageView logoImage = ViewBindings.findChildViewById(view, R.id.logo_image);
         if (logoImage != null) {
            return new ActivitySplashBinding((ConstraintLayout)view, appNameText, logoImage);
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static ActivitySplashBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The one-argument inflate passes a null parent and false, so no layout params from a parent
      // apply.
      View view = inflater.inflate(R.layout.activity_splash, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   public View getRoot() {
      return this.getRootLayout();
   }

   public ConstraintLayout getRootLayout() {
      return this.rootView;
   }
}
