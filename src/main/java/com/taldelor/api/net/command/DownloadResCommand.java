package com.taldelor.api.net.command;

import com.taldelor.api.TaldelorProgressListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 下载资源: fetches a voice message's frames from its download URL, reports them in 1 KB chunks to
 * the listener, keeps a copy in the file path names (if any), then reports the code (0 on success).
 */
public class DownloadResCommand extends BaseCommand implements Command {
    private static String COMMAND_NAME = "DownloadRes";
    private static String TYPE = "voice";
    private String appKey;
    private String username;
    private String url;
    private String path;
    private TaldelorProgressListener listener;

    public DownloadResCommand(String appKey, String username, String url, String path,
            TaldelorProgressListener listener) {
        super(COMMAND_NAME);
        this.appKey = appKey;
        this.username = username;
        this.url = url;
        this.path = path;
        this.listener = listener;
    }

    /** The download URL itself, not the API URL. */
    @Override
    public String getUrl(String apiUrl) {
        return url;
    }

    public void notifyResult(int resultCode) {
        synchronized (this) {
            // The future is set by the caller while it holds this lock, as in the other commands.
            getFuture().setCode(resultCode);
        }
        if (listener != null) {
            listener.onDownloadRes(appKey, username, TYPE, url, resultCode);
        }
    }

    @Override
    public final boolean parseResponse(InputStream is, long handler) {
        try {
            BufferedInputStream reader = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int count = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((count = reader.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            byte[] body = out.toByteArray();
            if (path != null) {
                try (FileOutputStream file = new FileOutputStream(path)) {
                    file.write(body);
                }
            }
            for (int offset = 0; offset < body.length && listener != null; offset += 1024) {
                int length = Math.min(1024, body.length - offset);
                listener.onProgressUpdate(appKey, username, TYPE, url, body.length, offset + length, body, offset, length);
            }
            notifyResult(0);
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(304);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /** An unknown resource (404) gives 501, as in the other commands; any other failure 304. */
    @Override
    public final void onFailure(int status) {
        notifyResult(status == STATUS_NOT_FOUND ? 501 : 304);
    }
}
