/*
 * Wraps the meter device dialog's layout so that code reaches its two buttons and its list through
 * typed fields instead of lookups. inflate builds the layout and passes its root to bind, which
 * checks the three IDs in field order and throws for the first one it cannot find.
 */
package com.belmerix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmerix.R;

/**
 * Holds the root and every view with an ID in dialog_meter_device_list. bind() either fills every
 * field or throws, so no field is ever null on a returned instance.
 */
public final class DialogMeterDeviceListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDialogMeterDeviceCancel;

  @NonNull
  public final Button btnDialogMeterDeviceSearchAgain;

  @NonNull
  public final ListView listDialogMeterDevice;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private DialogMeterDeviceListBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDialogMeterDeviceCancel, @NonNull Button btnDialogMeterDeviceSearchAgain,
      @NonNull ListView listDialogMeterDevice) {
    this.rootView = rootView;
    this.btnDialogMeterDeviceCancel = btnDialogMeterDeviceCancel;
    this.btnDialogMeterDeviceSearchAgain = btnDialogMeterDeviceSearchAgain;
    this.listDialogMeterDevice = listDialogMeterDevice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMeterDeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false and added by hand, because inflating attached would return
    // the parent instead of this layout's root. A true attachToParent therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_meter_device_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMeterDeviceListBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID looked up last, so breaking out of this block lets the message below
    // name the view that was absent.
    missingId: {
      id = R.id.btnDialogMeterDeviceCancel;
      Button btnDialogMeterDeviceCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogMeterDeviceCancel == null) {
        break missingId;
      }

      id = R.id.btnDialogMeterDeviceSearchAgain;
      Button btnDialogMeterDeviceSearchAgain = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogMeterDeviceSearchAgain == null) {
        break missingId;
      }

      id = R.id.listDialogMeterDevice;
      ListView listDialogMeterDevice = ViewBindings.findChildViewById(rootView, id);
      if (listDialogMeterDevice == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other view type fails this cast.
      return new DialogMeterDeviceListBinding((LinearLayout) rootView, btnDialogMeterDeviceCancel,
          btnDialogMeterDeviceSearchAgain, listDialogMeterDevice);
    }
    // getResourceName gives the full package:type/entry name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
