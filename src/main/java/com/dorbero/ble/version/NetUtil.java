/*
 * Handles two HTTP jobs: a version query whose JSON reply becomes a VersionBean, and a firmware
 * download whose bytes are handed over whole. Both go through get, which buffers the body in
 * memory. get reports percent progress only when a listener is given and the server sends a
 * length. setConfig must be called before questVersion, which builds its query from the configured
 * url.
 */
package com.dorbero.ble.version;

import com.dorbero.ble.listener.VersionListener;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本查询与固件下载
 */
public class NetUtil {
    private static NetUtil instance;
    private VersionConfig versionConfig;

    public static NetUtil getInstance() {
        if (instance == null) {
            synchronized (NetUtil.class) {
                if (instance == null) {
                    instance = new NetUtil();
                }
            }
        }
        return instance;
    }

    private NetUtil() {
    }

    public void setConfig(VersionConfig versionConfig) {
        this.versionConfig = versionConfig;
    }

    /**
     * Runs on the calling thread: GET <url>/?SN=<serial>&test=0, the JSON read into a VersionBean.
     */
    public void questVersion(String serial, VersionListener versionListener) {
        // Stays null on any failure, whether network, HTTP status or JSON, so each of these ends
        // in fail. A missing config throws inside the try and also ends there.
        VersionBean versionBean = null;
        try {
            byte[] json = get(versionConfig.getUrl() + "/?SN=" + serial + "&test=0", null);
            versionBean = new Gson().fromJson(new String(json, "UTF-8"), VersionBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (versionBean == null) {
            versionListener.fail();
        } else {
            versionListener.success(versionBean);
        }
    }

    /**
     * 下载固件，回调在新线程中
     */
    public void download(final String url, final OnDownloadListener onDownloadListener) {
        // Starts a new thread for each call, so the listener's three methods run off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = get(url, onDownloadListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    onDownloadListener.onDownloadFailed();
                    return;
                }
                onDownloadListener.onDownloadSuccess(data);
            }
        }).start();
    }

    private byte[] get(String url, OnDownloadListener onDownloadListener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows ten seconds to connect and ten seconds between reads; a timeout throws and
        // becomes a failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " " + url);
            }
            // This is -1 when the server sends no length, and then no progress is reported.
            int total = connection.getContentLength();
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
                if (onDownloadListener != null && total > 0) {
                    // Reported after each chunk, so the same percent can repeat; for example,
                    // 51200 of 204800 bytes gives 25.
                    onDownloadListener.onDownloading(baos.size() * 100 / total);
                }
            }
            is.close();
            return baos.toByteArray();
        } finally {
            // Runs on success and on every throw, including the non-200 case.
            connection.disconnect();
        }
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(byte[] data);

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
