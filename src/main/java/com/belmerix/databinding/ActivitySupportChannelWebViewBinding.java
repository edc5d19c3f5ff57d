/*
 * Wraps the views of the support channel web view layout in one object with a typed field per
 * view, so callers reach them without their own id lookups. Either inflate overload builds the
 * tree from R.layout.activity_support_channel_web_view and hands its root to bind. bind looks up
 * each required child by id and throws on the first one absent. The toolbar include is kept as its
 * own nested binding rather than a plain view. Because the constructor is private, bind is the
 * only way to get an instance.
 */
package com.belmerix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmerix.R;

public final class ActivitySupportChannelWebViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Group groupSupportChannelLoading;

  @NonNull
  public final ToolbarWebViewTitleBinding includeSupportChannelToolbar;

  @NonNull
  public final LinearLayoutCompat linearSupportChannelFullScreen;

  @NonNull
  public final ProgressBar progressBaSupportChannelProgress;

  @NonNull
  public final AppCompatTextView textSupportChannelProgressText;

  @NonNull
  public final WebView webViewSupportChannel;

  @NonNull
  public final WebView webViewSupportChannelHidden;

  /**
   * Private so that every instance passes through bind, which has already checked that none of
   * these views is null.
   */
  private ActivitySupportChannelWebViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Group groupSupportChannelLoading,
      @NonNull ToolbarWebViewTitleBinding includeSupportChannelToolbar,
      @NonNull LinearLayoutCompat linearSupportChannelFullScreen,
      @NonNull ProgressBar progressBaSupportChannelProgress,
      @NonNull AppCompatTextView textSupportChannelProgressText,
      @NonNull WebView webViewSupportChannel, @NonNull WebView webViewSupportChannelHidden) {
    this.rootView = rootView;
    this.groupSupportChannelLoading = groupSupportChannelLoading;
    this.includeSupportChannelToolbar = includeSupportChannelToolbar;
    this.linearSupportChannelFullScreen = linearSupportChannelFullScreen;
    this.progressBaSupportChannelProgress = progressBaSupportChannelProgress;
    this.textSupportChannelProgressText = textSupportChannelProgressText;
    this.webViewSupportChannel = webViewSupportChannel;
    this.webViewSupportChannelHidden = webViewSupportChannelHidden;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportChannelWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no parent layout params and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportChannelWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, because the inflater would otherwise
    // return the parent instead of the layout root that bind needs. The parent is still passed so
    // that the root's layout params are resolved against it. When attachToParent is true, parent
    // must not be null.
    View root = inflater.inflate(R.layout.activity_support_channel_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportChannelWebViewBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this labeled block straight to the throw below, and id
    // still holds the id that was searched last.
    missingId: {
      id = R.id.groupSupportChannelLoading;
      Group groupSupportChannelLoading = ViewBindings.findChildViewById(rootView, id);
      if (groupSupportChannelLoading == null) {
        break missingId;
      }

      id = R.id.includeSupportChannelToolbar;
      View includeSupportChannelToolbar = ViewBindings.findChildViewById(rootView, id);
      if (includeSupportChannelToolbar == null) {
        break missingId;
      }
      // The include's root is wrapped in its nested binding here, so the toolbar's own views are
      // reached through includeSupportChannelToolbar.
      ToolbarWebViewTitleBinding binding_includeSupportChannelToolbar = ToolbarWebViewTitleBinding.bind(includeSupportChannelToolbar);

      id = R.id.linearSupportChannelFullScreen;
      LinearLayoutCompat linearSupportChannelFullScreen = ViewBindings.findChildViewById(rootView, id);
      if (linearSupportChannelFullScreen == null) {
        break missingId;
      }

      id = R.id.progressBaSupportChannelProgress;
      ProgressBar progressBaSupportChannelProgress = ViewBindings.findChildViewById(rootView, id);
      if (progressBaSupportChannelProgress == null) {
        break missingId;
      }

      id = R.id.textSupportChannelProgressText;
      AppCompatTextView textSupportChannelProgressText = ViewBindings.findChildViewById(rootView, id);
      if (textSupportChannelProgressText == null) {
        break missingId;
      }

      id = R.id.webViewSupportChannel;
      WebView webViewSupportChannel = ViewBindings.findChildViewById(rootView, id);
      if (webViewSupportChannel == null) {
        break missingId;
      }

      id = R.id.webViewSupportChannelHidden;
      WebView webViewSupportChannelHidden = ViewBindings.findChildViewById(rootView, id);
      if (webViewSupportChannelHidden == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a view of any other type throws
      // ClassCastException even when every child exists.
      return new ActivitySupportChannelWebViewBinding((ConstraintLayout) rootView,
          groupSupportChannelLoading, binding_includeSupportChannelToolbar,
          linearSupportChannelFullScreen, progressBaSupportChannelProgress,
          textSupportChannelProgressText, webViewSupportChannel, webViewSupportChannelHidden);
    }
    // Only the first missing id in lookup order is reported. For example, if only the progress
    // text is absent, id is R.id.textSupportChannelProgressText and the message ends with that
    // name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
