/*
 * Checks list paging with Numbers, a PagedExecutorBase subclass that the lab scenario names as an
 * executor. The gateway calls init once with the executor's properties, then getList on each
 * request for the full item list. The base class cuts that list into pages that fit the channel's
 * length and adds the bundle's * and 0 commands. The tests open the lab dialog by USSD or by SMS
 * and walk through the pages.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.Gateway;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PagedExecutorBase through a scenario author's subclass on the test scenario lab: its bundle sets
 * the commands * (next) and 0 (back), and the page lengths 60 for USSD and 40 for SMS.
 */
class PagedListTest extends Gateway {

  /** The items "1 Item 1" to "N Item N", N from the init parameter items; text replaces "Item ". */
  public static class Numbers extends PagedExecutorBase {
    /**
     * Item count, read from the required init parameter items; a missing or non-numeric value
     * makes Integer.parseInt throw during init.
     */
    private int items;
    private String text;

    @Override
    public void init(Properties properties) throws ScenarioInitializationException {
      // The base class is set up before this executor reads its own parameters.
      super.init(properties);
      items = Integer.parseInt(getParam("items"));
      text = properties.getProperty("text", "Item ");
    }

    @Override
    public String getResourcePrefix() {
      // The prefix of this executor's keys in the lab bundle.
      return "list.";
    }

    @Override
    protected List<PagedItem> getList(Session session, Message request) {
      // A new list is built on every call and numbered from 1, so an item's number is also what
      // the user types to choose it.
      List<PagedItem> list = new ArrayList<PagedItem>();
      for (int i = 1; i <= items; i++)
        list.add(new PagedItem(i, text + i));
      return list;
    }
  }

  private String say(String text) throws Exception {
    return text(gateway.process(ussd(ABONENT, Gateway.LAB, UssdServiceOp.USSRConf, text)));
  }

  @Test
  void ussdListGoesForthAndBackAndOnToTheChoice(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(Gateway.configWithLab(dir));
    gateway.process(ussd(ABONENT, Gateway.LAB, UssdServiceOp.PSSRInd, "*300#"));

    // Choice 1 opens Numbers with 12 items; the first page holds six 9-character lines plus "*
    // More", 54 + 6 = 60, exactly the USSD length.
    String first = say("1");
    assertEquals("1 Item 1\n2 Item 2\n3 Item 3\n4 Item 4\n5 Item 5\n6 Item 6\n* More", first);
    assertEquals(60, first.length());
    // Later pages also carry "0 Back": four items make 9+9+9+11 + 7 + 6 = 51, and "11 Item 11\n"
    // would add 11 to reach 62, so it moves on.
    assertEquals("7 Item 7\n8 Item 8\n9 Item 9\n10 Item 10\n* More\n0 Back", say("*"));
    // The last page has no More line.
    assertEquals("11 Item 11\n12 Item 12\n0 Back", say("*"));
    // 0 goes back one page at a time, and the first page comes back with the same text as before.
    assertEquals("7 Item 7\n8 Item 8\n9 Item 9\n10 Item 10\n* More\n0 Back", say("0"));
    assertEquals(first, say("0"));
    // A number that is not a paging command picks that item.
    assertEquals("You chose 5", say("5"));
  }

  @Test
  void itemsTooLongForAPageAreCutAndPagedPast(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(Gateway.configWithLab(dir));
    gateway.process(ussd(ABONENT, Gateway.LAB, UssdServiceOp.PSSRInd, "*300#"));

    // Each item of choice 4 is longer than a page, so it is cut to 48 characters plus "...": "1 "
    // + 51 + "\n* More" is 60, one item per page.
    String cut = "An item far too long for one page of the lab lis...";
    assertEquals("1 " + cut + "\n* More", say("4"));
    assertEquals("2 " + cut + "\n0 Back", say("*"));
    assertEquals("1 " + cut + "\n* More", say("0"));
  }

  @Test
  void smsListPagesFitTheSmsLength(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(Gateway.configWithLab(dir));
    // The SMS dialog is opened with RENEWSESSION rather than a dialled code.
    gateway.process(Gateway.sms(ABONENT, Gateway.LAB_SMS, "RENEWSESSION"));

    // With the SMS length of 40, three items and More fit: 27 + 6 = 33, while a fourth item line
    // would make 42.
    assertEquals("1 Item 1\n2 Item 2\n3 Item 3\n* More", text(gateway.process(Gateway.sms(ABONENT, Gateway.LAB_SMS, "1"))));
    // The second page is 27 + 7 + 6 = 40 characters, exactly the limit.
    assertEquals("4 Item 4\n5 Item 5\n6 Item 6\n* More\n0 Back", text(gateway.process(Gateway.sms(ABONENT, Gateway.LAB_SMS, "*"))));
  }
}
