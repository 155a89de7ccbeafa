/*
 * Checks SmsSender's number rule and its send rules; the second test blocks System.out so an
 * accepted message stays in flight while an empty text, a bad number and a second send are tried,
 * each needing its own result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SmsSenderTest {
    @Test
    public void aNumberStartsWithPlusOrOneAndHasOnlyDigits() {
        assertTrue(SmsSender.isValidPhone("13800138000"));
        assertTrue(SmsSender.isValidPhone("+8613800138000"));
        // "23800138000" fails on its first digit, "1380013800a" on its last.
        assertFalse(SmsSender.isValidPhone("23800138000"));
        assertFalse(SmsSender.isValidPhone("1380013800a"));
        assertFalse(SmsSender.isValidPhone("+86 138"));
        assertFalse(SmsSender.isValidPhone(""));
        assertFalse(SmsSender.isValidPhone(null));
    }

    @Test
    public void oneMessageAtATimeAndNothingWithoutContentOrNumber() throws Exception {
        Phone.start();
        // The SMS radio stand-in prints what it sends: holding the print holds the send.
        CountDownLatch release = new CountDownLatch(1);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Each byte written waits on the latch, so the send that prints stays blocked until
        // countDown.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                printed.write(b);
            }
        }, true));
        String empty, badNumber, sent, busy;
        try {
            empty = SmsSender.sendSms("", "13800138000", null);
            badNumber = SmsSender.sendSms("b", "2", null);
            sent = SmsSender.sendSms("a", "13800138000", null);
            busy = SmsSender.sendSms("b", "13800138000", null); // while "a" is under way
            release.countDown();
            assertTrue(Phone.waitFor(() -> printed.toString().contains("SMS to sms://13800138000: a"), 3000));
            // once "a" is out the next one goes
            assertTrue(Phone.waitFor(() -> SmsSender.sendSms("c", "13800138000", null).equals(sent), 3000));
            assertTrue(Phone.waitFor(() -> printed.toString().contains("SMS to sms://13800138000: c"), 3000));
        } finally {
            // A second countDown does nothing once released, and frees a blocked print if
            // something threw before the first release.
            release.countDown();
            System.setOut(out);
        }
        assertFalse(printed.toString().contains(": b"));
        // Four distinct results show each case returns its own value.
        assertEquals(4, new HashSet<>(Arrays.asList(empty, badNumber, sent, busy)).size());
    }
}
