/*
 * Keeps a Messenger-based binding to a service in the fixed package and sends it numbered
 * messages, each tagged with a per-instance session id. Sends go through executeOrConnect, which
 * runs the task at once when the executor is ready and otherwise calls bind and passes the task to
 * the executor. The connection callbacks set the messenger, the connecting flag and the executor's
 * ready state together. Replies arrive on the creating thread's handler and reach the subclass
 * through onHandleMessage.
 */
package com.lorletix.assistant.api.voicesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.assistant.sdk.app.client.core.SafeServiceExecutor;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public abstract class VoiceSDKConnection implements ServiceConnection {

    public interface ISending {
        void onSend(Bundle data);
    }

    public final static String PACKAGE_NAME = "com.lorletix.assistant";

    private static final String TAG = "VoiceSDKConnection";
    private final SafeServiceExecutor mSafeServiceExecutor = new SafeServiceExecutor();
    /**
     * True only between a successful bindService call and the next connect or disconnect callback,
     * so bind does not issue a second request while one is pending.
     */
    private final AtomicBoolean mIsConnecting = new AtomicBoolean();
    private final String mService;

    private Messenger mServiceMessenger = null;
    private Context mContext;
    private Handler mResponseHandler;
    /**
     * One random UUID per instance, sent both as the bind intent extra and in every message
     * bundle.
     */
    private String mSession;

    public VoiceSDKConnection(Context context, String service) {
        // Uses the constructing thread's Looper, so that thread must have one, and replies are
        // handled on it.
        mResponseHandler =
                new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        onHandleMessage(msg);
                    }
                };

        mService = service;
        mContext = context;
        mSession = UUID.randomUUID().toString();
    }

    public abstract void onHandleMessage(Message msg);

    public boolean isConnectedToService() {
        return mServiceMessenger != null;
    }

    protected void onServiceConnected() {}

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "Connection to Voice SDK Platform Service established.");
        // The messenger is assigned before the executor is marked ready, so code that sees
        // readiness finds it set.
        mServiceMessenger = new Messenger(service);
        this.mIsConnecting.set(false);
        mSafeServiceExecutor.setReady(true);
        onServiceConnected();
    }

    protected void onServiceDisconnected() {}

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        Log.d(TAG, "Voice SDK Platform Service disconnected.");
        mSafeServiceExecutor.setReady(false);
        // Clearing the flag lets a later bind start a fresh connection.
        this.mIsConnecting.set(false);
        mServiceMessenger = null;
        onServiceDisconnected();
    }

    public void send(int msg_id) {
        send(msg_id, null);
    }

    public void send(int msg_id, @Nullable ISending callback) {
        send(obtain(msg_id), callback);
    }

    public void send(Message msg) {
        send(msg, null);
    }

    /**
     * The task may run later, after connecting, so the callback may also run later.
     */
    public void send(Message msg, ISending callback) {
        executeOrConnect(
                () -> {
                    // Messages built by obtain already carry a replyTo, so this only fills in
                    // messages built elsewhere.
                    if (msg.replyTo == null) {
                        msg.replyTo = new Messenger(mResponseHandler);
                    }

                    try {
                        Bundle bundle = new Bundle();
                        // The session is written first, so a callback can overwrite it or add
                        // keys.
                        bundle.putString("session", mSession);

                        if (callback != null) {
                            callback.onSend(bundle);
                        }

                        // Replaces any data already on the message, including the bundle set by
                        // obtain.
                        msg.setData(bundle);

                        mServiceMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    public static Intent getServiceIntent(String service) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_NAME, service));
        intent.setAction("com.lorletix.assistant.ENTRY_SERVICE");
        return intent;
    }

    private void executeOrConnect(Runnable task) {
        if (mSafeServiceExecutor.isReady()) {
            task.run();
        } else {
            bind(mContext);
            mSafeServiceExecutor.safeExecute(task);
        }
    }

    public void bind(Context context) {
        this.mContext = context;

        // Returns without binding while a bind is pending or a messenger is held.
        if (mIsConnecting.get() || mServiceMessenger != null) {
            return;
        }

        Intent i = getServiceIntent(mService);
        i.putExtra("session", mSession);

        if (mContext.bindService(i, this, Context.BIND_AUTO_CREATE)) {
            Log.d(TAG, "Service bind succeeded.");
            mIsConnecting.set(true);
        } else {
            Log.e(TAG, "Service bind failed.");

            // Message id 2 reports a failure to the handler
            Message message = obtain(2);
            message.getData().putString("error", "ServiceBindFailed");
            message.getData().putString("errorMessage", "Could not bind to service.");

            onHandleMessage(message);
        }
    }

    public void unbind() {
        // Releases the binding made by bind with this object as the connection.
        mContext.unbindService(this);
    }

    public Message obtain(int msg_id) {
        Bundle bundle = new Bundle();
        bundle.putString("session", mSession);

        // Takes a pooled Message, and replyTo routes answers to mResponseHandler.
        Message msg = Message.obtain();
        msg.replyTo = new Messenger(mResponseHandler);
        msg.what = msg_id;
        msg.setData(bundle);

        return msg;
    }
}
