/*
 * Sends one billing text message for the item chosen in PurchaseMenu, on a thread that the
 * constructor starts. When the send finishes, PurchaseMenu.state is set to 3; any failure sets it
 * to 2.
 */
package program;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 为 PurchaseMenu.purchaseItem 发送一条计费短信(在自己的线程里)。
 * 发出后 PurchaseMenu.state = 3,失败则为 2。
 * 号码取自 JAD/清单属性 SMS-Number。
 */
public final class SmsSender implements Runnable
{
    private final int item;

    public SmsSender()
    {
        // The item is read before the thread starts, so a later change to purchaseItem does not
        // alter this send.
        item = PurchaseMenu.purchaseItem;
        new Thread(this).start();
    }

    public void run()
    {
        MessageConnection conn = null;
        try {
            String number = GameCanvas.midlet.getAppProperty("SMS-Number");
            conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            // The text is found in two steps: the even entry fontPairs[item * 2] gives the index
            // into itemCodes.
            msg.setPayloadText(PurchaseMenu.itemCodes[PurchaseMenu.fontPairs[item * 2]]);
            conn.send(msg);
            PurchaseMenu.state = 3;
        }
        catch (Throwable e) {
            PurchaseMenu.state = 2;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception e) {}
            }
        }
    }
}
