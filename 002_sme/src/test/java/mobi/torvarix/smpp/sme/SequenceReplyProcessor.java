package mobi.torvarix.smpp.sme;

import mobi.torvarix.smpp.api.pdu.Message;

/** Test request processor: answers with a Sequence of three messages, "&lt;name&gt; 1" to "&lt;name&gt; 3". */
public class SequenceReplyProcessor extends NameReplyProcessor {

  public Response process(Message request) {
    Response r = new Response(Response.Type.Sequence, request.getAnswer(name + " 1"));
    r.addMessage(request.getAnswer(name + " 2"));
    r.addMessage(request.getAnswer(name + " 3"));
    return r;
  }
}
