package com.evberel.enums

/**
 * Used to save, whether the user wants the app to prevent the system from allowing screenshots or screen recordings
 */
enum class AppSecurityMode(val value: Int) {
    None (0),
    SecuringThumbnail (1),
    SecuringScreenshot (2);

    companion object {
        /**
         * Throws NoSuchElementException when no constant has the given value; never returns null.
         */
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
