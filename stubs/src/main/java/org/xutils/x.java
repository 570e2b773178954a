// Stand-in for xUtils3's x: only the members this app calls, written from the app's callers.
package org.xutils;

import android.app.Application;

import org.xutils.http.HttpManager;

public final class x {

    private static Application app;
    private static final HttpManager http = new HttpManager();

    private x() {
    }

    /** The application given to Ext.init. */
    public static Application app() {
        return app;
    }

    public static HttpManager http() {
        return http;
    }

    public static class Ext {

        /** Called once from Application.onCreate. */
        public static void init(Application application) {
            app = application;
        }
    }
}
