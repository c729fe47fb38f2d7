package com.taldelor.api.net.message;

/**
 * Content type of a message, as reports name it.
 */
public enum MessageContentType {
    EMT_TEXT, EMT_VOICEFILE_EX, EMT_PICEX, EMT_RICH_TEXT
}
