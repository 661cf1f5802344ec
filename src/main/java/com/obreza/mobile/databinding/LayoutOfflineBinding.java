/*
 * Binds the offline screen layout: an icon, a title, a message and a retry button under a
 * ConstraintLayout root. It is bound on its own through inflate, and also as a nested section of
 * the main activity binding, which passes the included view's root to bind. bind succeeds only
 * when all four views are found.
 */
package com.obreza.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import com.obreza.mobile.R;

public final class LayoutOfflineBinding {
   public final ImageView offlineIcon;
   public final TextView offlineMessage;
   public final TextView offlineTitle;
   public final MaterialButton retryButton;
   private final ConstraintLayout rootView;

   private LayoutOfflineBinding(ConstraintLayout rootView, ImageView offlineIcon, TextView offlineMessage, TextView offlineTitle, MaterialButton retryButton) {
      this.rootView = rootView;
      this.offlineIcon = offlineIcon;
      this.offlineMessage = offlineMessage;
      this.offlineTitle = offlineTitle;
      this.retryButton = retryButton;
   }

   /**
    * Lookups run offline_icon, offline_message, offline_title, then retry_button, with id advanced
    * before each one. A missing title, for instance, leaves id at offline_title for the exception.
    * The root must be a ConstraintLayout, as the cast in the return requires, or
    * ClassCastException results.
    */
   public static LayoutOfflineBinding bind(View view) {
      int id = R.id.offline_icon;
      ImageView offlineIcon = ViewBindings.findChildViewById(view, R.id.offline_icon);
      if (offlineIcon != null) {
         id = R.id.offline_message;
         TextView offlineMessage = ViewBindings.findChildViewById(view, R.id.offline_message);
         if (offlineMessage != null) {
            id = R.id.offline_title;
            TextView offlineTitle = ViewBindings.findChildViewById(view, R.id.offline_title);
            if (offlineTitle != null) {
               id = R.id.retry_button;
               MaterialButton retryButton = ViewBindings.findChildViewById(view, R.id.retry_button);
               if (retryButton != null) {
                  return new LayoutOfflineBinding((ConstraintLayout)view, offlineIcon, offlineMessage, offlineTitle, retryButton);
               }
            }
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static LayoutOfflineBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static LayoutOfflineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflating with a parent but attachToRoot false lets parent-provided layout params apply
      // while bind still receives the inflated root.
      View view = inflater.inflate(R.layout.layout_offline, parent, false);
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
