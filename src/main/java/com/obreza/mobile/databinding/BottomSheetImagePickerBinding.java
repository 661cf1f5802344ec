/*
 * Binds the image-picker bottom sheet layout, whose root is a LinearLayout holding camera, gallery
 * and cancel buttons. bind looks up each button by ID and returns a binding only when all three
 * exist. Both inflate overloads create the layout and then call bind.
 */
package com.obreza.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import com.obreza.mobile.R;

public final class BottomSheetImagePickerBinding {
   public final MaterialButton btnCamera;
   public final MaterialButton btnCancel;
   public final MaterialButton btnGallery;
   private final LinearLayout rootView;

   private BottomSheetImagePickerBinding(LinearLayout rootView, MaterialButton btnCamera, MaterialButton btnCancel, MaterialButton btnGallery) {
      this.rootView = rootView;
      this.btnCamera = btnCamera;
      this.btnCancel = btnCancel;
      this.btnGallery = btnGallery;
   }

   /**
    * Buttons are checked in the order camera, cancel, gallery, and id is updated before each
    * lookup so the thrown message names the first one absent. A root that is not a LinearLayout
    * fails the cast with ClassCastException.
    */
   public static BottomSheetImagePickerBinding bind(View view) {
      int id = R.id.btn_camera;
      MaterialButton btnCamera = ViewBindings.findChildViewById(view, R.id.btn_camera);
      if (btnCamera != null) {
         id = R.id.btn_cancel;
         MaterialButton btnCancel = ViewBindings.findChildViewById(view, R.id.btn_cancel);
         if (btnCancel != null) {
            id = R.id.btn_gallery;
            MaterialButton btnGallery = ViewBindings.findChildViewById(view, R.id.btn_gallery);
            if (btnGallery != null) {
               return new BottomSheetImagePickerBinding((LinearLayout)view, btnCamera, btnCancel, btnGallery);
            }
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static BottomSheetImagePickerBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   /**
    * attachToParent true requires a non-null parent, since addView is called on it directly.
    */
   public static BottomSheetImagePickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      View view = inflater.inflate(R.layout.bottom_sheet_image_picker, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   public View getRoot() {
      return this.getRootLayout();
   }

   /**
    * getRoot returns this same object typed as View.
    */
   public LinearLayout getRootLayout() {
      return this.rootView;
   }
}
