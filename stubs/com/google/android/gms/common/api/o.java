// Stand-in for Play services' client-side store of pending results, under the shortened name
// that np.java uses (not served).
package com.google.android.gms.common.api;

import java.util.HashSet;
import java.util.Set;

public class o {

    private final Set<Integer> pendingResultIds = new HashSet<Integer>();

    /** Forgets the result with this id. */
    public void a(Integer id) {
        pendingResultIds.remove(id);
    }
}
