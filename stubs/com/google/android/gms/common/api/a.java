// Stand-in for Play services' Api, under the shortened names that np.java uses (not served):
// c is any client, d a client's key, f a client bound to a service.
package com.google.android.gms.common.api;

import android.os.IBinder;

public final class a {

    public interface c {
    }

    public static final class d<C extends f> {
    }

    public interface f extends c {
        /** The binder of the service this client is connected to. */
        IBinder zzans();
    }
}
