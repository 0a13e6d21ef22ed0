/*
 * Answers each request with an Array response that holds one reply, whose text is the name given
 * to either init; both init forms store only that name and ignore the config.
 */
package mobi.torvarix.smpp.sme;

import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;

/** Test request processor: answers every request with its own name. */
public class NameReplyProcessor implements RequestProcessor {

  String name;

  public void init(String name, Properties config) {
    this.name = name;
  }

  public void init(String name, String configFileName) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Response process(Message request) {
    return new Response(Response.Type.Array, request.getAnswer(name));
  }

  public void shutdwon() {
  }
}
