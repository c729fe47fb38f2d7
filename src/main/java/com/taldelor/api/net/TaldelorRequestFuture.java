package com.taldelor.api.net;

/**
 * The answer to one HTTP command: its code and what it fetched. A command sets the result first,
 * then the code, which wakes await.
 */
public class TaldelorRequestFuture {
    private int code = -1;
    private boolean done;
    private Object result;

    public synchronized void setCode(int code) {
        this.code = code;
        this.done = true;
        notifyAll();
    }

    public synchronized int getCode() {
        return code;
    }

    public synchronized void setResult(Object result) {
        this.result = result;
    }

    public synchronized Object getResult() {
        return result;
    }

    /** Blocks until the code is set, at most timeoutMs; returns the code (-1 when none came in time). */
    public synchronized int await(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!done && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return code;
    }
}
