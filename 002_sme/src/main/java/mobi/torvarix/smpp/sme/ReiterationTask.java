/*
 * Describes a repeating task: config-driven init, timing periods, resource cleanup, and a
 * queue-based execute step.
 */
package mobi.torvarix.smpp.sme;

import mobi.torvarix.smpp.api.processing.IncomingQueue;

public interface ReiterationTask {
  public void init(String config) throws InitializationException;
  public String getName();
  public long getReiterationPeriod();
  public long getSendInterval();
  public void clearResources();
  public boolean execute(IncomingQueue incomingQueue, OutgoingQueue outgoingQueue) throws ReiterationTaskException;
}
