package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendThread extends Thread
{
    public final void run()
    {
        MessageConnection conn = null;
        try
        {
            String address = "sms://" + SmsSender.getPhoneNumber();
            conn = (MessageConnection)Connector.open(address);
            TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(address);
            msg.setPayloadText(SmsSender.getMessage());
            conn.send(msg);
        }
        catch (IOException e)
        {
            return;
        }
        finally
        {
            // This runs even after the catch returns, so a failed send still leaves SmsSender
            // ready for another attempt.
            SmsSender.resetSending(false);
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }
}
