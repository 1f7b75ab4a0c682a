// Stand-in for Play services' pending API call, under the shortened names that np.java uses
// (not served).
package com.google.android.gms.b;

import com.google.android.gms.common.api.Status;

public class mj {

    public static class a<R extends com.google.android.gms.common.api.g, A extends com.google.android.gms.common.api.a.c> {

        private final Integer id;
        private final com.google.android.gms.common.api.a.d<?> key;
        private np.b callback;
        private Status status;
        private boolean canceled;

        public a(Integer id, com.google.android.gms.common.api.a.d<?> key) {
            this.id = id;
            this.key = key;
        }

        /** Id of this call in the client's store, or null. */
        public Integer a() {
            return id;
        }

        /** Key of the client this call runs on. */
        public com.google.android.gms.common.api.a.d<?> b() {
            return key;
        }

        /** Sets the callback told when this call completes; null clears it. */
        void a(np.b callback) {
            this.callback = callback;
        }

        /** Completes this call with the status, unless it has a result already. */
        public void d(Status status) {
            if (f()) {
                return;
            }
            this.status = status;
            if (callback != null) {
                callback.a(this);
            }
        }

        public boolean f() {
            return status != null;
        }

        public void g() {
            canceled = true;
        }

        public boolean h() {
            return canceled || f();
        }

        /** The client lets go of this call; nothing is kept for that. */
        public void d() {
        }
    }
}
