/*
 * Tagged holder for one part of a response; type says whether messageString or message is set, and
 * the other field stays null.
 */
package mobi.torvarix.smpp.appgw.scenario;

import mobi.torvarix.smpp.api.pdu.Message;

public class ResponseItem {
    public static enum Type{
        STRING,
        MESSAGE
    }
    public Type type;
    public String messageString;
    public Message message;
    public ResponseItem(String messageString) {
        type = Type.STRING;
        this.messageString = messageString;
    }
    public ResponseItem(Message message) {
        type = Type.MESSAGE;
        this.message = message;
    }
}
