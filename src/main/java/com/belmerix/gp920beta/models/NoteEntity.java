package com.belmerix.gp920beta.models;

/**
 * The note a person writes on a glucose record, tied to it by the record's static key.
 */
public class NoteEntity {

    private String staticKey;
    private String text;
    private int is_synced;

    public NoteEntity(String staticKey, String text, int is_synced) {
        this.staticKey = staticKey;
        this.text = text;
        this.is_synced = is_synced;
    }

    public String getStaticKey() {
        return staticKey;
    }

    public String getText() {
        return text;
    }

    public int getIs_synced() {
        return is_synced;
    }

    public void setIs_synced(int is_synced) {
        this.is_synced = is_synced;
    }
}
