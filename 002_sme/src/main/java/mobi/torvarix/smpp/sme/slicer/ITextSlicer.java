/*
 * Named component that maps one outgoing object to an array of outgoing objects.
 */
package mobi.torvarix.smpp.sme.slicer;

import mobi.torvarix.smpp.sme.network.OutgoingObject;

public interface ITextSlicer {

    public String getName();

    public void setName(String name);

    public OutgoingObject[] slice(OutgoingObject o);

}
