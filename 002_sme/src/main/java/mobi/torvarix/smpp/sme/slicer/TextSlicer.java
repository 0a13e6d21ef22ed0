/*
 * Contract for cutting a message into the form that is sent.
 */
package mobi.torvarix.smpp.sme.slicer;

import mobi.torvarix.smpp.api.pdu.Message;

public interface TextSlicer {
  Message slice(Message deliver);
}
