/*
 * Holds typed references to every view that the followers list layout must contain, so the owning
 * screen reaches them without its own id lookups. Both inflate overloads build the tree from
 * R.layout.fragment_followers_list and pass its root to bind. Because the constructor is private,
 * bind is the only path to an instance. bind checks the required ids one at a time in declaration
 * order, and on the first one absent it throws with that id's resource name instead of returning a
 * partly filled binding. All references are final and set once, so after a new inflation a new
 * binding is needed.
 */
package com.belmerix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.belmerix.R;

public final class FragmentFollowersListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animationFollowers;

  @NonNull
  public final AppCompatButton btnFollowersListInit;

  @NonNull
  public final AppCompatButton buttonFollowersShare;

  @NonNull
  public final CardView cardFollowersStatus;

  @NonNull
  public final GridLayout gridLayoutFollowers;

  /**
   * Group is a ConstraintLayout helper that changes the visibility of the views it references
   * together. It draws nothing but is still looked up by id like any other child.
   */
  @NonNull
  public final Group groupFollowersListInit;

  @NonNull
  public final Group groupFollowersListInviting;

  /**
   * Guideline is a positioning aid for constraints. It has no content but is still required by
   * bind.
   */
  @NonNull
  public final Guideline guideLineFollowers;

  @NonNull
  public final AppCompatImageView imgFollowersBack;

  @NonNull
  public final AppCompatImageView imgFollowersListInit;

  @NonNull
  public final AppCompatImageView imgFollowersRight;

  @NonNull
  public final AppCompatImageView imgFollowersStatus;

  @NonNull
  public final AppCompatImageButton imgFollowersStatusSharing;

  @NonNull
  public final AppCompatTextView textFollowerStatus;

  @NonNull
  public final FrameLayout textFollowerStatusContainer;

  @NonNull
  public final AppCompatTextView textFollowersListInit;

  @NonNull
  public final AppCompatTextView textFollowersListInviting;

  /**
   * bind passes the views in the same order as the fields. Adding a view therefore means editing
   * the field, this signature, the lookup and the final constructor call together.
   */
  private FragmentFollowersListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animationFollowers,
      @NonNull AppCompatButton btnFollowersListInit, @NonNull AppCompatButton buttonFollowersShare,
      @NonNull CardView cardFollowersStatus, @NonNull GridLayout gridLayoutFollowers,
      @NonNull Group groupFollowersListInit, @NonNull Group groupFollowersListInviting,
      @NonNull Guideline guideLineFollowers, @NonNull AppCompatImageView imgFollowersBack,
      @NonNull AppCompatImageView imgFollowersListInit,
      @NonNull AppCompatImageView imgFollowersRight,
      @NonNull AppCompatImageView imgFollowersStatus,
      @NonNull AppCompatImageButton imgFollowersStatusSharing,
      @NonNull AppCompatTextView textFollowerStatus,
      @NonNull FrameLayout textFollowerStatusContainer,
      @NonNull AppCompatTextView textFollowersListInit,
      @NonNull AppCompatTextView textFollowersListInviting) {
    this.rootView = rootView;
    this.animationFollowers = animationFollowers;
    this.btnFollowersListInit = btnFollowersListInit;
    this.buttonFollowersShare = buttonFollowersShare;
    this.cardFollowersStatus = cardFollowersStatus;
    this.gridLayoutFollowers = gridLayoutFollowers;
    this.groupFollowersListInit = groupFollowersListInit;
    this.groupFollowersListInviting = groupFollowersListInviting;
    this.guideLineFollowers = guideLineFollowers;
    this.imgFollowersBack = imgFollowersBack;
    this.imgFollowersListInit = imgFollowersListInit;
    this.imgFollowersRight = imgFollowersRight;
    this.imgFollowersStatus = imgFollowersStatus;
    this.imgFollowersStatusSharing = imgFollowersStatusSharing;
    this.textFollowerStatus = textFollowerStatus;
    this.textFollowerStatusContainer = textFollowerStatusContainer;
    this.textFollowersListInit = textFollowersListInit;
    this.textFollowersListInviting = textFollowersListInviting;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that bind received, so the caller can attach it or use it as the
    // fragment's view. The cast in bind guarantees it is a ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static FragmentFollowersListBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree with no parent, so the root has no parent layout params until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFollowersListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, because attaching here would make the inflater
    // return the parent rather than the layout root that bind needs. The parent still supplies
    // layout params, and attaching is done by hand afterwards. Passing attachToParent true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_followers_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFollowersListBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block to the throw, leaving id set to the lookup that
    // failed. Success reaches the return inside the block and skips the throw.
    missingId: {
      id = R.id.animationFollowers;
      // findChildViewById searches the root's children and their descendants but not the root
      // itself, so a view nested inside the card or a container still counts as present.
      LottieAnimationView animationFollowers = ViewBindings.findChildViewById(rootView, id);
      if (animationFollowers == null) {
        break missingId;
      }

      id = R.id.btnFollowersListInit;
      AppCompatButton btnFollowersListInit = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowersListInit == null) {
        break missingId;
      }

      id = R.id.buttonFollowersShare;
      AppCompatButton buttonFollowersShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonFollowersShare == null) {
        break missingId;
      }

      id = R.id.cardFollowersStatus;
      CardView cardFollowersStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardFollowersStatus == null) {
        break missingId;
      }

      id = R.id.gridLayoutFollowers;
      GridLayout gridLayoutFollowers = ViewBindings.findChildViewById(rootView, id);
      if (gridLayoutFollowers == null) {
        break missingId;
      }

      id = R.id.groupFollowersListInit;
      Group groupFollowersListInit = ViewBindings.findChildViewById(rootView, id);
      if (groupFollowersListInit == null) {
        break missingId;
      }

      id = R.id.groupFollowersListInviting;
      Group groupFollowersListInviting = ViewBindings.findChildViewById(rootView, id);
      if (groupFollowersListInviting == null) {
        break missingId;
      }

      id = R.id.guideLineFollowers;
      Guideline guideLineFollowers = ViewBindings.findChildViewById(rootView, id);
      if (guideLineFollowers == null) {
        break missingId;
      }

      id = R.id.imgFollowersBack;
      AppCompatImageView imgFollowersBack = ViewBindings.findChildViewById(rootView, id);
      if (imgFollowersBack == null) {
        break missingId;
      }

      id = R.id.imgFollowersListInit;
      AppCompatImageView imgFollowersListInit = ViewBindings.findChildViewById(rootView, id);
      if (imgFollowersListInit == null) {
        break missingId;
      }

      id = R.id.imgFollowersRight;
      AppCompatImageView imgFollowersRight = ViewBindings.findChildViewById(rootView, id);
      if (imgFollowersRight == null) {
        break missingId;
      }

      id = R.id.imgFollowersStatus;
      AppCompatImageView imgFollowersStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgFollowersStatus == null) {
        break missingId;
      }

      id = R.id.imgFollowersStatusSharing;
      AppCompatImageButton imgFollowersStatusSharing = ViewBindings.findChildViewById(rootView, id);
      if (imgFollowersStatusSharing == null) {
        break missingId;
      }

      id = R.id.textFollowerStatus;
      AppCompatTextView textFollowerStatus = ViewBindings.findChildViewById(rootView, id);
      if (textFollowerStatus == null) {
        break missingId;
      }

      id = R.id.textFollowerStatusContainer;
      FrameLayout textFollowerStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (textFollowerStatusContainer == null) {
        break missingId;
      }

      id = R.id.textFollowersListInit;
      AppCompatTextView textFollowersListInit = ViewBindings.findChildViewById(rootView, id);
      if (textFollowersListInit == null) {
        break missingId;
      }

      id = R.id.textFollowersListInviting;
      AppCompatTextView textFollowersListInviting = ViewBindings.findChildViewById(rootView, id);
      if (textFollowersListInviting == null) {
        break missingId;
      }

      // Casting the root fails with ClassCastException if the layout's top view is not a
      // ConstraintLayout, even after every child lookup has succeeded.
      return new FragmentFollowersListBinding((ConstraintLayout) rootView, animationFollowers,
          btnFollowersListInit, buttonFollowersShare, cardFollowersStatus, gridLayoutFollowers,
          groupFollowersListInit, groupFollowersListInviting, guideLineFollowers,
          imgFollowersBack, imgFollowersListInit, imgFollowersRight, imgFollowersStatus,
          imgFollowersStatusSharing, textFollowerStatus, textFollowerStatusContainer,
          textFollowersListInit, textFollowersListInviting);
    }
    // Only the first missing view in lookup order is named. For instance, if imgFollowersRight and
    // textFollowerStatus are both absent, the message reports imgFollowersRight in
    // package:id/imgFollowersRight form, and the later view is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
