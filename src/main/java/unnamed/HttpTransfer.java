/*
 * Carries one request at a time over a MIDP HttpConnection, taking the URL, body, command and
 * account from ConnectionThread's static fields. Calls run in the order open, setHeaders,
 * writeBody, then readInto, because the connection accepts method and header changes only before
 * any data is sent. close releases the input stream, the output stream and the connection in that
 * order and nulls each one; both open and reset go through it. Checked exceptions from these I/O
 * calls leave through rethrow unchanged instead of being wrapped.
 */
package unnamed;

import zalbenix.main.ClientSetup;
import zalbenix.main.GameScreen;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP transport for ConnectionThread; each open closes the previous connection and opens a new
 * one to the current request URL.
 */
public final class HttpTransfer extends StreamConnection
{
    private HttpConnection connection = null;

    final int getResponseCode() throws IOException
    {
        // Returns 0 when no connection is open; on an open HttpConnection, getResponseCode sends
        // the request first if it has not gone out yet.
        return this.connection != null ? this.connection.getResponseCode() : 0;
    }

    final void open() throws IOException
    {
        this.close();
        this.connection = (HttpConnection)Connector.open(ConnectionThread.requestUrl);
    }

    /**
     * Sets method and headers; must run before writeBody writes the body, since headers cannot be
     * changed once the output stream is opened.
     */
    final void setHeaders()
    {
        try {
            if(this.connection == null) {
                return;
            }

            // A body selects POST with a Content-Length taken from requestBody.length(); with no
            // body the method is GET and no length is sent.
            if(ConnectionThread.requestBody != null) {
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("ContentType", "application/octstream");
                this.connection.setRequestProperty("Content-Length", Integer.toString(ConnectionThread.requestBody.length()));
            } else {
                this.connection.setRequestMethod("GET");
            }

            this.connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            this.connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            this.connection.setRequestProperty("Accept", "*/*");
            this.connection.setRequestProperty("Accept-Language", "zh, en");
            this.connection.setRequestProperty("Accept-Charset", "UTF-8, *");
            this.connection.setRequestProperty("Connection", "Keep-Alive");

            // In proxy mode the real server domain travels in X-Online-Host.
            if(ConnectionThread.isProxyMode()) {
                this.connection.setRequestProperty("X-Online-Host", ConnectionThread.serverDomain);
            }

            this.connection.setRequestProperty("_cmd", ConnectionThread.requestCommand);
            this.connection.setRequestProperty("ver", ClientSetup.version);
            this.connection.setRequestProperty("ct", ClientSetup.channel);
            this.connection.setRequestProperty("width", String.valueOf(ClientSetup.viewWidth));
            this.connection.setRequestProperty("height", String.valueOf(ClientSetup.viewHeight));
            String account = ConnectionThread.account;

            // loginWay 2 and 3 add a prefix, so account abc is sent as dj_name:abc or dj_id:abc
            // before encoding; any other loginWay sends the account bare.
            if(ClientSetup.loginWay == 2) {
                account = new StringBuffer().append("dj_name:").append(account).toString();
            } else if(ClientSetup.loginWay == 3) {
                account = new StringBuffer().append("dj_id:").append(account).toString();
            }

            this.connection.setRequestProperty("username", urlEncode(account));
            this.connection.setRequestProperty("userpswd", new String(ConnectionThread.password.getBytes("UTF-8")));

            if(ConnectionThread.charName != "") {
                this.connection.setRequestProperty("charname", String.valueOf(ConnectionThread.charName));
            }

            this.connection.setRequestProperty("fnw", String.valueOf(ClientSetup.cjkCharWidth));
            this.connection.setRequestProperty("fnh", String.valueOf(ClientSetup.fontHeight));
            this.connection.setRequestProperty("memuse", String.valueOf(ClientSetup.memoryLimit));
            // sessionId carries ConnectionThread.getStartTime() as decimal text.
            this.connection.setRequestProperty("sessionId", String.valueOf(ConnectionThread.getStartTime()));
            this.connection.setRequestProperty("IMEI", ClientSetup.imei);
            this.connection.setRequestProperty("dltime", String.valueOf(ClientSetup.startTime));

            if(ClientSetup.shareId != null) {
                this.connection.setRequestProperty("sp", ClientSetup.shareId);
            }

            // Map headers are added only while a GameScreen is current and it has a map page;
            // otherwise roomid, userx and usery are left out.
            if(GameContext.getCurrentScreen() instanceof GameScreen) {
                TileMap map;

                if ((map = GameScreen.getMapPage()) != null) {
                    this.connection.setRequestProperty("roomid", String.valueOf(map.getMapId()));
                    this.connection.setRequestProperty("userx", String.valueOf(map.getHero().originX));
                    this.connection.setRequestProperty("usery", String.valueOf(map.getHero().originY));
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    final void writeBody()
    {
        try {
            if (this.connection == null) {
                return;
            }

            // With no body nothing is written. The stream is closed and nulled right after the
            // write, so close later finds no output stream left to close.
            if (ConnectionThread.requestBody != null) {
                this.output = this.connection.openDataOutputStream();
                this.output.write(ConnectionThread.encodeString(ConnectionThread.requestBody));
                this.output.close();
                this.output = null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    final void close()
    {
        try {
            // Streams are closed before the connection that owns them, and each field is nulled,
            // so calling close again after it succeeds does nothing.
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }

            if (this.output != null) {
                this.output.close();
                this.output = null;
            }

            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Resetting is just closing; the next open starts a fresh connection.
     */
    final void reset()
    {
        this.close();
    }

    final int readInto(int length, byte[] buffer)
    {
        try {
            // Returns 0 when there is no connection, when length is zero or negative, or when the
            // buffer is shorter than length. The input stream opens on the first read and is
            // reused after that.
            if (this.connection == null || length <= 0 || buffer.length < length) {
                return 0;
            }

            if (this.input == null) {
                this.input = this.connection.openInputStream();
            }

            int total;

            int read;

            // Loops until length bytes fill the buffer from index 0 or the stream ends, so the
            // result falls short only at end of stream; asking for 100 bytes when 60 remain
            // returns 60.
            for (total = 0; total < length && (read = this.input.read(buffer, total, length - total)) != -1; total += read) {
                ;
            }

            return total;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // passes checked exceptions on unchanged without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
