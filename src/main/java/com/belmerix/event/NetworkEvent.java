package com.belmerix.event;

import android.content.Intent;

/** EventBus event the server callbacks post; extras travel in its intent. */
public class NetworkEvent {

    private String action;
    private final Intent intent = new Intent();

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Intent getIntent() {
        return intent;
    }
}
