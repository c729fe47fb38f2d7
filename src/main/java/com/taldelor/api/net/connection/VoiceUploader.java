/*
 * Holds UploadTask, one upload's queue, voice message and callback in final fields. The outer
 * class only gives it a namespace.
 */
package com.taldelor.api.net.connection;

import com.taldelor.api.bean.TaldelorVoiceMessage;

/**
 * Upload tasks of VoiceUploadQueue.
 */
public final class VoiceUploader {
    /**
     * Private, so the holder class is never instantiated.
     */
    private VoiceUploader() {
    }

    public static final class UploadTask {
        /**
         * Package-private, so code in the same package reads these fields directly.
         */
        final VoiceUploadQueue queue;
        final TaldelorVoiceMessage message;
        final VoiceUploadQueue.UploadCallback callback;

        public UploadTask(VoiceUploadQueue queue, TaldelorVoiceMessage message, VoiceUploadQueue.UploadCallback callback) {
            this.queue = queue;
            this.message = message;
            this.callback = callback;
        }
    }
}
