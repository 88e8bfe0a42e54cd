package com.media.zatashima.studio.video.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts delayed Runnables on the main looper under string keys, so one key can cancel them all.
 */
public final class DelayedTaskHandler {
    private static final Map<String, Token> pending = new HashMap<String, Token>();
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            final Runnable cb = msg.getCallback();
            if (cb != null) {
                cb.run();
                if (msg.obj instanceof Token) {
                    release((Token) msg.obj);
                }
            } else {
                super.dispatchMessage(msg);
            }
        }
    };

    /**
     * Cancels all delayed tasks with the specified key.
     */
    public static void cancel(String key) {
        Token token;
        synchronized (pending) {
            // Removing the token first means posts made after cancel get a new token and are not
            // affected.
            token = pending.remove(key);
        }
        if (token == null)
            return;
        // Every message posted under this key carries the same token object, so this one call
        // removes them all.
        handler.removeCallbacksAndMessages(token);
    }

    private static void release(Token token) {
        synchronized (pending) {
            if (--token.refCount == 0) {
                final String key = token.key;
                Token old = pending.remove(key);
                // A newer token may have taken the key after a cancel; it is put back so its posts
                // stay cancellable.
                if (old != token) {
                    pending.put(key, old);  //added back if new added
                }
            }
        }
    }

    /**
     * Posts under the same key share one Token and add to its count.
     */
    private static Token acquire(String key) {
        synchronized (pending) {
            Token token = pending.get(key);
            if (token == null) {
                token = new Token(key);
                pending.put(key, token);
            }
            ++token.refCount;
            return token;
        }
    }

    /**
     * Posts a method with a delay and a key. The key can be used to
     * cancel the task.
     *
     * @param r     the method to be processed after the delay
     * @param delay the delay in milliseconds
     */
    public static void post(String key, Runnable r, long delay) {
        // An empty key is not tracked, so cancel() cannot remove that post.
        if ("".equals(key)) {   // special case
            handler.postDelayed(r, delay);
        } else {
            long time = SystemClock.uptimeMillis() + delay;
            handler.postAtTime(r, acquire(key), time);
        }
    }

    private static final class Token {
        final String key;
        int refCount = 0;

        private Token(String key) {
            this.key = key;
        }
    }
}
