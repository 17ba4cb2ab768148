/*
 * Runs NetworkAsyncTask and NetworkManagerAsyncTask against a local HTTPS server. Each test checks
 * two things: what the server received, and which native callbacks NativeRecorder logged. A test
 * builds a task, passes a server URL to executeRequest, then blocks in NativeRecorder.await until
 * the named callback shows up and compares the last recorded call. setUp clears the recorder and
 * starts a fresh server, and tearDown closes it, so neither recorded calls nor server requests
 * carry over between tests.
 */
package com.ge.ultrasound.primarycare.melody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.LocalHttpsServer;
import host.NativeRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAsyncTaskTest {
    private LocalHttpsServer server;

    @Before
    public void setUp() throws Exception {
        NativeRecorder.clear();
        server = new LocalHttpsServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Picks the newest entry; an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    private static String lastCall(List<String> calls) {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void requestWithHeadersAndBodyReachesNative() throws Exception {
        // Flat name/value pairs: X-Probe must arrive as sent, the given keep-alive must be
        // replaced by close, and the last name, which has no value, must not be sent at all.
        String[] headers = {"X-Probe", "1", null, "skipped", "Connection", "keep-alive", "Trailing"};
        new NetworkAsyncTask(5000, 7, "POST", "hello".getBytes(), headers).executeRequest(server.url("/echo"));

        List<String> calls = NativeRecorder.await("networkReplyReceived");
        assertEquals("networkReplyReceived(reply 7 200 'POST hello')", lastCall(calls));
        // Progress comes twice: 0 of 10 before the status is known, then 10 of 10 with 200, where
        // 10 is the length of the echoed reply "POST hello".
        assertTrue(calls.contains("updateProgress(reply 7 0 'null', 0, 10)"));
        assertTrue(calls.contains("updateProgress(reply 7 200 'null', 10, 10)"));

        LocalHttpsServer.Request request = server.requests().get(0);
        assertEquals("1", request.headers.getFirst("X-Probe"));
        assertEquals("close", request.headers.getFirst("Connection"));
        assertNull(request.headers.getFirst("Trailing"));
    }

    @Test
    public void errorReplyCarriesTheErrorBody() throws Exception {
        // Both the body and the header array may be null; on a 404 the server's error body is
        // handed over as the reply text.
        new NetworkAsyncTask(5000, 8, "GET", null, null).executeRequest(server.url("/missing"));
        assertEquals("networkReplyReceived(reply 8 404 'no such page')", lastCall(NativeRecorder.await("networkReplyReceived")));
    }

    @Test
    public void redirectsAreFollowedOnTheSameServer() throws Exception {
        // Each redirect code doubles as the request id, so a failing reply line shows which code
        // broke; every /moved path must end in an empty GET echo.
        for (int code : new int[] {301, 302, 303, 307, 308}) {
            NativeRecorder.clear();
            new NetworkAsyncTask(5000, code, "GET", null, null).executeRequest(server.url("/moved/" + code));
            assertEquals("networkReplyReceived(reply " + code + " 200 'GET ')",
                    lastCall(NativeRecorder.await("networkReplyReceived")));
        }
    }

    @Test
    public void malformedUrlGivesBadRequestWithoutNetwork() throws Exception {
        // An unparseable URL is answered locally with 400 and empty text, and the server sees no
        // request.
        new NetworkAsyncTask(5000, 3, "GET", null, null).executeRequest("not a url");
        assertEquals("networkReplyReceived(reply 3 400 '')", lastCall(NativeRecorder.await("networkReplyReceived")));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void fileIsUploadedAsMultipart() throws Exception {
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) {
            // Bytes run 0..255 and repeat, so any reordered or dropped chunk changes the array.
            content[i] = (byte) i;
        }
        File file = File.createTempFile("scan", ".dcm");
        Files.write(file.toPath(), content);
        String boundary = "--MelodyBoundary";
        String header = "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scan.dcm\"\r\n";

        // This constructor streams a file instead of a byte body, taking the part header and a
        // boundary that already includes its leading dashes.
        new NetworkAsyncTask(5000, 9, "POST", new String[] {"Content-Type", "multipart/form-data"},
                file.getPath(), header, boundary).executeRequest(server.url("/upload"));
        assertEquals("networkReplyReceived(reply 9 201 'stored')", lastCall(NativeRecorder.await("networkReplyReceived")));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Expected multipart layout: boundary, part header, blank line, the raw file bytes, CRLF,
        // then the boundary with "--" and CRLF to close.
        expected.write((boundary + header + "\r\n").getBytes(StandardCharsets.UTF_8));
        expected.write(content);
        expected.write(("\r\n" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), server.requests().get(0).body);
    }

    @Test
    public void cancelledUploadGetsNoClosingBoundary() throws Exception {
        File file = File.createTempFile("cine", ".mp4");
        file.deleteOnExit();
        // Far more than the loopback connection holds while the server reads nothing.
        Files.write(file.toPath(), new byte[64 << 20]);
        // The gate keeps the server from reading the body, so the upload blocks on a full socket;
        // arrived signals that the request has started.
        server.gate = new CountDownLatch(1);
        NetworkAsyncTask task = new NetworkAsyncTask(5000, 13, "POST", null, file.getPath(), "", "--b");
        task.executeRequest(server.url("/upload"));
        server.arrived.await();
        // Cancels mid-upload, then opens the gate so the server can record whatever was sent.
        task.cancelAsyncTask();
        server.gate.countDown();
        // Polls for up to about 10 seconds for the server to log the request.
        for (int i = 0; i < 1000 && server.requests().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // ISO-8859-1 maps each byte to one char, so endsWith can test binary data for the closing
        // boundary.
        assertFalse(new String(server.requests().get(0).body, StandardCharsets.ISO_8859_1).endsWith("--b--\r\n"));
    }

    @Test
    public void missingUploadFileLeavesCodeZero() throws Exception {
        // A missing upload file produces a reply with code 0 and null text, and nothing is sent.
        new NetworkAsyncTask(5000, 10, "POST", null, "/no/such/file", "", "--b").executeRequest(server.url("/upload"));
        assertEquals("networkReplyReceived(reply 10 0 'null')", lastCall(NativeRecorder.await("networkReplyReceived")));
        assertFalse(server.requests().iterator().hasNext());
    }

    @Test
    public void managerTaskSendsRequestAndFollowsRedirects() throws Exception {
        // The manager variant takes no timeout and reports through replyReceived rather than
        // networkReplyReceived.
        new NetworkManagerAsyncTask(11, "PUT", "data".getBytes(), new String[] {"X-Probe", "2"})
                .executeRequest(server.url("/echo"));
        assertEquals("replyReceived(reply 11 200 'PUT data')", lastCall(NativeRecorder.await("replyReceived")));
        assertEquals("2", server.requests().get(0).headers.getFirst("X-Probe"));

        // The manager task follows only these redirect codes.
        for (int code : new int[] {302, 307, 308}) {
            NativeRecorder.clear();
            new NetworkManagerAsyncTask(code, "GET", null, null).executeRequest(server.url("/moved/" + code));
            assertEquals("replyReceived(reply " + code + " 200 'GET ')", lastCall(NativeRecorder.await("replyReceived")));
        }
        // Not followed: the redirect itself is the reply.
        NativeRecorder.clear();
        new NetworkManagerAsyncTask(12, "GET", null, null).executeRequest(server.url("/moved/301"));
        assertEquals("replyReceived(reply 12 301 '')", lastCall(NativeRecorder.await("replyReceived")));
    }
}
