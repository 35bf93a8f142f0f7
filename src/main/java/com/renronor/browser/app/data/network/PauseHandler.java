package com.renronor.browser.app.data.network;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class PauseHandler extends Handler {

    private boolean paused;
    final Vector<Message> messageQueueBuffer = new Vector<Message>();

    public final void resume() {
        paused = false;

        // Messages are resent in arrival order. If pause() runs again before they are delivered,
        // they are buffered again.
        while (messageQueueBuffer.size() > 0) {
            Message msg = messageQueueBuffer.elementAt(0);
            messageQueueBuffer.removeElementAt(0);
            sendMessage(msg);
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Handle the message. If the handler is paused, it will be buffered and handled on {@link #resume()}
     */
    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            // Handler recycles the original after handleMessage returns, so a copy is buffered
            // instead.
            Message msgCopy = new Message();
            msgCopy.copyFrom(msg);
            messageQueueBuffer.add(msgCopy);
        } else {
            processMessage(msg);
        }
    }

    /**
     * Implement the function in subclass to handle the message.
     */
    protected abstract void processMessage(Message msg);
}
