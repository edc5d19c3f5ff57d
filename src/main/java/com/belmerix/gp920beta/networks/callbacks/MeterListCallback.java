/*
 * Collects the data array's elements as strings, in server order, and hands the list to the
 * listener. An empty array gives an empty list.
 */
package com.belmerix.gp920beta.networks.callbacks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** The serials of the meters the server holds for the account. */
public class MeterListCallback extends ServerCallback {

    public interface Listener {
        void onMeters(List<String> serials);
    }

    private final Listener listener;

    public MeterListCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        List<String> serials = new ArrayList<>();
        // data must be an array of strings. Failures reach the base class's empty onFail, so the
        // listener is not called then.
        for (JsonElement serial : answer.getAsJsonArray("data")) {
            serials.add(serial.getAsString());
        }
        listener.onMeters(serials);
    }
}
