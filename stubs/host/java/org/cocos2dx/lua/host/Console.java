/*
 * STAND-IN for the Lua side of the cocos2d-x engine (not the engine): starts AppActivity under
 * Robolectric and reads requests from stdin, one a line. A line starting with "{" goes to
 * JniProxy.event_processor; any other line "name arg..." calls that public static JniProxy method by
 * name, as the Lua bridge does. Every reply is printed as one line on stdout; diagnostics go to stderr.
 * Run: mvn -q test-compile && java @target/console.args org.cocos2dx.lua.host.Console < requests
 */
package org.cocos2dx.lua.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniProxy;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String EOF = new String("EOF");

    public static void main(String[] args) {
        System.setOut(System.err); // only replies reach stdout
        System.exit(new JUnitCore().run(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        Robolectric.buildActivity(AppActivity.class).setup();
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long last = System.nanoTime();
        long end = Long.MAX_VALUE;
        while (System.nanoTime() < end) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == EOF)
                end = System.nanoTime() + 2_000_000_000L;
            else if (line != null && !line.trim().isEmpty())
                call(line.trim());
            long now = System.nanoTime();
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last)); // keeps the clock in real time
            } catch (Throwable e) {
                e.printStackTrace();
            }
            last = now;
            for (String reply; (reply = ShadowJniProxy.replies.poll()) != null; )
                out.println(reply);
        }
    }

    private static void call(String line) {
        try {
            if (line.startsWith("{")) {
                JniProxy.event_processor(line);
                return;
            }
            String[] words = line.split("\\s+");
            for (Method m : JniProxy.class.getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (!m.getName().equals(words[0]) || types.length != words.length - 1 || !Modifier.isStatic(m.getModifiers()))
                    continue;
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                    values[i] = types[i] == int.class ? Integer.valueOf(words[i + 1])
                            : types[i] == long.class ? Long.valueOf(words[i + 1]) : words[i + 1];
                m.invoke(null, values);
                return;
            }
            System.err.println("no JniProxy method " + words[0] + " with " + (words.length - 1) + " arguments");
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
