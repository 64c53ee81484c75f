/*
 * Checks that unregistering a push token succeeds once and then fails with code 2. It also checks
 * that the pending-unregister list in PushPreferences keeps another user's entry unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.stringee.StringeeClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushUnregisterTaskTest extends ServerTest {

    @Test
    public void unregistersAPushTokenOnce() {
        server.registerPushToken("alice", "t1");
        StringeeClient alice = connect("alice");
        PushPreferences preferences = PushPreferences.getInstance(alice.context);
        // An entry for another user, keyed by package name, 42 and bob; it must survive alice's
        // unregister unchanged.
        String other = "[{\"user_name\":\"" + alice.context.getPackageName() + ".42.bob\",\"token\":\"t0\"}]";
        preferences.editor.putString("push_unregister", other).commit();
        List<String> events = new CopyOnWriteArrayList<>();

        alice.unregisterPushToken("t1", record(events));
        await(() -> events.size() == 1);
        assertEquals("success", events.get(0));
        assertEquals(other, preferences.getValue("push_unregister"));

        // The server removed t1 on the first call, so it now answers r 2.
        alice.unregisterPushToken("t1", record(events));
        await(() -> events.size() == 2);
        assertEquals("error 2 Fail to unregister push token. Device token does not exist.", events.get(1));
    }
}
