/*
 * Records, for one schedule row of one connector, when its alert last went out and how many have
 * been sent, starting at one on creation.
 */
package mobi.torvarix.smpp.sme.reporter;

class Alert {

  private long lastSent = -1;
  private int repeatCounter = -1;

  public Alert(){
    this.lastSent = System.currentTimeMillis();
    this.repeatCounter = 1;
  }

  public long getLastSent() {
    return lastSent;
  }

  public int getRepeatCounter() {
    return repeatCounter;
  }

  public void increaseRepeatCounter() {
    this.lastSent = System.currentTimeMillis();
    this.repeatCounter++;
  }

}
