/*
 * Keeps a single shared queue of voice-message upload tasks with a worker thread, plus two
 * blocking HTTP helpers that post to the upload service and parse a JSON reply. enqueue starts the
 * worker if needed and puts a VoiceUploader.UploadTask for a non-null message. The worker calls
 * take in a loop while the running flag is set. stopThread clears the flag and interrupts the
 * worker, which then empties the queue and drops its thread reference. startThread and stopThread
 * change the flag and thread reference under the queue's own monitor.
 */
package com.taldelor.api.net.connection;

import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceUploadQueue extends LinkedBlockingQueue<VoiceUploader.UploadTask>
        implements Runnable {
    private static final long serialVersionUID = 5692814883416501250L;
    private static VoiceUploadQueue instance;
    private static final String TAG = "voiceUpload";
    /**
     * Set by startThread and cleared by stopThread; the worker loop exits once it reads false.
     */
    private boolean running;
    private UploadCallback callback;
    private Thread thread;
    /**
     * 检查FileID代表的文件总长度
     */
    private static long queryFileLength(String FileID) throws Exception {
        // A null ID returns 0 without any request, while a non-200 status returns -1, so the two
        // results tell a missing ID apart from a failed query.
        if (FileID == null) {
            return 0;
        }
        HttpClient Client = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        Log.d("", "GetFileInfo=" + "");
        String url = "" + "GetFileInfo";
        HttpPost httpPost = new HttpPost(url); 
       
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // FileID is sent as a UTF-8 form field.
        nvps.add(new BasicNameValuePair("FileID", String.valueOf(FileID)));
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        HttpResponse r = Client.execute(httpPost, httpContext);
        InputStream in = r.getEntity().getContent();
        int status = r.getStatusLine().getStatusCode();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer sEntity = new StringBuffer();
        String sTemp;
        while ((sTemp = reader.readLine()) != null) {
            sEntity = sEntity.append(sTemp);
        }
        Log.d(TAG, "return " + sEntity);
        reader.close();
        Log.d(TAG, "resp code = " + status);
        // Example: a 200 reply of {"Length":2048} returns 2048; a missing or non-numeric Length
        // throws JSONException to the caller.
        if (status == 200) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(sEntity.toString());
                long Length = jsonObject.getLong("Length");
                return Length;
            } catch (JSONException e) {
                throw e;
            }
        }
        return -1;
    }

    private static VoiceUploadQueue getInstance() {
        // Creates the single instance lazily under the class lock, so concurrent first calls share
        // one queue.
        synchronized (VoiceUploadQueue.class) {
            if (instance == null) {
                instance = new VoiceUploadQueue();
            }
            return instance;
        }
    }

    private VoiceUploadQueue() {
        running = false;
    }

    private void enqueue(final TaldelorVoiceMessage obj, final UploadCallback cb) {
        // The worker is started even when obj is null; only non-null messages are queued.
        startThread();
        if (obj != null) {
            try {
                // With the default capacity, put practically never waits for space; an interrupt
                // is printed and that task is dropped.
                put(new VoiceUploader.UploadTask(this, obj, cb));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    /**
     * 启动发送工作线程
     * 
     * @return false表示线程早就在运行了，直接返回 true 表示是生成了一个新线程并运行了
     */
    private boolean startThread() {
        synchronized (VoiceUploadQueue.this) {
            // A call while the flag is set starts nothing and returns false.
            if (running) {
                Log.d(TAG, "aready start");
                return false;
            }
            running = true;

            thread = new Thread(this);
            thread.start();
            return true;
        }
    }

    /**
     * 停止发送工作线程
     */
    private void stopThread() {
        synchronized (VoiceUploadQueue.this) {
            // The flag is cleared before the interrupt, so the woken worker sees false and leaves
            // its loop.
            running = false;
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }

    /**
     * 索取上传FileID
     */
    private static String[] requestUploadSlot() throws Exception {
        HttpClient Client = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        Log.d("", "upload=" + "");
        String url = "" + "UploadFile";
        HttpPost httpPost = new HttpPost(url);
        // Posted with no body; a 200 reply must carry a FileID string.
        HttpResponse r = Client.execute(httpPost, httpContext);
        InputStream in = r.getEntity().getContent();
        int status = r.getStatusLine().getStatusCode();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer sEntity = new StringBuffer();
        String sTemp;
        while ((sTemp = reader.readLine()) != null) {
            sEntity = sEntity.append(sTemp);
        }
        Log.d(TAG, "return " + sEntity);
        reader.close();
        Log.d(TAG, "resp code = " + status);
        if (status == 200) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(sEntity.toString());
                String fileID = jsonObject.getString("FileID");
                // Example: a 200 reply of {"FileID":"abc"} returns a one-element array holding
                // abc; any other status returns null.
                return new String[] { fileID };
            } catch (JSONException e) {
                throw e;
            }
        }
        return null;
    }

    private UploadCallback getCallback() {
        return callback;
    }

    @Override
    public final void run() {
        // Each take blocks until a task arrives or the thread is interrupted; the interrupt is
        // swallowed and the loop checks running again.
        while (running) {
            try {
                take();

            } catch (InterruptedException ie) {
                // stopThread被调用，会发出interrput
            }

        }
        // 运行到这里，说明stopThread被执行了
        clear();
        // Drops the reference under the same monitor that startThread and stopThread use.
        synchronized (VoiceUploadQueue.this) {
            thread = null;
        }
    }

    public interface UploadCallback {
        void onFinished();
    }
}
