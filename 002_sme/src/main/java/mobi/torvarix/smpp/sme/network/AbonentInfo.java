package mobi.torvarix.smpp.sme.network;

/**
 * A subscriber of a broadcast: the phone and the language of the text (1 is Russian, any other
 * value English).
 */
public class AbonentInfo {

  private String phone;
  private int language;

  public AbonentInfo(String phone) {
    this.phone = phone;
  }

  public String getPhone() {
    return phone;
  }

  public int getLanguage() {
    return language;
  }

  public void setLanguage(int language) {
    this.language = language;
  }
}
