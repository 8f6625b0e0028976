// Stand-in for the outside download library, written from its callers.
package com.jdb.networklibs.download;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TaskCenter {
    private static final String TAG = "TaskCenter";
    private static TaskCenter instance;
    private final OkHttpClient client = new OkHttpClient();
    private volatile DownloadListener mediator;

    private TaskCenter() {
    }

    public static synchronized TaskCenter getInstance() {
        if (instance == null) instance = new TaskCenter();
        return instance;
    }

    public void setNotificationMediator(DownloadListener listener) {
        this.mediator = listener;
    }

    public void addDownloadTask(final TransferInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(info);
                    info.setStatus(TransferStatus.Success);
                } catch (Exception e) {
                    Log.w(TAG, "download failed: " + info.getTransferPath(), e);
                    info.setStatus(TransferStatus.Failed);
                }
                DownloadListener listener = mediator;
                if (listener != null) listener.sendMessage(info);
            }
        }, "TaskCenter-download").start();
    }

    private void fetch(TransferInfo info) throws IOException {
        String path = info.getTransferPath();
        File target = new File(info.getLocalPath(), info.getFileName());
        byte[] data;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            Request request = new Request.Builder().url(path).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("HTTP " + response.code());
                }
                data = response.body().bytes();
            }
        } else {
            data = Base64.decode(path, Base64.DEFAULT);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(data);
        }
    }
}
