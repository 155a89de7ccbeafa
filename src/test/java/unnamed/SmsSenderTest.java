package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SmsSenderTest {
    @Test
    public void aNumberStartsWithPlusOrOneAndHasOnlyDigits() {
        assertTrue(SmsSender.isValidPhone("13800138000"));
        assertTrue(SmsSender.isValidPhone("+8613800138000"));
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
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, true));
        try {
            assertEquals("短信已发送", SmsSender.sendSms("a", "13800138000", null));
            assertEquals("短信通道繁忙，请稍候再试", SmsSender.sendSms("b", "13800138000", null));
        } finally {
            release.countDown();
            System.setOut(out);
        }
        assertTrue(Phone.waitFor(() -> SmsSender.sendSms("", "13800138000", null).equals("发送内容不能为空，请重新输入"),
                3000));
        assertEquals("手机号码无效，请重新输入", SmsSender.sendSms("b", "2", null));
    }
}
