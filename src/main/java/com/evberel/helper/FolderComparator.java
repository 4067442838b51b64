/*
 * Orders folders by name ignoring case: both names are lowercased, with the display-category
 * default locale on API level 24 and up and the plain default locale below, then compared as
 * strings. NAME is a raw Comparator whose compare casts both arguments to Folder.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.signature.Folder;

import java.util.Comparator;
import java.util.Locale;

public class FolderComparator {
    public static Comparator<Folder> NAME = new Comparator() {

        @Override
        @SuppressLint("DefaultLocale")
        public int compare(Object o1, Object o2) {
            return compareByName((Folder) o1,(Folder) o2);
        }

        @SuppressLint("DefaultLocale")
        public int compareByName(Folder o1, Folder o2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return o1.getName().toLowerCase(Locale.getDefault(Locale.Category.DISPLAY)).compareTo(o2.getName().toLowerCase(Locale.getDefault(Locale.Category.DISPLAY)));
            } else {
                return o1.getName().toLowerCase(Locale.getDefault()).compareTo(o2.getName().toLowerCase(Locale.getDefault()));
            }
        }
    };
}
