/*
 * Builds a small dialog in code with no layout resource, themed by CareBaseDialogStyle. It stacks
 * an 18sp title, the message and an OK button vertically inside 48px padding.
 */
package com.belmerix.gp920beta.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmerix.R;

/** Tells the user about reward points: type 2 for registering, 3 for a registered meter's coupon. */
public class PointConfirmDialog extends Dialog {

    public PointConfirmDialog(Activity activity, String title, String message, Activity host, int type) {
        super(activity, R.style.CareBaseDialogStyle);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(18f);
        root.addView(titleView);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        root.addView(messageView);
        Button ok = new Button(activity);
        ok.setText(R.string.ok);
        // OK only dismisses the dialog and passes no result back, so a caller that must act on
        // closing has to watch for dismissal itself.
        ok.setOnClickListener(v -> dismiss());
        root.addView(ok);
        setContentView(root);
    }
}
