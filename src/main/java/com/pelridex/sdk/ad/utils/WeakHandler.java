package com.pelridex.sdk.ad.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 通过弱引用持有监听器的 Handler
 */
public final class WeakHandler extends Handler {
    public interface MessageListener {
        void onMessage(Message msg);
    }

    // 弱引用
    private WeakReference<MessageListener> listener;

    /**
     * The listener is held weakly, so a queued message does not keep it alive. Messages that
     * arrive after it is collected are dropped. The no-argument Handler constructor binds to the
     * current thread's looper, so this must be created on a looper thread.
     */
    public WeakHandler(MessageListener listener) {
        this.listener = new WeakReference<MessageListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener messageListener = listener.get();
        if (null != messageListener && null != msg) {
            messageListener.onMessage(msg);
        }
    }

}
