/*
 * Tracks pending API calls in a synchronized set whose entries are weakly held, so a call that is
 * garbage collected drops out on its own. The generic a(...) adds a call and installs a completion
 * callback that removes it again. The no-argument a() moves each call onto a binder death link,
 * using the client found under the call's key. b() fails every tracked call with status 8, and c()
 * reports whether any call is not yet in the f() state.
 */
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
    /**
     * CallDeathRecipient implements this callback so that a completion report and a binder death
     * end in the same place.
     */
    interface b {
        void a(mj.a<?, ?> pendingApiImpl);
    }

    /**
     * Zero-length array given to toArray, so each loop iterates over a typed copy and may remove
     * calls from the set while it runs.
     */
    private static final mj.a<?, ?>[] EMPTY_CALLS = new mj.a[0];
    /**
     * synchronizedSet guards single operations but not iteration, which is why every loop works on
     * a toArray snapshot.
     */
    final Set<mj.a<?, ?>> a = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    private final Map<com.google.android.gms.common.api.a.d<?>, com.google.android.gms.common.api.a.f> clients;

    // Drops a finished call from the tracked set
    private final b completionCallback = new b() {
        @Override
        public void a(mj.a<?, ?> pendingApiImpl) {
            np.this.a.remove(pendingApiImpl);

            // The call's a() value reaches the client only when both of them are non-null.
            if (pendingApiImpl.a() != null && np.getClient(np.this) != null) {
                np.getClient(np.this).a(pendingApiImpl.a());
            }
        }
    };

    static com.google.android.gms.common.api.o getClient(np calls) {
        return null;
    }

    // Links the call to the binder's death, or fails it right away when the binder is gone
    private static void linkToBinderDeath(mj.a<?, ?> pendingApiImpl, com.google.android.gms.common.api.o client, IBinder iBinder) {
        // When f() is true, a death recipient is set only as the call's callback, and nothing is
        // linked to the binder.
        if (pendingApiImpl.f()) {
            pendingApiImpl.a(new CallDeathRecipient(pendingApiImpl, client, iBinder));
            return;
        }
        // A missing or dead binder clears the callback, runs g() on the call and passes its a()
        // value to the client, if there is one.
        if (iBinder == null || !iBinder.isBinderAlive()) {
            pendingApiImpl.a((b) null);
            pendingApiImpl.g();
            if (client != null) {
                client.a(pendingApiImpl.a());
            }
        } else {
            CallDeathRecipient deathLinks = new CallDeathRecipient(pendingApiImpl, client, iBinder);
            pendingApiImpl.a(deathLinks);
            try {
                // linkToDeath throws RemoteException if the binder died after the alive check, and
                // that case takes the same g() path as a dead binder.
                iBinder.linkToDeath(deathLinks, 0);
            } catch (RemoteException e) {
                pendingApiImpl.g();
                if (client != null) {
                    client.a(pendingApiImpl.a());
                }
            }
        }
    }

    /**
     * The given map is kept as is and not copied, so later changes to it show up in the lookups
     * done in a().
     */
    public np(Map<com.google.android.gms.common.api.a.d<?>, com.google.android.gms.common.api.a.f> clients) {
        this.clients = clients;
    }

    public np(com.google.android.gms.common.api.a.d<?> key, com.google.android.gms.common.api.a.f client) {
        this.clients = new ArrayMap<>();
        this.clients.put(key, client);
    }

    public void a() {
        for (mj.a<?, ?> call : this.a.toArray(EMPTY_CALLS)) {
            call.a((b) null);
            // A call whose a() is null leaves the set only when h() is true; otherwise it stays
            // tracked.
            if (call.a() == null) {
                if(call.h() ){
                    a.remove(call);
                }
            } else {

                call.d();

                // The client is looked up by the call's b() key, and its binder is linked with no
                // client to notify.
                com.google.android.gms.common.api.a.f client = this.clients.get(call.b());

                linkToBinderDeath(call, null, client.zzans());

                this.a.remove(call);
            }
        }
    }

    public void a(PrintWriter printWriter) {
        printWriter.append(" mUnconsumedApiCalls.size()=").println(this.a.size());
    }

    public void b() {
        for (mj.a<?, ?> call : this.a.toArray(EMPTY_CALLS)) {
            // Each call in the snapshot receives status code 8 with this message.
            call.d(new Status(8, "The connection to Google Play services was lost"));
        }
    }

    <A extends com.google.android.gms.common.api.a.c> void a(mj.a<? extends com.google.android.gms.common.api.g, A> pendingApiImpl) {
        this.a.add(pendingApiImpl);
        pendingApiImpl.a(this.completionCallback);
    }

    public boolean c() {
        for (mj.a<?, ?> call : this.a.toArray(EMPTY_CALLS)) {
            // Returns true at the first call whose f() is false. An empty set gives false.
            if (!call.f()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Holds the client, call and binder only through weak references, so any of them may already
     * be cleared when a report arrives.
     */
    private static class CallDeathRecipient implements IBinder.DeathRecipient, b {
        private final WeakReference<com.google.android.gms.common.api.o> clientRef;
        private final WeakReference<mj.a<?, ?>> callRef;
        private final WeakReference<IBinder> binderRef;

        private CallDeathRecipient(mj.a<?, ?> pendingApiImpl, com.google.android.gms.common.api.o client, IBinder iBinder) {
            this.clientRef = new WeakReference<>(client);
            this.callRef = new WeakReference<>(pendingApiImpl);
            this.binderRef = new WeakReference<>(iBinder);
        }


        /**
         * Each reference is read once and skipped if cleared. Unlinking uses flags 0, the same as
         * the matching linkToDeath.
         */
        private void reportAndUnlink() {

            mj.a<?, ?> call = this.callRef.get();

            com.google.android.gms.common.api.o client = this.clientRef.get();
            if (!(client == null || call == null)) {
                client.a(call.a());
            }

            IBinder iBinder = this.binderRef.get();
            if (iBinder != null) {
                iBinder.unlinkToDeath(this, 0);
            }

        }

        @Override
        public void a(mj.a<?, ?> pendingApiImpl) {
            reportAndUnlink();
        }

        @Override
        public void binderDied() {
            reportAndUnlink();
        }
    }
}
