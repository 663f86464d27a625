package stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the assistant service (another app, package com.lorletix.assistant): a Messenger over
 * a Handler on the main looper that answers each message through its replyTo with the same what and
 * a copy of its data.
 */
public class AssistantServiceStub {
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message reply = Message.obtain(null, msg.what);
            reply.setData(new Bundle(msg.getData()));
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    public IBinder binder() {
        return messenger.getBinder();
    }
}
