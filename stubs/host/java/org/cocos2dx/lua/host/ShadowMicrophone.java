/*
 * STAND-IN for the device microphone: a Robolectric shadow of AudioRecord (in place of
 * ShadowAudioRecord, which is final and whose reads return at once) that delivers 16-bit mono
 * samples at real-time pace. They come from the file -Dtaldelor.mic.file names (WAV or raw 16-bit
 * little-endian PCM at the record's rate, silence after its end), else from a sine of
 * -Dtaldelor.mic.tone Hz (1000 unless set).
 */
package org.cocos2dx.lua.host;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
    @RealObject
    private AudioRecord record;
    private short[] file;
    private long position;
    private long due;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 50 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        due = System.nanoTime();
        String name = System.getProperty("taldelor.mic.file");
        if (name != null && file == null) {
            try {
                ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(Paths.get(name))).order(ByteOrder.LITTLE_ENDIAN);
                if (data.remaining() > 12 && data.getInt(0) == 0x46464952) { // "RIFF": skip to the "data" chunk
                    int at = 12;
                    while (data.getInt(at) != 0x61746164) {
                        at += 8 + ((data.getInt(at + 4) + 1) & ~1);
                    }
                    data.position(at + 8).limit(Math.min(data.limit(), at + 8 + data.getInt(at + 4)));
                }
                file = new short[data.remaining() / 2];
                data.asShortBuffer().get(file);
            } catch (Exception e) {
                throw new IllegalStateException("taldelor.mic.file " + name + " unreadable", e);
            }
        }
        return 0;
    }

    /** Returns once the asked samples would have been captured since the start. */
    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        int rate = record.getSampleRate();
        due += size * 1000000000L / rate;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                return 0;
            }
        }
        double tone = Double.parseDouble(System.getProperty("taldelor.mic.tone", "1000"));
        for (int i = 0; i < size; i++, position++) {
            data[offset + i] = file != null ? (position < file.length ? file[(int) position] : 0)
                    : (short) (8000 * Math.sin(2 * Math.PI * tone * position / rate));
        }
        return size;
    }
}
