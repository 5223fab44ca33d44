package com.velvevan.songs.lasthits;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes. Each title is
 * the string resource named after the class with "_activity_title".
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index < 0 || index >= classNames.length) {
            return context.getString(R.string.app_name);
        }

        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());

        return (id != 0 ? context.getString(id) : context.getString(R.string.app_name));
    }
}
