/*
 * STAND-IN for the device speaker: ShadowAudioTrack (which in Robolectric 4.18.1 drops
 * write(short[]) and makes flush reset a playing track's head) taught what a device does: it plays
 * 16-bit samples, blocking writes keep real-time pace once the track's buffer is full, the playback
 * rate is the track's rate, and flush does nothing while playing. What is played is appended as
 * raw 16-bit little-endian PCM to the file -Dtaldelor.speaker.file names, if set.
 */
package org.cocos2dx.lua.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long due;

    @Implementation
    protected int native_write_short(short[] audioData, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offset, size);
        int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
        if (written <= 0) {
            return written;
        }
        String name = System.getProperty("taldelor.speaker.file");
        if (name != null) {
            try (FileOutputStream out = new FileOutputStream(name, true)) {
                out.write(bytes);
            } catch (IOException e) {
                throw new IllegalStateException("taldelor.speaker.file " + name + " unwritable", e);
            }
        }
        long now = System.nanoTime();
        due = Math.max(due, now) + size * 1000000000L / track.getSampleRate();
        long wait = due - now - track.getBufferSizeInFrames() * 1000000000L / track.getSampleRate();
        if (blocking && wait > 0) {
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return written / 2;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return track.getSampleRate();
    }

    @Override
    @Implementation
    protected void flush() {
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            super.flush();
        }
    }
}
