/*
 * Binds fragment_log_book so the log book code gets its refresh frame, tab strip and pager as
 * typed fields. Both inflate overloads pass the result to bind, which checks the three IDs in
 * field order and throws for the first one it cannot find.
 */
package com.belmerix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.belmerix.R;
import com.google.android.material.tabs.TabLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * View binding for the fragment_log_book layout: the root, the tabs, the pull-to-refresh frame and
 * the pager inside it, all required.
 */
public final class FragmentLogBookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PtrFrameLayout ptrFrameLogBookRefresh;

  @NonNull
  public final TabLayout tabLogBook;

  @NonNull
  public final ViewPager2 vpLogBook;

  /**
   * Only bind calls this, after every lookup has succeeded.
   */
  private FragmentLogBookBinding(@NonNull LinearLayout rootView,
      @NonNull PtrFrameLayout ptrFrameLogBookRefresh, @NonNull TabLayout tabLogBook,
      @NonNull ViewPager2 vpLogBook) {
    this.rootView = rootView;
    this.ptrFrameLogBookRefresh = ptrFrameLogBookRefresh;
    this.tabLogBook = tabLogBook;
    this.vpLogBook = vpLogBook;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBookBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, which leaves attaching the root to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and added afterwards, so that bind gets this layout's root and
    // not the parent. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_log_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogBookBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The search covers every child subtree, so the pager nested inside the refresh frame is
      // still found. id tracks the current lookup so the error message can name it.
      id = R.id.ptrFrameLogBookRefresh;
      PtrFrameLayout ptrFrameLogBookRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ptrFrameLogBookRefresh == null) {
        break missingId;
      }

      id = R.id.tabLogBook;
      TabLayout tabLogBook = ViewBindings.findChildViewById(rootView, id);
      if (tabLogBook == null) {
        break missingId;
      }

      id = R.id.vpLogBook;
      ViewPager2 vpLogBook = ViewBindings.findChildViewById(rootView, id);
      if (vpLogBook == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast.
      return new FragmentLogBookBinding((LinearLayout) rootView, ptrFrameLogBookRefresh,
          tabLogBook, vpLogBook);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
