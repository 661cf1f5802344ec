/*
 * Binds the upload progress overlay: a message text and a circular progress indicator under a
 * ConstraintLayout root. bind finds the two child views by ID and stores the root twice, once as
 * rootView and once as uploadOverlay. inflate builds the layout and then calls bind.
 */
package com.obreza.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import com.obreza.mobile.R;

public final class OverlayUploadProgressBinding {
   public final TextView uploadMessage;
   /**
    * Same object as rootView, so visibility or other changes made through either field affect the
    * same view.
    */
   public final ConstraintLayout uploadOverlay;
   public final CircularProgressIndicator uploadProgress;
   private final ConstraintLayout rootView;

   private OverlayUploadProgressBinding(ConstraintLayout rootView, TextView uploadMessage, ConstraintLayout uploadOverlay, CircularProgressIndicator uploadProgress) {
      this.rootView = rootView;
      this.uploadMessage = uploadMessage;
      this.uploadOverlay = uploadOverlay;
      this.uploadProgress = uploadProgress;
   }

   public static OverlayUploadProgressBinding bind(View view) {
      int id = R.id.upload_message;
      TextView uploadMessage = ViewBindings.findChildViewById(view, R.id.upload_message);
      if (uploadMessage != null) {
         // the root layout itself serves as the overlay
         ConstraintLayout uploadOverlay = (ConstraintLayout)view;
         CircularProgressIndicator uploadProgress = ViewBindings.findChildViewById(view, R.id.upload_progress);
         // id is updated after the lookup but before the null test, so a missing upload_progress
         // is still reported under its own name. If upload_message is missing, id stays
         // upload_message.
         id = R.id.upload_progress;
         if (uploadProgress != null) {
            return new OverlayUploadProgressBinding(uploadOverlay, uploadMessage, uploadOverlay, uploadProgress);
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static OverlayUploadProgressBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static OverlayUploadProgressBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // A null parent with attachToParent true throws NullPointerException at addView.
      View view = inflater.inflate(R.layout.overlay_upload_progress, parent, false);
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
