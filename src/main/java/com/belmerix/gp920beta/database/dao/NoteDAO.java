/*
 * Keeps one note per glucose record in the note table, keyed by the record's static key. The
 * note's sync flag is stored with it, and reads rebuild a NoteEntity from the text and that flag.
 */
package com.belmerix.gp920beta.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.models.NoteEntity;

public class NoteDAO {

    public NoteDAO(Context context) {
    }

    /**
     * Inserts the note, or replaces the one on the same record.
     */
    public void saveNote(NoteEntity note) {
        ContentValues values = new ContentValues();
        values.put("static_key", note.getStaticKey());
        values.put("text", note.getText());
        // The sync flag is stored as the entity holds it, so a saved note stays unsynced until a
        // caller sets the flag.
        values.put("is_synced", note.getIs_synced());
        SQLiteDatabaseManager.getInstance().getWritableDatabase()
                .insertWithOnConflict("note", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The note on the record with this static key, or null.
     */
    public NoteEntity getNote(String staticKey) {
        // Only the first matching row is read, and the static key passed in is reused for the
        // entity instead of being read back.
        try (Cursor c = SQLiteDatabaseManager.getInstance().getReadableDatabase().rawQuery(
                "SELECT text, is_synced FROM note WHERE static_key = ?", new String[]{staticKey})) {
            return c.moveToFirst() ? new NoteEntity(staticKey, c.getString(0), c.getInt(1)) : null;
        }
    }
}
