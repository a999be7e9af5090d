package com.zenlelor.util.net;

import android.util.Base64;

import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.log.UtilLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One HTTP exchange at a time with a NuSDK server, run on a thread of its own.
 * <p>
 * With encryption on, the request says so (header x-unite-encrypted) and the server answers with
 * the body encrypted by AES under the 16-character key, in Base64; getResponseBody gives it back
 * decrypted.
 */
public class WebConnection {

    /**
     * Told the outcome of a request once it is over, on the connection's thread.
     */
    public interface WebConnectionCallBack {
        void connectionComplete(int nWebError);
    }

    /** getError() after a request that succeeded. */
    public static final int NO_ERROR = -1;
    /** getError() when no answer came: no server, lost connection, unreadable answer. */
    public static final int CONNECTION_ERROR = 0;

    static final String ENCRYPTED_HEADER = "x-unite-encrypted";

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private boolean encryption = false;
    private String encryptionKey = "";

    private Thread thread = null;
    private volatile HttpURLConnection connection = null;
    private volatile int error = NO_ERROR;
    private volatile String responseBody = null;
    private volatile Map<String, List<String>> responseHeaders = null;

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Identifies the app, the game and the session to the server.
     */
    public void addUniteInitHeader() {
        NuCore.ConfigInfo config = NuCore.getConfigInfo();
        if (config != null)
            addHeader("x-unite-appid", config.APP_ID);
        addHeader("x-unite-gameid", "" + NuCore.getGameId());
        addHeader("x-unite-session", NuCore.getSessionId());
    }

    /**
     * Properties of the protocol the caller speaks, sent with every request.
     */
    public void setProtocolProperties(String properties) {
        addHeader("x-unite-protocol", properties);
    }

    public void enableEncryption(boolean enable) {
        encryption = enable;
    }

    public void setEncryptionKey(String key) {
        encryptionKey = key;
    }

    public boolean sendRequest(String url) {
        return sendRequest(url, null);
    }

    /**
     * Starts the request; waitForServerResponse waits for its end.
     */
    public boolean sendRequest(final String url, final WebConnectionCallBack callBack) {
        start(url, null, callBack);
        return true;
    }

    /**
     * Starts writing the resource at url into out, which is closed at the end.
     */
    public boolean downloadFile(final String url, final OutputStream out) {
        start(url, out, null);
        return true;
    }

    public void waitForServerResponse() {
        Thread running = thread;
        if (running != null) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @return NO_ERROR (-1) after success, the HTTP status of a refused request, or
     *         CONNECTION_ERROR
     */
    public int getError() {
        return error;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Ends the request under way, if any.
     */
    public void stopConnection() {
        HttpURLConnection current = connection;
        if (current != null)
            current.disconnect();
    }

    private synchronized void start(final String url, final OutputStream out, final WebConnectionCallBack callBack) {
        error = CONNECTION_ERROR;
        responseBody = null;
        responseHeaders = null;
        final Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headers);
        final boolean encrypted = encryption;
        final String key = encryptionKey;

        thread = new Thread("NuSdk.WebConnection") {
            @Override
            public void run() {
                exchange(url, out, requestHeaders, encrypted, key);
                if (callBack != null)
                    callBack.connectionComplete(error);
            }
        };
        thread.start();
    }

    private void exchange(String url, OutputStream out, Map<String, String> requestHeaders, boolean encrypted, String key) {
        HttpURLConnection current = null;
        try {
            // Quotes what the URL class lets through but a server refuses, such as "[" in a query.
            URL raw = new URL(url);
            URI uri = new URI(raw.getProtocol(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), null);
            current = (HttpURLConnection) uri.toURL().openConnection();
            connection = current;
            for (Map.Entry<String, String> header : requestHeaders.entrySet())
                current.setRequestProperty(header.getKey(), header.getValue());
            if (encrypted && out == null)
                current.setRequestProperty(ENCRYPTED_HEADER, "1");

            int status = current.getResponseCode();
            // Header names are read without regard to case, as HTTP has them.
            Map<String, List<String>> received = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : current.getHeaderFields().entrySet())
                if (header.getKey() != null)
                    received.put(header.getKey(), header.getValue());
            responseHeaders = received;
            if (status / 100 != 2) {
                error = status;
                return;
            }

            InputStream in = current.getInputStream();
            try {
                if (out != null) {
                    copy(in, out);
                    out.close();
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copy(in, bytes);
                    byte[] body = bytes.toByteArray();
                    if (encrypted)
                        body = decrypt(body, key);
                    responseBody = new String(body, "UTF-8");
                }
            } finally {
                in.close();
            }
            error = NO_ERROR;
        } catch (Exception e) {
            error = CONNECTION_ERROR;
            UtilLog.w("WebConnection", url + ": " + e);
        } finally {
            if (current != null)
                current.disconnect();
            connection = null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1;)
            out.write(buffer, 0, read);
    }

    private static byte[] decrypt(byte[] base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
    }
}
