package com.belmerix.gp920beta.authorization;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Md5Base64 {

    /** The text's UTF-8 bytes in URL-safe Base64 on one line, as a record's static key is written. */
    public static String getBase64URLSafe(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
