// The support library's ArrayMap under the shortened name that np.java uses.
package android.support.v4.e;

import android.support.v4.util.ArrayMap;

public class a<K, V> extends ArrayMap<K, V> {
}
