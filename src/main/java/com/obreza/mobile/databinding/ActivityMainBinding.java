package com.obreza.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Typed references to the views under one inflated root. Every field is non-null once constructed,
 * because bind throws before construction if any view is absent.
 */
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
    * Looks up the children in a fixed order and stops at the first null. id always holds the last
    * id tried, so the exception names the missing view. The offline and upload-overlay children go
    * through their own bind, which can throw first for their own missing views.
    */
   public static ActivityMainBinding bind(View view) {
      int id = 2131231058;
      View child = ViewBindings.findChildViewById(view, 2131231058);
      if (child != null) {
         LayoutOfflineBinding offlineLayout = LayoutOfflineBinding.bind(child);
         id = 2131231098;
         LinearProgressIndicator progressBar = (LinearProgressIndicator)ViewBindings.findChildViewById(view, 2131231098);
         if (progressBar != null) {
            id = 2131231175;
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)ViewBindings.findChildViewById(view, 2131231175);
            if (swipeRefresh != null) {
               id = 2131231231;
               child = ViewBindings.findChildViewById(view, 2131231231);
               if (child != null) {
                  OverlayUploadProgressBinding uploadOverlayLayout = OverlayUploadProgressBinding.bind(child);
                  id = 2131231244;
                  WebView webView = (WebView)ViewBindings.findChildViewById(view, 2131231244);
                  if (webView != null) {
                     // The cast requires the layout root to be a ConstraintLayout. Any other root
                     // type fails with ClassCastException.
                     return new ActivityMainBinding((ConstraintLayout)view, offlineLayout, progressBar, swipeRefresh, uploadOverlayLayout, webView);
                  }
               }
            }
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   /**
    * With no parent, the root's layout parameters are not resolved against any container.
    */
   public static ActivityMainBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflates with attachToRoot false and adds the view separately, so bind always receives the
      // layout root rather than the parent. parent must be non-null when attachToParent is true.
      View view = inflater.inflate(2131427356, parent, false);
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
