/*
 * Checks VoiceSDKConnection's binding and messaging against AssistantServiceStub, which echoes
 * each message's what and data back through replyTo. ShadowApplication decides what bindService
 * does: serviceIsThere maps the service intent to the echo binder, and declareComponentUnbindable
 * makes the bind fail. Bind callbacks and replies are main-looper tasks, so nothing arrives until
 * runMainLoop idles the looper. Each test then checks the order and content of what
 * onHandleMessage received.
 */
package com.lorletix.assistant.api.voicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import stubs.AssistantServiceStub;

@RunWith(RobolectricTestRunner.class)
public class VoiceSDKConnectionTest {
    private final ComponentName component = new ComponentName(VoiceSDKConnection.PACKAGE_NAME, "EntryService");
    private final List<Message> received = new ArrayList<>();
    private ShadowApplication app;
    private VoiceSDKConnection connection;

    @Before
    public void setUp() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(game.getApplication());
        connection = new VoiceSDKConnection(game, "EntryService") {
            @Override
            public void onHandleMessage(Message msg) {
                // The Looper recycles a Message after it is handled, so a copy is stored instead
                // of the original, which could later be reused.
                received.add(Message.obtain(msg));
            }
        };
    }

    private void serviceIsThere() {
        app.setComponentNameAndServiceForBindServiceForIntent(
                VoiceSDKConnection.getServiceIntent("EntryService"), component, new AssistantServiceStub().binder());
    }

    private static void runMainLoop() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsMadeBeforeTheBindGoOutOnceConnectedAndTheRepliesComeBack() {
        serviceIsThere();
        connection.send(5);
        connection.send(7, data -> data.putString("level", "3"));
        connection.send(connection.obtain(9));
        // The sends are held because the bind callback has not run yet, so nothing has gone out or
        // come back.
        assertFalse(connection.isConnectedToService());
        assertTrue(received.isEmpty());

        runMainLoop();

        assertTrue(connection.isConnectedToService());
        assertEquals(3, received.size());
        assertEquals(5, received.get(0).what);
        assertEquals(7, received.get(1).what);
        assertEquals(9, received.get(2).what);
        assertEquals("3", received.get(1).getData().getString("level"));
        // The echo returns the outgoing data, so this session value was added by the connection
        // itself. It matches between the first and third messages.
        String session = received.get(0).getData().getString("session");
        assertNotNull(session);
        assertEquals(session, received.get(2).getData().getString("session"));
        // Three sends made before connecting still produce only one bind.
        assertEquals(1, app.getBoundServiceConnections().size());
    }

    @Test
    public void aFailedBindReportsMessageTwoAndTheNextSendTriesAgain() {
        // With the component unbindable, bindService reports failure straight away.
        app.declareComponentUnbindable(component);

        connection.send(5);
        connection.send(6);

        // No looper run is needed: each failed send reports what=2 synchronously with the error
        // ServiceBindFailed. The second report shows that the second send tried to bind again.
        assertEquals(2, received.size());
        assertEquals(2, received.get(0).what);
        assertEquals(2, received.get(1).what);
        assertEquals("ServiceBindFailed", received.get(1).getData().getString("error"));
        assertFalse(connection.isConnectedToService());
    }

    @Test
    public void afterDisconnectTheNextSendBindsAgainAndUnbindLetsTheServiceGo() {
        serviceIsThere();
        connection.send(5);
        runMainLoop();

        // Calling the callback directly is how the test makes the service go away, since the
        // connection is its own ServiceConnection.
        connection.onServiceDisconnected(component);
        assertFalse(connection.isConnectedToService());
        connection.send(6);
        runMainLoop();

        assertTrue(connection.isConnectedToService());
        assertEquals(6, received.get(1).what);
        // The send after the disconnect made a second bind, so two bound connections are recorded.
        assertEquals(2, app.getBoundServiceConnections().size());
        connection.unbind();
        // unbind passes the connection object itself to unbindService.
        assertEquals(connection, app.getUnboundServiceConnections().get(0));
    }
}
