package com.belmerix.gp920beta.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.database.tables.GlucoseRecord;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static keys: the key of each glucose record that the app and the server share.
 */
public class KeyDAO {

    public KeyDAO(Context context) {
    }

    public boolean checkStaticKeyExistByStaticKey(String staticKey) {
        return getRecordIdByStaticKey(staticKey) != -1;
    }

    /**
     * The record's row id, or -1 when no record has this key.
     */
    public int getRecordIdByStaticKey(String staticKey) {
        if (staticKey == null) {
            return -1;
        }
        try (Cursor cursor = SQLiteDatabaseManager.getInstance().getReadableDatabase().rawQuery(
                "SELECT " + GlucoseRecord.ID + " FROM " + GlucoseRecord.TABLE + " WHERE " + GlucoseRecord.STATIC_KEY + " = ?",
                new String[]{staticKey})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /**
     * The text a section's trace code is made of: the uid, then "static key,record time,value" of
     * every row, each after a ";". The server builds the same text from the records it holds.
     */
    public String generateSectionValueKey(Cursor cursor, Long uid) {
        StringBuilder builder = new StringBuilder(String.valueOf(uid));
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            builder.append(';')
                    .append(cursor.getString(cursor.getColumnIndexOrThrow(GlucoseRecord.STATIC_KEY))).append(',')
                    .append(cursor.getString(cursor.getColumnIndexOrThrow(GlucoseRecord.RECORD_TIME))).append(',')
                    .append(cursor.getInt(cursor.getColumnIndexOrThrow(GlucoseRecord.VALUE)));
        }
        return builder.toString();
    }

    public String getSHA256Base64(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
