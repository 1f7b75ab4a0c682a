// Stand-in for Play services' result type, under the shortened name that np.java uses (not served).
package com.google.android.gms.common.api;

public interface g {
}
