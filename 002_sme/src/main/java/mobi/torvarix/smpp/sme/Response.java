package mobi.torvarix.smpp.sme;

import java.util.ArrayList;
import java.util.List;

import mobi.torvarix.smpp.api.pdu.Message;

/**
 * Messages a request processor returns for one request. An Array is sent message by message; a
 * Sequence is chained on "nextInSeq" and sent in order.
 */
public class Response {

  public static enum Type {
    Array, Sequence;
  }

  private Type type;
  private List<Message> messages = new ArrayList<Message>(2);

  public Response(Type type, Message message) {
    this.type = type;
    addMessage(message);
  }

  public Type getResponseType() {
    return type;
  }

  public Message[] getMessages() {
    return messages.toArray(new Message[messages.size()]);
  }

  public boolean isEmpty() {
    return messages.isEmpty();
  }

  public void addMessage(Message message) {
    if (message != null)
      messages.add(message);
  }

  /**
   * Puts <code>message</code> in place of the message at <code>index</code>.
   */
  public void replaceMessage(Message message, int index) {
    messages.set(index, message);
  }
}
