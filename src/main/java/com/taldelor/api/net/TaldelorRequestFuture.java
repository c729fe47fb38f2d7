package com.taldelor.api.net;

/**
 * The answer to one HTTP command: its code and what it fetched. SKELETON: filled by the HTTP issue.
 */
public class TaldelorRequestFuture {
    private int code = -1;
    private Object result;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
