package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RedirectFetcher extends Thread
{
    private final String url;
    
    RedirectFetcher(final String destination) {
        this.url = destination;
    }
    
    public final void run() {
        HttpConnection con = null;
        String currentUrl = this.url;
        int finished = 0;
        int redirectCount = 0;
        
        // finished is a done flag: 0 means keep going, 1 means stop.
        while (redirectCount < 10 && finished == 0) {
            try {
                con = (HttpConnection)Connector.open(currentUrl);
                con.setRequestMethod("GET");
                final int code = con.getResponseCode();
                
                if (code == 200) {
                	finished = 1;
                } else if (code == 301 || code == 302 || code == 307) {
                    final String newLocation = con.getHeaderField("location");
                    if (newLocation != null && newLocation.startsWith("http://")) {
                        currentUrl = newLocation;
                    } else {
                        finished = 1;
                    }
                } else {
                    finished = 1;
                }
            } catch (IOException ex) {
            	finished = 1;
            } finally {
                if (con != null) {
                    try {
                        con.close();
                    } catch (IOException ex2) {
                    }
                }
            }
            // Every request counts, so at most 10 are made: the first plus up to 9 redirects.
            ++redirectCount;
            
            try {
                // Sleeping for zero milliseconds yields to other threads between requests.
                Thread.sleep(0L);
            } catch (InterruptedException ex3) {
            }
        }
    }
}
