package com.belmerix.event;

import android.content.Intent;

/** A meter event on EventBus: the same Intent the BLE managers send as an app broadcast. */
public class BgmEvent {
    private final Intent intent;

    public BgmEvent(Intent intent) {
        this.intent = intent;
    }

    public String getAction() {
        return intent.getAction();
    }

    public Intent getIntent() {
        return intent;
    }
}
