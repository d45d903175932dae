/*
 * Fetches a URL over an HTTP read connection and returns the body bytes. fetch opens the
 * connection on the address made by GameMidlet.toUrl and passes it to readResponse. readResponse
 * keeps the cookie's name=value part and reads the body, sizing its buffer by the reported length.
 * It then records the response code and message, closes the stream and connection, and removes any
 * HTTP header block found at the start of the data.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher {
   public String contentType;
   public String cookie;
   public String userAgent;
   public int responseCode;
   public String responseMessage;

   {
      this.contentType = "application/octet-stream";
      this.userAgent = "Profile/MIDP-1.0 Configuration/CLDC-1.0";

   }

   public final void setCookie( String value) {
      this.cookie = value;
   }

   public final byte[] fetch( final String url) throws IOException {
      return this.readResponse((HttpConnection)Connector.open
         (GameMidlet.toUrl( url), Connector.READ, true));
   }
   private final byte[] readResponse(HttpConnection con) throws IOException {
      String cookieHeader = con.getHeaderField("Set-cookie");
      if(cookieHeader != null) {
         // keep only the name=value part before the first ';'
         int end = cookieHeader.indexOf(';');
         this.setCookie(end < 0 ? cookieHeader : cookieHeader.substring(0, end));
      }

      // A reported length of zero returns null before the stream is opened, while -1 means the
      // length is unknown.
      int expectedSize = (int)con.getLength();
      if(expectedSize == 0) {
         return null;
      } else {
         InputStream is = con.openInputStream();

         byte[] respData;
         try {
            int bufferSize = 100;
            ByteArrayOutputStream bos;
            // With a known length the buffer is as large as the body, so one read may take it all;
            // an unknown length reads in 100-byte chunks.
            if(expectedSize == -1) {
               bos = new ByteArrayOutputStream(100);
            } else {
               bos = new ByteArrayOutputStream(expectedSize);
               bufferSize = expectedSize;
            }

            int totalRead = 0;
            byte[] buf = new byte[bufferSize];

            // With an unknown length the loop reads until end of stream; with a known length it
            // stops as soon as the running total equals it.
            do {
               int bytesRead = is.read(buf, 0, buf.length);
               if(bytesRead == -1) {
                  break;
               }

               totalRead += bytesRead;
               bos.write(buf, 0, bytesRead);
            } while(expectedSize <= 0 || expectedSize != totalRead);

            // Reaching end of stream short of a known length throws; for example, 500 expected and
            // 300 received ends here.
            if(expectedSize > 0 && expectedSize != totalRead) {
               throw new IOException("Length mismatch when receiving data in HttpConnection");
            }

            respData = bos.toByteArray();
            bos.close();
            bos = null;
            // The response code and message are read only after the whole body has been read.
            this.responseCode = con.getResponseCode();
            this.responseMessage = con.getResponseMessage();
         } finally {
            // Runs on success and on any exception, so the stream and connection are closed in
            // both cases.
            is.close();
            is = null;
            con.close();
            con = null;
         }

         return this.stripHeaders(respData);
      }
   }

   /**
    * Data is treated as carrying a header only if it is longer than 4 bytes and starts with
    * "HTTP". The body begins after the first CRLFCRLF, and if none is found, end stays 0 and the
    * whole array is copied.
    */
   public final byte[] stripHeaders(byte[] data) {
      if(data.length > 4 && data[0] == 'H' && data[1] == 'T' && data[2] == 'T' && data[3] == 'P') {
         int end = 0;

         // The bound keeps out + 3 inside the array; for example, a 10-byte array checks positions
         // 0 through 6.
         for(int out = 0; out <= data.length - 4; ++out) {
            if(data[out] == '\r' && data[out + 1] == '\n' && data[out + 2] == '\r' && data[out + 3] == '\n') {
               end = out + 4;
               break;
            }
         }

         byte[] body = new byte[data.length - end];
         System.arraycopy(data, end, body, 0, body.length);
         return body;
      } else {
         return data;
      }
   }
}
