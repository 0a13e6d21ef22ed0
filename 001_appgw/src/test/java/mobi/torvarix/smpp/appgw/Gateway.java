package mobi.torvarix.smpp.appgw;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.stream.Stream;

import mobi.torvarix.smpp.api.pdu.DeliverSM;
import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.pdu.data.InvalidAddressFormatException;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.sme.Response;

import org.junit.jupiter.api.AfterEach;

/**
 * Shared helpers for tests that drive the gateway through its start, as the SME does: the shipped
 * settings, a started processor, incoming USSD and SMS requests, and the reply. A test class that
 * extends it keeps its started processor in gateway, which is shut down after each test.
 */
public class Gateway {

  /** The subscriber of the tests. */
  public static final String ABONENT = "+79001234567";

  protected ScenarioRequestProcessor gateway;

  @AfterEach
  protected void stopGateway() {
    if (gateway != null)
      gateway.shutdwon();
  }

  /** The shipped repository, from surefire's working directory 001_appgw/. */
  public static final Path REPOSITORY = Paths.get("../conf/scenarios");
  /** The demo's addresses in the shipped scenarios.properties. */
  public static final String USSD = "100";
  public static final String SMS = "1000";
  /** The features demo's USSD addresses, and those of the test scenario lab (see configWithLab). */
  public static final String FEATURES = "200";
  public static final String QUICK = "201";
  public static final String LAB = "300";
  public static final String LAB_SMS = "3000";

  /**
   * conf/appgw.properties, with the repository path as seen from 001_appgw/.
   */
  public static Properties config() throws IOException {
    Properties config = new Properties();
    try (InputStream is = new FileInputStream("../conf/appgw.properties")) {
      config.load(is);
    }
    config.setProperty("scenarios.repository", REPOSITORY.toString());
    return config;
  }

  /**
   * The shipped settings on a copy of the shipped repository in dir, for a test that edits it.
   */
  public static Properties configOnCopy(Path dir) throws IOException {
    try (Stream<Path> files = Files.list(REPOSITORY)) {
      for (Path f : (Iterable<Path>) files::iterator)
        Files.copy(f, dir.resolve(f.getFileName()));
    }
    Properties config = config();
    config.setProperty("scenarios.repository", dir.toString());
    return config;
  }

  /**
   * configOnCopy with the test scenario lab (the test resources in lab/) on the addresses LAB and
   * LAB_SMS.
   */
  public static Properties configWithLab(Path dir) throws IOException {
    Properties config = configOnCopy(dir);
    for (String f : new String[] {"lab.xml", "lab-pages.xml", "lab-execs.xml", "lab-resources.xml"})
      try (InputStream is = Gateway.class.getResourceAsStream("/lab/" + f)) {
        Files.copy(is, dir.resolve(f));
      }
    Files.writeString(dir.resolve("scenarios.properties"), LAB + "=lab.xml\n" + LAB_SMS + "=lab.xml\n",
        StandardOpenOption.APPEND);
    return config;
  }

  public static ScenarioRequestProcessor start(Properties config) {
    ScenarioRequestProcessor gateway = new ScenarioRequestProcessor();
    gateway.init("appgw", config);
    return gateway;
  }

  /** An incoming USSD request from abonent to the demo's USSD address. */
  public static Message ussd(String abonent, UssdServiceOp op, String text) throws InvalidAddressFormatException {
    return ussd(abonent, USSD, op, text);
  }

  /** An incoming USSD request from abonent to address. */
  public static Message ussd(String abonent, String address, UssdServiceOp op, String text)
      throws InvalidAddressFormatException {
    Message request = sms(abonent, address, text);
    request.setUssdServiceOp(op);
    return request;
  }

  /** An incoming SMS, as the SMPP client hands it to the SME. */
  public static Message sms(String abonent, String address, String text) throws InvalidAddressFormatException {
    Message request = new DeliverSM(false);
    request.setSourceAddress(abonent);
    request.setDestinationAddress(address);
    request.setConnectionName("smsc1");
    request.setMessage(text);
    return request;
  }

  /** The one message of a reply. */
  public static Message reply(Response response) {
    if (response == null || response.getMessages().length != 1)
      throw new AssertionError("Not one message: " + (response == null ? null : response.getMessages().length));
    return response.getMessages()[0];
  }

  /** The text of the one message of a reply. */
  public static String text(Response response) {
    return reply(response).getMessage();
  }
}
