/*
 * Checks the voice path under Robolectric: the AMR encoder and decoder on a synthetic 1000 Hz
 * tone, a private talk recorded and played back, the talk time limit and the rule for short
 * recordings, stopping playback and muting in PlayCenter, and downloadRes against a local HTTP
 * server. Listener proxies queue each callback in events, and await runs the main looper while
 * polling, so callbacks posted to it arrive. Every byte written to a shadow AudioTrack lands in
 * speaker; played() drains it as samples, and pitch() checks their frequency by zero crossings.
 */
package com.taldelor.api.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.braratro.thirdparty.TaldelorAPI.TaldelorWrapper;
import com.braratro.thirdparty.common.TaldelorResult;
import com.sun.net.httpserver.HttpServer;
import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.net.TaldelorRequestFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Shared by every listener proxy made in a test, in arrival order.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    /**
     * Locked on itself by both the audio data listener and played().
     */
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private TaldelorAPI api;

    @Before
    public void start() {
        Properties properties = new Properties();
        properties.setProperty("taldelor.app.appkey", "key");
        Taldelor.getInstance().init(RuntimeEnvironment.getApplication(), properties);
        api = Taldelor.getInstance().makeTaldelorAPIForUser("alice");
        api.addChatListener(listener(TaldelorChatListener.class));
        // Keeps the raw bytes of each AudioTrack write, which played() reads as 16-bit
        // little-endian PCM.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (speaker) {
                speaker.write(data, 0, data.length);
            }
        });
    }

    /** A listener that queues each call as {method name, arguments...}. */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Methods declared by Object are forwarded to the events queue and are not
                // recorded as calls.
                return method.invoke(events, args);
            }
            ArrayList<Object> call = new ArrayList<Object>(Arrays.asList(method.getName()));
            // args is null for methods with no parameters, so those calls record only the name.
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            events.add(call.toArray());
            return null;
        }));
    }

    /** Runs main-looper work until the named call arrives; earlier calls are dropped. */
    private Object[] await(String name) throws InterruptedException {
        // Gives up with an AssertionError after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs any main-looper work that posts listener calls; then each poll
            // waits up to 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] call = events.poll(20, TimeUnit.MILLISECONDS);
            if (call != null && call[0].equals(name)) {
                return call;
            }
        }
        throw new AssertionError("no " + name);
    }

    private short[] played() {
        return played(speaker);
    }

    /** The samples the speaker got since the last call. */
    public static short[] played(ByteArrayOutputStream speaker) {
        synchronized (speaker) {
            // Two bytes per sample, so a trailing odd byte is ignored.
            short[] samples = new short[speaker.size() / 2];
            ByteBuffer.wrap(speaker.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            // Reset so that the next call returns only samples played after this one.
            speaker.reset();
            return samples;
        }
    }

    /** Frequency from the zero crossings of 8000 Hz samples. */
    public static double pitch(short[] s, int from) {
        // A sine crosses zero twice per period, so at 8000 samples a second the rate is crossings
        // times 4000 over the counted samples. For example, 1000 Hz over 1000 samples gives 250
        // crossings, and 250 * 4000 / 1000 = 1000. Samples before from are skipped.
        int crossings = 0;
        for (int i = from + 1; i < s.length; i++) {
            crossings += (s[i - 1] < 0) != (s[i] < 0) ? 1 : 0;
        }
        return crossings * 4000.0 / (s.length - from);
    }

    public static byte[] tone(int frames) {
        // 160 samples make one 20 ms frame at 8000 Hz, and the sine at amplitude 8000 repeats
        // every 8 samples.
        short[] tone = new short[frames * 160];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
        }
        VoiceEncoder encoder = new VoiceEncoder();
        encoder.open();
        // Each encoded frame takes 13 bytes, so 50 frames give 650 bytes; encode must report both
        // the frame count and the byte count.
        byte[] amr = new byte[frames * 13];
        assertArrayEquals(new short[] { (short) frames, (short) amr.length }, encoder.encode(tone, 0, amr, tone.length, 0, 0));
        encoder.close();
        return amr;
    }

    @Test
    public void toneSurvivesEncodeAndDecode() {
        byte[] amr = tone(50);
        // Checks the first byte of the eighth frame, at offset 13 * 7 = 91.
        assertEquals(0x04, amr[13 * 7]);
        VoiceCodec decoder = new VoiceCodec();
        decoder.initialize();
        short[] decoded = new short[50 * 160];
        decoder.decode(amr, decoded, 50);
        decoder.release();
        // Skips the first 1600 samples (10 frames) before measuring, and allows 50 Hz either way.
        assertEquals(1000, pitch(decoded, 1600), 50);
    }

    @Test
    public void privateVoiceMessageIsRecordedAndPlayedBack() throws Exception {
        long talk = System.currentTimeMillis();
        // A 60-second limit, so only stopTalk ends this talk.
        assertTrue(api.startTalkTo(new TaldelorUser("bob"), WhineMode.DEFAULT, false, 60000));
        await("onStartTalkTo");
        Thread.sleep(1500);
        api.stopTalk();
        talk = System.currentTimeMillis() - talk;
        Object[] stop = await("onStopTalkTo");
        TaldelorVoiceMessage message = (TaldelorVoiceMessage) stop[6];
        long duration = (Long) stop[7];
        assertEquals(0, stop[8]);
        // The reported duration must exceed 1400 ms of the 1500 ms sleep and exceed the measured
        // wall time by no more than 40 ms.
        assertTrue(duration + " ms of " + talk, duration > 1400 && duration <= talk + 40);
        assertEquals(duration, message.getDuration());
        assertEquals("bob", ((TaldelorUser) message.getTarget()).getUsername());
        byte[] amr = message.getVoiceData().toByteArray();
        // 13 bytes per whole 20 ms frame: for example, 1500 ms gives 75 frames and 975 bytes.
        assertEquals(duration / 20 * 13, amr.length);

        // Drains whatever was played before, so the count below covers only this playback.
        played();
        api.startPlayStream(new ByteArrayInputStream(amr), listener(TaldelorStreamPlayListener.class));
        await("onPlayStart");
        await("onPlaying");
        await("onPlayStop");
        short[] samples = played();
        // 8 samples per millisecond, so every recorded frame must be played exactly once: 1500 ms
        // gives 12000 samples.
        assertEquals(duration * 8, samples.length);
        assertEquals(1000, pitch(samples, 1600), 50);
    }

    @Test
    public void timeLimitEndsATalkAndShortOnesAreNotSent() throws Exception {
        // a listener that leaves when the talk stops keeps no other listener from hearing of it
        TaldelorChatListener[] leaving = new TaldelorChatListener[1];
        leaving[0] = (TaldelorChatListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TaldelorChatListener.class }, (proxy, method, args) -> {
                    if (method.getName().equals("onStopTalkTo"))
                        api.removeChatListener(leaving[0]);
                    // equals is answered by identity so that removeChatListener can find this
                    // proxy; every other call returns null.
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                });
        api.addChatListener(leaving[0]);
        assertTrue(api.startTalkTo(new TaldelorUser("bob"), WhineMode.DEFAULT, false, 1000));
        Object[] stop = await("onStopTalkTo");
        // The 1000 ms limit ends the talk with code 504 and a duration of exactly 1000 ms, which
        // is 50 frames of 13 bytes.
        assertEquals(504, stop[8]);
        assertEquals(1000L, stop[7]);
        assertEquals(50 * 13, ((TaldelorVoiceMessage) stop[6]).getVoiceData().size());

        // the wrapper sends recordings of one second or more (eventType 2) and drops shorter ones
        TaldelorWrapper wrapper = new TaldelorWrapper(Robolectric.buildActivity(Activity.class).get());
        wrapper.login("carol", new TaldelorResult() {
        });
        // The wrapper's room is set by reflection instead of by entering a room on a server.
        Field room = TaldelorWrapper.class.getDeclaredField("currentRoom");
        room.setAccessible(true);
        room.set(wrapper, new TaldelorRoom(7)); // what entering room 7 on the chat server sets
        ArrayList<Integer> eventTypes = new ArrayList<Integer>();
        wrapper.registerIncomingMessageHandler(new TaldelorResult() {
            @Override
            public void onReceivedMessage(SdkReceivedMsgInfo info) {
                eventTypes.add(info.eventType);
            }
        });
        for (int ms : new int[] { 500, 1500 }) {
            wrapper.startVoiceMessage(new TaldelorResult() {
            });
            Thread.sleep(ms);
            wrapper.stopVoiceMessage(new TaldelorResult() {
            });
            // Idling delivers the handler calls for this recording before the next one starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(2), eventTypes);
    }

    @Test
    public void playbackStopsAndMuteSilencesPlayCenter() throws Exception {
        byte[] amr = tone(50);
        // Plays 100 frames (16000 samples) but stops after about 200 ms, so fewer than half of
        // them, 8000, may reach the speaker.
        api.startPlayStream(new ByteArrayInputStream(tone(100)), listener(TaldelorStreamPlayListener.class));
        await("onPlayStart");
        Thread.sleep(200);
        api.stopPlayStream();
        await("onPlayStop");
        assertTrue(played().length < 100 * 160 / 2);

        // room voice from bob: heard unless muted, announced and ended either way
        for (boolean mute : new boolean[] { false, true }) {
            api.setMute(mute);
            // Each pass has its own session id, chat-false and then chat-true.
            PlayCenter.VoiceSession session = new PlayCenter.VoiceSession("bob", "chat-" + mute, new TaldelorRoom(7),
                    new TaldelorUser("bob"));
            session.setHandler(new AbsHandler());
            session.setListeners(new ArrayList<TaldelorChatListener>(Arrays.asList(listener(TaldelorChatListener.class))));
            PlayCenter.getInstance().startSession("chat-" + mute, session);
            // The whole 50-frame tone is fed in one call between the start and the end of the
            // session.
            PlayCenter.getInstance().feedVoiceData("chat-" + mute, amr, 0, amr.length);
            PlayCenter.getInstance().endSession("chat-" + mute);
            assertEquals("bob", await("onReceiveVoiceMessage")[2]);
            await("onVoiceMessageEnd");
            short[] samples = played();
            if (mute) {
                // Muted, no sample reaches the speaker, yet both the receive and the end callbacks
                // still come.
                assertEquals(0, samples.length);
            } else {
                // More than 45 of the 50 frames (7200 samples) must be heard.
                assertTrue(samples.length > 45 * 160);
                assertEquals(1000, pitch(samples, 1600), 50);
            }
        }
        // Leaves mute off after the muted pass.
        api.setMute(false);
    }

    @Test
    public void downloadResFetchesTheFrames() throws Exception {
        // 120 frames make a 1560-byte file.
        byte[] amr = tone(120);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/res/", exchange -> {
            // Only /res/v1 exists; any other path gets a 404 with no body, since a length of -1
            // sends none.
            boolean known = exchange.getRequestURI().getPath().equals("/res/v1");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? amr.length : -1);
            exchange.getResponseBody().write(known ? amr : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/res/";
        try {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            TaldelorProgressListener progress = listener(TaldelorProgressListener.class);
            TaldelorRequestFuture future = api.downloadRes(base + "v1", null, progress);
            // Each progress call carries the running byte total in slot 6 and a chunk as buffer,
            // offset and length in slots 7 to 9; the loop stops once the total reaches the file
            // size.
            for (long current = 0; current < amr.length;) {
                Object[] call = await("onProgressUpdate");
                got.write((byte[]) call[7], (Integer) call[8], (Integer) call[9]);
                current = (Long) call[6];
            }
            assertEquals(0, await("onDownloadRes")[5]);
            assertEquals(0, future.getCode());
            assertArrayEquals(amr, got.toByteArray());

            future = api.downloadRes(base + "v2", null, progress);
            // The server's 404 comes back as 501, both in the callback and on the future.
            assertEquals(501, await("onDownloadRes")[5]);
            assertEquals(501, future.getCode());
        } finally {
            server.stop(0);
        }
    }
}
