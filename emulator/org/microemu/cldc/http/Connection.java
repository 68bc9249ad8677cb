/*
 * Part of the phone stand-in, not of the game: MicroEmulator 2.0.4's own http Connection disconnects in close() at once,
 * which also ends a reply stream the MIDlet is still reading. MIDP says open streams keep a closed connection open
 * until they are closed, and ServerWorker's high-score task relies on it (it closes the connection, then parses the
 * reply). This class takes the emulator's place by name (it comes first on the class path) and follows that rule; the
 * rest maps each HttpConnection call onto java.net.HttpURLConnection.
 */
package org.microemu.cldc.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.HttpConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Each instance wraps one URLConnection; the closed flag and the count of open streams together
 * decide when it is disconnected.
 */
public class Connection implements HttpConnection, ConnectionImplementation {
    /**
     * Static, so one switch serves every connection; only openConnection reads it, so clearing it
     * leaves connections already opened working.
     */
    protected static boolean allowNetworkConnection = true;
    protected URLConnection cn;
    /**
     * Set once a stream is opened or the status line is read; after that setRequestMethod and
     * setRequestProperty throw, since the request has gone out.
     */
    protected boolean connected;
    private boolean closed;
    private int openStreams;

    public static boolean isAllowNetworkConnection() { return allowNetworkConnection; }
    public static void setAllowNetworkConnection(boolean allow) { allowNetworkConnection = allow; }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!allowNetworkConnection) throw new IOException("No network");
        cn = new URL(name).openConnection();
        // Lets openOutputStream get an output stream later, which URLConnection.getOutputStream
        // refuses when doOutput is false.
        cn.setDoOutput(true);
        // A 3xx reply reaches the caller with its own status and headers instead of being
        // followed.
        if (cn instanceof HttpURLConnection) ((HttpURLConnection) cn).setInstanceFollowRedirects(false);
        return this;
    }

    /** Disconnects now, or when the last stream opened from this connection is closed. */
    public synchronized void close() {
        // Example: with one input stream open, close() only sets this flag; when that stream
        // closes the count drops to 0 and streamClosed calls close() again, which disconnects. A
        // second close() does no harm.
        closed = true;
        if (openStreams == 0 && cn instanceof HttpURLConnection) ((HttpURLConnection) cn).disconnect();
    }

    private synchronized void streamClosed() {
        if (--openStreams == 0 && closed) close();
    }

    private URLConnection open() throws IOException {
        // Once close() has run, no new stream or header read is allowed, even while an earlier
        // stream is still being read.
        if (cn == null || closed) throw new IOException("connection closed");
        return cn;
    }

    private HttpURLConnection http() throws IOException {
        return (HttpURLConnection) open();
    }

    public synchronized InputStream openInputStream() throws IOException {
        // The count rises only after getInputStream succeeds, so a failed request leaves nothing
        // that holds off the disconnect.
        InputStream in = open().getInputStream();
        connected = true;
        openStreams++;
        return new FilterInputStream(in) {
            // Makes a second close() of the same stream a no-op, so the count drops once per
            // stream.
            private boolean done;
            public void close() throws IOException { super.close(); if (!done) { done = true; streamClosed(); } }
        };
    }

    public synchronized OutputStream openOutputStream() throws IOException {
        OutputStream out = open().getOutputStream();
        connected = true;
        openStreams++;
        return new FilterOutputStream(out) {
            private boolean done;
            // Passes whole arrays straight to the wrapped stream; FilterOutputStream's own version
            // writes them one byte at a time.
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
            public void close() throws IOException { super.close(); if (!done) { done = true; streamClosed(); } }
        };
    }

    /**
     * The Data streams wrap the counted streams, so closing them closes the wrapper and lowers the
     * count.
     */
    public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }
    public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }

    public String getURL() { return cn == null ? null : cn.getURL().toString(); }
    public String getProtocol() { return "http"; }
    public String getHost() { return cn == null ? null : cn.getURL().getHost(); }
    public String getFile() { return cn == null ? null : cn.getURL().getPath(); }
    public String getRef() { return cn == null ? null : cn.getURL().getRef(); }
    public String getQuery() { return cn == null ? null : cn.getURL().getQuery(); }
    public int getPort() { return cn == null ? -1 : cn.getURL().getPort() == -1 ? 80 : cn.getURL().getPort(); }
    public String getRequestMethod() { return cn instanceof HttpURLConnection ? ((HttpURLConnection) cn).getRequestMethod() : null; }
    public String getRequestProperty(String key) { return cn == null ? null : cn.getRequestProperty(key); }

    public void setRequestMethod(String method) throws IOException {
        // This check comes first, so once a stream is opened the error is always "already
        // connected", whether or not close() has run.
        if (connected) throw new IOException("already connected");
        http().setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        if (connected) throw new IOException("already connected");
        open().setRequestProperty(key, value);
    }

    /**
     * Reading the status sends the request, so it counts as connected just as opening a stream
     * does.
     */
    public int getResponseCode() throws IOException { connected = true; return http().getResponseCode(); }
    public String getResponseMessage() throws IOException { connected = true; return http().getResponseMessage(); }
    public long getExpiration() throws IOException { return open().getExpiration(); }
    public long getDate() throws IOException { return open().getDate(); }
    public long getLastModified() throws IOException { return open().getLastModified(); }
    /**
     * Header getters go through open(), so they throw after close() even while a reply stream is
     * still open; getType, getEncoding and getLength read cn directly and keep answering.
     */
    public String getHeaderField(String name) throws IOException { return open().getHeaderField(name); }
    public int getHeaderFieldInt(String name, int def) throws IOException { return open().getHeaderFieldInt(name, def); }
    public long getHeaderFieldDate(String name, long def) throws IOException { return open().getHeaderFieldDate(name, def); }
    public String getHeaderField(int n) throws IOException { return open().getHeaderField(n); }
    public String getHeaderFieldKey(int n) throws IOException { return open().getHeaderFieldKey(n); }
    public String getType() { return cn == null ? null : cn.getContentType(); }
    public String getEncoding() { return cn == null ? null : cn.getContentEncoding(); }
    public long getLength() { return cn == null ? -1 : cn.getContentLength(); }
}
