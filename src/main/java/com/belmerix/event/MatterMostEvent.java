/*
 * EventBus event holding only the action of the broadcast it relays.
 */
package com.belmerix.event;

public class MatterMostEvent {

    private final String action;

    public MatterMostEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
