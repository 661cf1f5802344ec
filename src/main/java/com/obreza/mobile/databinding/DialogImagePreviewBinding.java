/*
 * Gives typed access to the image preview dialog's views: a card view, an image, a title text, and
 * confirm, retake and delete buttons under a ConstraintLayout root. bind resolves each view by ID
 * in sequence and constructs the binding only when every lookup succeeds. inflate creates the
 * layout, adds it to a parent if asked, and then calls bind. getRoot and getRootLayout both return
 * the stored root, the first typed as View.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.obreza.mobile.R;

/**
 * Binds six required views. btnDelete is a FloatingActionButton while the other two buttons are
 * MaterialButton. Each field type must match the layout's view type, or bind fails with
 * ClassCastException instead of the missing-view error.
 */
public final class DialogImagePreviewBinding {
   public final MaterialButton btnConfirm;
   public final FloatingActionButton btnDelete;
   public final MaterialButton btnRetake;
   public final MaterialCardView previewCard;
   public final ImageView previewImage;
   public final TextView previewTitle;
   private final ConstraintLayout rootView;

   private DialogImagePreviewBinding(ConstraintLayout rootView, MaterialButton btnConfirm, FloatingActionButton btnDelete, MaterialButton btnRetake, MaterialCardView previewCard, ImageView previewImage, TextView previewTitle) {
      this.rootView = rootView;
      this.btnConfirm = btnConfirm;
      this.btnDelete = btnDelete;
      this.btnRetake = btnRetake;
      this.previewCard = previewCard;
      this.previewImage = previewImage;
      this.previewTitle = previewTitle;
   }

   /**
    * The nested checks run btn_confirm, btn_delete, btn_retake, preview_card, preview_image, then
    * preview_title, and id moves to the next ID just before each lookup. Example: if the first
    * four are found but preview_image is absent, control skips to the throw with id still equal to
    * preview_image.
    */
   public static DialogImagePreviewBinding bind(View view) {
      int id = R.id.btn_confirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(view, R.id.btn_confirm);
      if (btnConfirm != null) {
         id = R.id.btn_delete;
         FloatingActionButton btnDelete = ViewBindings.findChildViewById(view, R.id.btn_delete);
         if (btnDelete != null) {
            id = R.id.btn_retake;
            MaterialButton btnRetake = ViewBindings.findChildViewById(view, R.id.btn_retake);
            if (btnRetake != null) {
               id = R.id.preview_card;
               MaterialCardView previewCard = ViewBindings.findChildViewById(view, R.id.preview_card);
               if (previewCard != null) {
                  id = R.id.preview_image;
                  ImageView previewImage = ViewBindings.findChildViewById(view, R.id.preview_image);
                  if (previewImage != null) {
                     id = R.id.preview_title;
                     TextView previewTitle = ViewBindings.findChildViewById(view, R.id.preview_title);
                     if (previewTitle != null) {
                        return new DialogImagePreviewBinding((ConstraintLayout)view, btnConfirm, btnDelete, btnRetake, previewCard, previewImage, previewTitle);
                     }
                  }
               }
            }
         }
      }

      // getResourceName turns the numeric ID into its resource name for the message, and it throws
      // Resources.NotFoundException if the ID is unknown to those resources.
      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static DialogImagePreviewBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static DialogImagePreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The view is always inflated without attaching so that bind can run on it. When
      // attachToParent is true it is added afterwards, and a null parent in that case throws
      // NullPointerException.
      View view = inflater.inflate(R.layout.dialog_image_preview, parent, false);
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
