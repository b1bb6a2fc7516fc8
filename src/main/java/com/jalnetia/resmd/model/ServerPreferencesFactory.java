/*
 * Always builds a new LocalServerPreferences for the given context and server.
 */
package com.jalnetia.resmd.model;

import android.content.Context;

public final class ServerPreferencesFactory {

    public static ServerPreferences get(Context context, Server server) {
        return new LocalServerPreferences(context, server);
    }
}
