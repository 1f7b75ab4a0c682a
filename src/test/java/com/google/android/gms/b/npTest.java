/*
 * Tests np with two doubles. Call is an mj.a subclass that records the status it is completed with
 * and whether d() was called. ServiceBinder records the death recipient linked to it. Each test
 * builds an np over the shared key, from a map or through tracker with a chosen client binder. It
 * adds calls with a(call), then checks the set a after b(), c(), a(PrintWriter) or a(). The tests
 * expect a completed call to leave the set and b() to fail every call with status 8. After a(),
 * they expect only a waiting call that has no id and no g() call to remain.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.g;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class npTest {

    /**
     * One key shared by both trackers and every Call.
     */
    private final a.d<a.f> key = new a.d<a.f>();

    /** A pending call that keeps the status it was completed with. */
    private static class Call extends mj.a<g, a.c> {
        /**
         * Recorded before the parent's handling, so tests can read the code and the message.
         */
        Status status;
        boolean letGo;

        Call(Integer id, a.d<?> key) {
            super(id, key);
        }

        @Override
        public void d(Status status) {
            this.status = status;
            super.d(status);
        }

        /**
         * Records the call instead of running mj.a's version.
         */
        @Override
        public void d() {
            letGo = true;
        }
    }

    /** A service binder that records who is linked to its death. */
    private static class ServiceBinder extends Binder {
        IBinder.DeathRecipient linked;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            linked = recipient;
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            // Fails the test if the recipient being unlinked is not the one that was linked.
            assertSame(linked, recipient);
            linked = null;
            return true;
        }
    }

    private np tracker(final IBinder binder) {
        // The client returns the given binder from zzans; passing null gives a client whose zzans
        // returns null.
        return new np(key, new a.f() {
            @Override
            public IBinder zzans() {
                return binder;
            }
        });
    }

    @Test
    public void completedCallLeavesTheTrackedSet() {
        // Built from an empty map rather than through tracker.
        np tracker = new np(Collections.<a.d<?>, a.f>emptyMap());
        Call call = new Call(null, key);
        tracker.a(call);
        assertEquals(Collections.singleton(call), tracker.a);
        // Completing with status code 0 is expected to empty the set.
        call.d(new Status(0, null));
        assertTrue(tracker.a.isEmpty());
    }

    @Test
    public void lostConnectionCompletesEveryTrackedCall() {
        np tracker = tracker(new Binder());
        Call first = new Call(1, key);
        Call second = new Call(null, key);
        tracker.a(first);
        tracker.a(second);
        tracker.b();
        for (Call call : new Call[] {first, second}) {
            // Both calls, with and without an id, get code 8 and the lost-connection message.
            assertEquals(8, call.status.getStatusCode());
            assertEquals("The connection to Google Play services was lost", call.status.getStatusMessage());
        }
        assertTrue(tracker.a.isEmpty());
    }

    @Test
    public void pendingWhileATrackedCallIsNotReady() {
        np tracker = tracker(new Binder());
        Call ready = new Call(null, key);
        // Completed before it is added, so c() is false while only this call is held; adding an
        // incomplete call makes c() true.
        ready.d(new Status(0, null));
        tracker.a(ready);
        assertFalse(tracker.c());
        Call waiting = new Call(null, key);
        tracker.a(waiting);
        assertTrue(tracker.c());
        assertFalse(waiting.f());
    }

    @Test
    public void dumpPrintsTheNumberTracked() {
        np tracker = tracker(new Binder());
        Call call = new Call(null, key);
        tracker.a(call);
        StringWriter out = new StringWriter();
        tracker.a(new PrintWriter(out, true));
        // Expects a single line, starting with a space, followed by the platform line separator.
        assertEquals(" mUnconsumedApiCalls.size()=1" + System.lineSeparator(), out.toString());
    }

    @Test
    public void releaseLinksCallsWithAnIdToTheirClientsBinder() {
        ServiceBinder binder = new ServiceBinder();
        np tracker = tracker(binder);
        Call waiting = new Call(null, key);
        Call canceled = new Call(null, key);
        Call withId = new Call(7, key);
        tracker.a(waiting);
        tracker.a(canceled);
        tracker.a(withId);
        // After g() is called on it, this call is expected to be dropped by a().
        canceled.g();

        // After a(), only the call with no id and no g() call remains; the call with id 7 has had
        // d() called, and a recipient is linked to the client's binder.
        tracker.a();
        assertEquals(Collections.singleton(waiting), tracker.a);
        // The callback is cleared: completing the call no longer takes it out.
        waiting.d(new Status(0, null));
        assertEquals(Collections.singleton(waiting), tracker.a);
        assertTrue(withId.letGo);
        assertTrue(binder.linked != null);

        // Invoking the recipient is expected to unlink it.
        binder.linked.binderDied();
        assertTrue(binder.linked == null);

        // With the client's binder gone, the call is failed at once.
        np unbound = tracker(null);
        // With a null client binder, a call with an id is expected to end with h() true and to
        // leave the set empty.
        Call orphan = new Call(8, key);
        unbound.a(orphan);
        unbound.a();
        assertTrue(orphan.h());
        assertTrue(unbound.a.isEmpty());
    }
}
