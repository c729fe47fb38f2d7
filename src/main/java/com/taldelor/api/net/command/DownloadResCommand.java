package com.taldelor.api.net.command;

import com.taldelor.api.TaldelorProgressListener;

/**
 * SKELETON: filled by the voice issue (download of a voice message's frames).
 */
public class DownloadResCommand extends BaseCommand implements Command {
    public DownloadResCommand(String appKey, String username, String url, String path,
            TaldelorProgressListener listener) {
        super("DownloadRes");
    }
}
