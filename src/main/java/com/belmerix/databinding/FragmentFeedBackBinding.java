/*
 * Holds typed references to the feedback layout's root ConstraintLayout and its six child views.
 * The inflate overloads build the view tree and pass it to bind. bind looks up each child by id in
 * a fixed order and creates the binding only when every one is found. Otherwise it throws, naming
 * the first id it could not find.
 */
package com.belmerix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmerix.R;

public final class FragmentFeedBackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnSend;

  @NonNull
  public final CheckBox checkboxFeedback;

  @NonNull
  public final AppCompatEditText editFeedback;

  @NonNull
  public final AppCompatTextView textContentFeedback;

  @NonNull
  public final TextView textFeedbackCheckbox;

  @NonNull
  public final AppCompatTextView textTitleInfo;

  private FragmentFeedBackBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton btnSend,
      @NonNull CheckBox checkboxFeedback, @NonNull AppCompatEditText editFeedback,
      @NonNull AppCompatTextView textContentFeedback, @NonNull TextView textFeedbackCheckbox,
      @NonNull AppCompatTextView textTitleInfo) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.checkboxFeedback = checkboxFeedback;
    this.editFeedback = editFeedback;
    this.textContentFeedback = textContentFeedback;
    this.textFeedbackCheckbox = textFeedbackCheckbox;
    this.textTitleInfo = textTitleInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedBackBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so that attaching happens exactly once, below; when
    // attachToParent is true the parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_feed_back, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedBackBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it still names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below, skipping the
    // constructor.
    missingId: {
      id = R.id.btnSend;
      AppCompatButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.checkboxFeedback;
      CheckBox checkboxFeedback = ViewBindings.findChildViewById(rootView, id);
      if (checkboxFeedback == null) {
        break missingId;
      }

      id = R.id.editFeedback;
      AppCompatEditText editFeedback = ViewBindings.findChildViewById(rootView, id);
      if (editFeedback == null) {
        break missingId;
      }

      id = R.id.textContentFeedback;
      AppCompatTextView textContentFeedback = ViewBindings.findChildViewById(rootView, id);
      if (textContentFeedback == null) {
        break missingId;
      }

      id = R.id.textFeedbackCheckbox;
      TextView textFeedbackCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (textFeedbackCheckbox == null) {
        break missingId;
      }

      id = R.id.textTitleInfo;
      AppCompatTextView textTitleInfo = ViewBindings.findChildViewById(rootView, id);
      if (textTitleInfo == null) {
        break missingId;
      }

      return new FragmentFeedBackBinding((ConstraintLayout) rootView, btnSend, checkboxFeedback,
          editFeedback, textContentFeedback, textFeedbackCheckbox, textTitleInfo);
    }
    // getResourceName yields the "package:type/entry" form, which makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
