package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ReportSenderTest {
    /** Sends a report request whose tag list is tags and returns the text it hands to connect. */
    private static String report(String tags) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Five strings in the order the reader takes them. The fourth, "u", becomes the prefix of
        // the report text. Port 1 is never reached, because the request is dropped below.
        for (String s : new String[] {"127.0.0.1:1", "/servlet", "id", "u", tags}) {
            out.writeUTF(s);
        }
        PacketReader.getInstance().setData(bytes.toByteArray(), 0, bytes.size());
        // holding the thread's lock keeps it from taking the request; the reset then drops it
        synchronized (ConnectionThread.getInstance()) {
            ReportSender.send(PacketReader.getInstance());
            String sent = ConnectionThread.requestBody;
            ConnectionThread.resetConnection();
            return sent;
        }
    }

    @Test
    public void rmsinfoIsFoundAnywhereInTheTagList() throws Exception {
        Phone.start();
        // The expected text is the fourth string, a space, then the five RMS figures joined by
        // colons.
        String rms = "u " + RecordStorage.getSrcVersion() + ":" + RecordStorage.getSrcCount() + ":"
                + RecordStorage.loadCacheLevel() + ":" + RecordStorage.getImgVersion() + ":" + RecordStorage.getImageEntryCount();
        // The tag is found alone, at the end of the list, and at the start of the list.
        assertEquals(rms, report("rmsinfo"));
        assertEquals(rms, report("x,rmsinfo"));
        assertEquals(rms, report("rmsinfo,y"));
    }
}
