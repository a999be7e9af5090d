package com.syravan.mbedemo;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebDownloaderTest {
    @Test
    public void getsAndPostsPagesAndTimesOutOnASilentServer() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        try {
            byte[] page = "<html>hello</html>".getBytes(StandardCharsets.UTF_8);
            server.putFile("page.html", page);
            // A successful GET returns true, sets WDL_DONE and keeps the exact bytes, with
            // substate OK.
            assertTrue(WebDownloaderIntemediary.wdlGetPage(server.fileUrl("page.html")));
            assertEquals(WebDownloader.WDL_DONE, WebDownloaderIntemediary.wdlGetStatus());
            assertArrayEquals(page, WebDownloaderIntemediary.wdlGetReadData());
            assertEquals(WebDownloader.WDL_SUBSTATE_OK, OGCManager.wdlInt.getErrorState());

            String ogc = "http://127.0.0.1:" + StandInServer.PORT + "/ogc/";
            assertTrue(WebDownloaderIntemediary.wdlPostPage(ogc + "register", "username=cy&password=pw".getBytes()));
            assertEquals(WebDownloader.WDL_DONE, WebDownloaderIntemediary.wdlGetStatus());
            JSONObject answer = new JSONObject(new String(WebDownloaderIntemediary.wdlGetReadData(), StandardCharsets.UTF_8));
            assertEquals(0, answer.getInt("error_id"));
            assertEquals("1", answer.getString("user_id"));

            // an error status ends the request as an error
            assertFalse(WebDownloaderIntemediary.wdlGetPage(server.fileUrl("missing.html")));
            assertEquals(WebDownloader.WDL_ERROR, WebDownloaderIntemediary.wdlGetStatus());

            // a server that closes the stream before the length it announced: an error, no data
            ServerSocket early = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            // The thread reads the request once, then sends a 200 header announcing 100 bytes but
            // writes only ten. Leaving the try-with-resources closes the socket, ending the stream
            // early.
            new Thread(() -> {
                try (Socket client = early.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nonly ten b".getBytes());
                } catch (Exception e) {
                }
            }).start();
            assertFalse(WebDownloaderIntemediary.wdlGetPage("http://127.0.0.1:" + early.getLocalPort() + "/page"));
            early.close();
            assertEquals(WebDownloader.WDL_ERROR, WebDownloaderIntemediary.wdlGetStatus());
            // A partial body yields no data at all, not the ten bytes that arrived.
            assertNull(WebDownloaderIntemediary.wdlGetReadData());

            long start = System.currentTimeMillis();
            assertFalse(WebDownloaderIntemediary.wdlGetPage("http://127.0.0.1:" + silent.getLocalPort() + "/page"));
            // The call blocks at least WDL_CONNECTION_TIMEOUT ms before giving up. The substate
            // tells the time-out apart from other errors.
            assertTrue(System.currentTimeMillis() - start >= WebDownloader.WDL_CONNECTION_TIMEOUT);
            assertEquals(WebDownloader.WDL_ERROR, WebDownloaderIntemediary.wdlGetStatus());
            assertEquals(WebDownloader.WDL_SUBSTATE_TIMEOUT, OGCManager.wdlInt.getErrorState());
            assertNull(WebDownloaderIntemediary.wdlGetReadData());

            // the downloader serves the next request after a time-out
            assertTrue(WebDownloaderIntemediary.wdlGetPage(server.fileUrl("page.html")));
            assertArrayEquals(page, WebDownloaderIntemediary.wdlGetReadData());
        } finally {
            // Both servers are closed even when an assertion fails, freeing the fixed port for
            // other tests.
            silent.close();
            server.stop();
        }
    }
}
