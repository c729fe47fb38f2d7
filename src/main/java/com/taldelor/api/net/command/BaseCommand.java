/*
 * Supplies the defaults that commands built on it inherit: empty start, failure and finish
 * callbacks, priority zero, asynchronous execution and a parse step that reports success.
 * Subclasses add request parameters through the inherited addParam. They report outcomes through
 * the attached future, which must be set with setFuture before a subclass writes a result to it.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.utils.SecurityUtil;

import java.io.InputStream;

public class BaseCommand extends CommandBase implements Command {

    /**
     * Status values that subclasses such as ChangeGroupOwnerCommand compare against the status
     * field of a server reply.
     */
    protected static final int STATUS_OK = 200;

    protected static final int STATUS_REDIRECT = 300;

    protected static final int STATUS_UNAVAILABLE = 310;

    protected static final int STATUS_SERVER_ERROR = 500;

    protected static final int STATUS_FORBIDDEN = 403;

    protected static final int STATUS_PAYMENT_REQUIRED = 402;

    protected static final int STATUS_UNAUTHORIZED = 401;

    protected static final int STATUS_NOT_FOUND = 404;

    private static int DEFAULT_PARAM_TYPE = 1;

    public static String PARAM_UID = "UID";

    public static String PARAM_UKEY = "UKEY";

    public static String PARAM_TYPE_KEY = "ParamType";

    /**
     * Receives the result code; subclasses write to it through getFuture, so it must be set before
     * a response or failure is handled.
     */
    private TaldelorRequestFuture future;

    @Override
    public boolean needsEncryption() {
        return super.needsEncryption();
    }

    public BaseCommand(String commandName) {
        super(commandName);
    }

    public final void setFuture(TaldelorRequestFuture future) {
        this.future = future;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Final, so no subclass can switch to synchronous execution.
     */
    @Override
    public final boolean isAsync() {
        return true;
    }

    @Override
    public boolean parseResponse(InputStream inputStream, long handler) {
        return true;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFailure(int status) {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Passes the bytes to SecurityUtil with the inherited key only when needsEncryption is true;
     * otherwise it returns the same array unchanged.
     */
    public final byte[] encrypt(byte[] body) throws Exception {
        if (needsEncryption()) {
            return SecurityUtil.encrypt(getKey(), body);
        } else {
            return body;
        }
    }

    public final TaldelorRequestFuture getFuture() {
        return future;
    }

}
