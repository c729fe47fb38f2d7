package com.taldelor.server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorGroupListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorRoomListener;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * One chat server for every test of the JVM (the wrapper and its client are singletons that keep
 * the port they were made with), and SDK users whose listener calls are recorded.
 */
public final class ChatFixture {
    public static final ServerState state = new ServerState();
    public static final int PORT;

    static {
        try {
            PORT = new ChatServer(state).start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("taldelor.server.host", "127.0.0.1");
        System.setProperty("taldelor.server.port", String.valueOf(PORT));
    }

    private ChatFixture() {
    }

    /** Runs the main looper until get() gives something (at most 10 s). */
    public static <T> T until(Callable<T> get) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = get.call();
                if (value != null)
                    return value;
                Thread.sleep(20);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
        return null;
    }

    /** A new SDK user whose login, room, chat and group listener calls are recorded. */
    public static User user(String name) {
        return user(name, PORT);
    }

    /** A user of the chat server on another port. */
    public static User user(String name, int port) {
        Properties properties = new Properties();
        properties.put("taldelor.app.appkey", "test-key");
        properties.put("taldelor.server.port", String.valueOf(port));
        Taldelor.getInstance().init(RuntimeEnvironment.getApplication(), properties);
        return new User(Taldelor.getInstance().makeTaldelorAPIForUser(name));
    }

    /** Logs in a new SDK user and waits for the answer. */
    public static User online(String name) {
        User user = user(name);
        user.api.login(null);
        user.await("onLogin");
        return user;
    }

    public static final class User implements InvocationHandler {
        public final TaldelorAPI api;
        private final List<Object[]> calls = new ArrayList<Object[]>();

        User(TaldelorAPI api) {
            this.api = api;
            Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                    TaldelorLoginListener.class, TaldelorRoomListener.class, TaldelorChatListener.class,
                    TaldelorGroupListener.class }, this);
            api.addLoginListener((TaldelorLoginListener) listener);
            api.addRoomListener((TaldelorRoomListener) listener);
            api.addChatListener((TaldelorChatListener) listener);
            api.addGroupListener((TaldelorGroupListener) listener);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "user";
            Object[] call = new Object[args.length + 1];
            call[0] = method.getName();
            System.arraycopy(args, 0, call, 1, args.length);
            synchronized (calls) {
                calls.add(call);
            }
            return null;
        }

        /** Takes the first recorded call of the method: its arguments from index 1. */
        private Object[] take(String method) {
            synchronized (calls) {
                for (Object[] call : calls)
                    if (call[0].equals(method)) {
                        calls.remove(call);
                        return call;
                    }
                return null;
            }
        }

        public Object[] await(String method) {
            return until(() -> take(method));
        }
    }
}
