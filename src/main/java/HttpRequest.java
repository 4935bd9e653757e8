/*
 * Posts one UTF-8 form body and reads the whole reply into memory. send must come before getData,
 * which is null until send has finished. close releases the stream and the connection whatever
 * send did.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One form POST to the puzzle server.
 */
public class HttpRequest {
    private String         url;
    private String         postString;
    private HttpConnection connection;
    private InputStream    in;
    private byte[]         data;

    public HttpRequest(String url, String postString) {
        this.url = url;
        this.postString = postString;
    }

    public void send() throws IOException {
        byte[] body = postString.getBytes("UTF-8");
        byte[] buffer = new byte[512];
        int n;

        connection = (HttpConnection) Connector.open(url);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The length counts UTF-8 bytes, so a body with non-ASCII values still matches what is
        // written.
        connection.setRequestProperty("Content-Length", Integer.toString(body.length));
        OutputStream out = connection.openOutputStream();
        out.write(body);
        out.close();

        in = connection.openInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // read returns -1 at the end of the reply, which ends the loop.
        while((n = in.read(buffer)) > 0) {
            bos.write(buffer, 0, n);
        }
        data = bos.toByteArray();
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Errors on closing are dropped and both fields are nulled, so a second close does nothing.
     */
    public void close() {
        try {
            if(in != null) {
                in.close();
            }
            if(connection != null) {
                connection.close();
            }
        }
        catch(IOException ex) {
        }
        in = null;
        connection = null;
    }
}
