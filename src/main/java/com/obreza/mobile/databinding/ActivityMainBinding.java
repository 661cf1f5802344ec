/*
 * Gives typed access to the views of the activity_main layout: a web view, a swipe-refresh
 * container, a linear progress bar, and nested bindings for the offline screen and the upload
 * overlay. bind resolves every required child by ID and builds the binding only when all of them
 * are present. inflate creates the layout and then hands it to bind. Each nested section is bound
 * by passing its own root view to that section's bind, so a view missing inside it fails there
 * rather than here.
 */
package com.obreza.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import com.obreza.mobile.R;

public final class ActivityMainBinding {
   private final ConstraintLayout rootView;
   public final LayoutOfflineBinding offlineLayout;
   public final LinearProgressIndicator progressBar;
   public final SwipeRefreshLayout swipeRefresh;
   public final OverlayUploadProgressBinding uploadOverlayLayout;
   public final WebView webView;

   private ActivityMainBinding(ConstraintLayout rootView, LayoutOfflineBinding offlineLayout, LinearProgressIndicator progressBar, SwipeRefreshLayout swipeRefresh, OverlayUploadProgressBinding uploadOverlayLayout, WebView webView) {
      this.rootView = rootView;
      this.offlineLayout = offlineLayout;
      this.progressBar = progressBar;
      this.swipeRefresh = swipeRefresh;
      this.uploadOverlayLayout = uploadOverlayLayout;
      this.webView = webView;
   }

   /**
    * id always holds the ID being looked up, so the first null lookup leaves the matching name for
    * the exception. For example, if swipe_refresh is absent, id is still swipe_refresh when
    * control reaches the throw. The root is cast to ConstraintLayout, so any other root type fails
    * with ClassCastException.
    */
   public static ActivityMainBinding bind(View view) {
      int id = R.id.offline_layout;
      View child = ViewBindings.findChildViewById(view, R.id.offline_layout);
      if (child != null) {
         LayoutOfflineBinding offlineLayout = LayoutOfflineBinding.bind(child);
         id = R.id.progress_bar;
         LinearProgressIndicator progressBar = ViewBindings.findChildViewById(view, R.id.progress_bar);
         if (progressBar != null) {
            id = R.id.swipe_refresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(view, R.id.swipe_refresh);
            if (swipeRefresh != null) {
               id = R.id.upload_overlay_layout;
               child = ViewBindings.findChildViewById(view, R.id.upload_overlay_layout);
               if (child != null) {
                  OverlayUploadProgressBinding uploadOverlayLayout = OverlayUploadProgressBinding.bind(child);
                  id = R.id.web_view;
                  WebView webView = ViewBindings.findChildViewById(view, R.id.web_view);
                  if (webView != null) {
                     return new ActivityMainBinding((ConstraintLayout)view, offlineLayout, progressBar, swipeRefresh, uploadOverlayLayout, webView);
                  }
               }
            }
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static ActivityMainBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflating with attachToRoot false still lets parent supply layout params, and attaching is
      // done separately. A null parent with attachToParent true throws NullPointerException.
      View view = inflater.inflate(R.layout.activity_main, parent, false);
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
