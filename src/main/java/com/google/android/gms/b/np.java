package com.google.android.gms.b;

import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.common.api.Status;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class np
{
    interface b {
        void a(mj.a<?, ?> pendingApiImpl);
    }

    /**
     * Shared empty array so toArray yields a typed snapshot without allocating a sizing array each
     * time.
     */
    private static final mj.a<?, ?>[] b = new mj.a[0];
    /**
     * Weak keys let a call leave the set once nothing else references it; the synchronized wrapper
     * guards single operations, not iteration.
     */
    final Set<mj.a<?, ?>> a = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    private final Map<com.google.android.gms.common.api.a.d<?>, com.google.android.gms.common.api.a.f> d;

    // Drops a finished call from the tracked set
    private final b c = new b() {
        @Override
        public void a(mj.a<?, ?> pendingApiImpl) {
            np.this.a.remove(pendingApiImpl);

            if (pendingApiImpl.a() != null && np.access$000(np.this) != null) {
                np.access$000(np.this).a(pendingApiImpl.a());
            }
        }
    };

    static com.google.android.gms.common.api.o access$000(np calls) {
        return null;
    }

    // Links the call to the binder's death, or fails it right away when the binder is gone
    private static void a(mj.a<?, ?> pendingApiImpl, com.google.android.gms.common.api.o mAPIClient, IBinder iBinder) {
        // When f() is true, the recipient is only attached and never linked to the binder's death.
        if (pendingApiImpl.f()) {
            pendingApiImpl.a(new a(pendingApiImpl, mAPIClient, iBinder));
            return;
        }
        // A missing or dead binder fails the call at once instead of waiting for a death notice.
        if (iBinder == null || !iBinder.isBinderAlive()) {
            pendingApiImpl.a((b) null);
            pendingApiImpl.g();
            if (mAPIClient != null) {
                mAPIClient.a(pendingApiImpl.a());
            }
        } else {
            a deathLinks = new a(pendingApiImpl, mAPIClient, iBinder);
            pendingApiImpl.a(deathLinks);
            try {
                // linkToDeath throws RemoteException when the binder has already died, handled the
                // same as a dead binder.
                iBinder.linkToDeath(deathLinks, 0);
            } catch (RemoteException e) {
                pendingApiImpl.g();
                if (mAPIClient != null) {
                    mAPIClient.a(pendingApiImpl.a());
                }
            }
        }
    }

    public np(Map<com.google.android.gms.common.api.a.d<?>, com.google.android.gms.common.api.a.f> clientBuilders) {
        this.d = clientBuilders;
    }

    public np(com.google.android.gms.common.api.a.d<?> key, com.google.android.gms.common.api.a.f client) {
        this.d = new ArrayMap<>();
        this.d.put(key, client);
    }

    public void a() {
        // Iterating a snapshot lets the loop remove entries without
        // ConcurrentModificationException.
        for (mj.a mAPIObject : this.a.toArray(b)) {
            // Detach the completion callback first so it does not fire during this cleanup.
            mAPIObject.a((b) null);
            if (mAPIObject.a() == null) {
                if(mAPIObject.h() ){
                    a.remove(mAPIObject);
                }
            } else {

                mAPIObject.d();

                com.google.android.gms.common.api.a.f client = this.d.get(mAPIObject.b());

                a(mAPIObject, null, client.zzans());

                this.a.remove(mAPIObject);
            }
        }
    }

    public void a(PrintWriter printWriter) {
        printWriter.append(" mUnconsumedApiCalls.size()=").println(this.a.size());
    }

    public void b() {
        for (mj.a call : this.a.toArray(b)) {
            // Every tracked call gets the same lost-connection Status.
            call.d(new Status(8, "The connection to Google Play services was lost"));
        }
    }

    <A extends com.google.android.gms.common.api.a.c> void a(mj.a<? extends com.google.android.gms.common.api.g, A> pendingApiImpl) {
        this.a.add(pendingApiImpl);
        pendingApiImpl.a(this.c);
    }

    /**
     * True when any tracked call has f() false.
     */
    public boolean c() {
        for (mj.a call : this.a.toArray(b)) {
            if (!call.f()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Weak references keep this recipient from holding the client, call or binder alive.
     */
    private static class a implements IBinder.DeathRecipient, b {
        private final WeakReference<com.google.android.gms.common.api.o> b;
        private final WeakReference<mj.a<?, ?>> a;
        private final WeakReference<IBinder> c;

        private a(mj.a<?, ?> pendingApiImpl, com.google.android.gms.common.api.o client, IBinder iBinder) {
            this.b = new WeakReference(client);
            this.a = new WeakReference(pendingApiImpl);
            this.c = new WeakReference(iBinder);
        }


        /**
         * Shared by death and completion: reports the call, then unlinks so the binder drops this
         * recipient.
         */
        private void a() {

            mj.a call = (mj.a) this.a.get();

            com.google.android.gms.common.api.o pendingAPICall = (com.google.android.gms.common.api.o) this.b.get();
            if (!(pendingAPICall == null || call == null)) {
                pendingAPICall.a(call.a());
            }

            IBinder iBinder = (IBinder) this.c.get();
            if (iBinder != null) {
                iBinder.unlinkToDeath(this, 0);
            }

        }

        @Override
        public void a(mj.a<?, ?> pendingApiImpl) {
            a();
        }

        @Override
        public void binderDied() {
            a();
        }
    }
}
