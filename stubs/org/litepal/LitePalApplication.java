package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Part of a small replacement of the LitePal library, which no registry serves; it holds only the
 * members the app calls. The application that extends this class hands its Context to the
 * database.
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
