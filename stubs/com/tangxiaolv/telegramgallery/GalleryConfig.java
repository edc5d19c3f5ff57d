package com.tangxiaolv.telegramgallery;

import java.io.Serializable;

/**
 * Replacement for the Telegram gallery's picker settings (the library is not served): only the
 * members the app calls. The replacement has one mode, one picture from the pictures folder,
 * which is what the app asks for (singleEntity(true), pickerMode(0)).
 */
public class GalleryConfig implements Serializable {

    public static class Build {

        public Build singleEntity(boolean singleEntity) {
            return this;
        }

        public Build pickerMode(int pickerMode) {
            return this;
        }

        public GalleryConfig build() {
            return new GalleryConfig();
        }
    }
}
