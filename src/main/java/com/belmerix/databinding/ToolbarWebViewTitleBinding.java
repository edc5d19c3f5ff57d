/*
 * Wraps a toolbar_web_view_title root as a Toolbar. Because the layout has no child IDs, bind does
 * no lookups and fails only if the view is not a Toolbar. There is no inflate method, so the
 * caller must supply an inflated view.
 */
package com.belmerix.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the root of toolbar_web_view_title, which has no child with an ID.
 */
public final class ToolbarWebViewTitleBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolbarWebViewTitleBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarWebViewTitleBinding bind(@NonNull View rootView) {
    return new ToolbarWebViewTitleBinding((Toolbar) rootView);
  }
}
