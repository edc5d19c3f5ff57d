/*
 * Gives the before-overview fragment typed access to its five range buttons, its page indicator
 * and its pager. Both inflate overloads build fragment_before_over_view and pass the result to
 * bind. bind walks the seven required IDs in field order and either builds the binding or throws
 * for the first one it cannot find. Instances cannot change once built.
 */
package com.belmerix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.belmerix.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Holds the root and every view with an ID in fragment_before_over_view.
 */
public final class FragmentBeforeOverViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnBeforeOverView14Days;

  @NonNull
  public final AppCompatButton btnBeforeOverView30Days;

  @NonNull
  public final AppCompatButton btnBeforeOverView7Days;

  @NonNull
  public final AppCompatButton btnBeforeOverView90Days;

  @NonNull
  public final AppCompatButton btnBeforeOverViewCustomRange;

  @NonNull
  public final CirclePageIndicator circlePageIndicatorBeforeOverView;

  @NonNull
  public final ViewPager viewPagerBeforeOverView;

  /**
   * Reached only from bind, once all seven views have been found.
   */
  private FragmentBeforeOverViewBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnBeforeOverView14Days,
      @NonNull AppCompatButton btnBeforeOverView30Days,
      @NonNull AppCompatButton btnBeforeOverView7Days,
      @NonNull AppCompatButton btnBeforeOverView90Days,
      @NonNull AppCompatButton btnBeforeOverViewCustomRange,
      @NonNull CirclePageIndicator circlePageIndicatorBeforeOverView,
      @NonNull ViewPager viewPagerBeforeOverView) {
    this.rootView = rootView;
    this.btnBeforeOverView14Days = btnBeforeOverView14Days;
    this.btnBeforeOverView30Days = btnBeforeOverView30Days;
    this.btnBeforeOverView7Days = btnBeforeOverView7Days;
    this.btnBeforeOverView90Days = btnBeforeOverView90Days;
    this.btnBeforeOverViewCustomRange = btnBeforeOverViewCustomRange;
    this.circlePageIndicatorBeforeOverView = circlePageIndicatorBeforeOverView;
    this.viewPagerBeforeOverView = viewPagerBeforeOverView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBeforeOverViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent and attach false, so the caller adds the root wherever it
    // needs it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBeforeOverViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater, because inflating attached would return the
    // parent instead of this layout's root. The root is added afterwards, so a true flag with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_before_over_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBeforeOverViewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break leaves id naming the view that was not
    // found. The search goes through the root's children and their subtrees, but does not check
    // the root itself.
    missingId: {
      id = R.id.btnBeforeOverView14Days;
      // The buttons are checked in the order 14, 30, 7 and then 90 days, so when several views are
      // absent the error names the first one in this order.
      AppCompatButton btnBeforeOverView14Days = ViewBindings.findChildViewById(rootView, id);
      if (btnBeforeOverView14Days == null) {
        break missingId;
      }

      id = R.id.btnBeforeOverView30Days;
      AppCompatButton btnBeforeOverView30Days = ViewBindings.findChildViewById(rootView, id);
      if (btnBeforeOverView30Days == null) {
        break missingId;
      }

      id = R.id.btnBeforeOverView7Days;
      AppCompatButton btnBeforeOverView7Days = ViewBindings.findChildViewById(rootView, id);
      if (btnBeforeOverView7Days == null) {
        break missingId;
      }

      id = R.id.btnBeforeOverView90Days;
      AppCompatButton btnBeforeOverView90Days = ViewBindings.findChildViewById(rootView, id);
      if (btnBeforeOverView90Days == null) {
        break missingId;
      }

      id = R.id.btnBeforeOverViewCustomRange;
      AppCompatButton btnBeforeOverViewCustomRange = ViewBindings.findChildViewById(rootView, id);
      if (btnBeforeOverViewCustomRange == null) {
        break missingId;
      }

      id = R.id.circlePageIndicatorBeforeOverView;
      CirclePageIndicator circlePageIndicatorBeforeOverView = ViewBindings.findChildViewById(rootView, id);
      if (circlePageIndicatorBeforeOverView == null) {
        break missingId;
      }

      id = R.id.viewPagerBeforeOverView;
      ViewPager viewPagerBeforeOverView = ViewBindings.findChildViewById(rootView, id);
      if (viewPagerBeforeOverView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new FragmentBeforeOverViewBinding((LinearLayout) rootView, btnBeforeOverView14Days,
          btnBeforeOverView30Days, btnBeforeOverView7Days, btnBeforeOverView90Days,
          btnBeforeOverViewCustomRange, circlePageIndicatorBeforeOverView,
          viewPagerBeforeOverView);
    }
    // Builds the message from the full resource name of the ID that caused the break and throws,
    // so no binding is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
