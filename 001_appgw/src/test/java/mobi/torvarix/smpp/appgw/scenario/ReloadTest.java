package mobi.torvarix.smpp.appgw.scenario;

import static mobi.torvarix.smpp.appgw.Gateway.text;
import static mobi.torvarix.smpp.appgw.Gateway.ussd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import jakarta.mail.internet.MimeMessage;

import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.appgw.Gateway;
import mobi.torvarix.smpp.appgw.ScenarioRequestProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Hot reload of an edited copy of the shipped repository.
 */
class ReloadTest {

  private ScenarioRequestProcessor gateway;

  @AfterEach
  void stop() {
    if (gateway != null)
      gateway.shutdwon();
  }

  /**
   * One pass of the hot reload now, as the gateway's SchemesController makes one each interval.
   */
  private void reload() throws Exception {
    Field controller = ScenarioRequestProcessor.class.getDeclaredField("controller");
    controller.setAccessible(true);
    Field manager = SchemesController.class.getDeclaredField("scenariosManager");
    manager.setAccessible(true);
    ((ScenariosManager) manager.get(controller.get(gateway))).reload();
  }

  private static void edit(Path file, String from, String to) throws Exception {
    String s = Files.readString(file);
    assertTrue(s.contains(from), from);
    Files.writeString(file, s.replace(from, to));
    // A file counts as changed when its time differs from the time it was loaded at.
    file.toFile().setLastModified(file.toFile().lastModified() + 2000);
  }

  private String mainPage(String abonent) throws Exception {
    return text(gateway.process(ussd(abonent, UssdServiceOp.PSSRInd, "*100#")));
  }

  @Test
  void editedScenarioChangesNextDialog(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(Gateway.configOnCopy(dir));
    edit(dir.resolve("demo-pages.xml"), "Demo menu:", "Edited menu:");

    reload();
    assertTrue(mainPage("1001").startsWith("Edited menu:"));
  }

  @Test
  void scenarioFailingValidationKeepsOldOneAndIsMailed(@TempDir Path dir) throws Exception {
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    try {
      Properties config = Gateway.configOnCopy(dir);
      config.setProperty("error.reporter.enabled", "true");
      config.setProperty("error.reporter.smtp.host", smtp.getSmtp().getServerSetup().getBindAddress());
      config.setProperty("error.reporter.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
      gateway = Gateway.start(config);
      // An element the DTD doesn't declare.
      edit(dir.resolve("demo-pages.xml"), "<command name=\"1\"", "<comand name=\"1\"");

      reload();
      assertTrue(mainPage("1001").startsWith("Demo menu:"));
      assertTrue(smtp.waitForIncomingEmail(5000, 1));
      MimeMessage report = smtp.getReceivedMessages()[0];
      assertEquals("APPGW Scenario report: ERROR", report.getSubject());
      assertEquals("operator@localhost", report.getAllRecipients()[0].toString());
      String body = GreenMailUtil.getBody(report);
      assertTrue(body.contains("Element type \"comand\" must be declared"), body);
      assertTrue(body.contains("100 ERROR Loading new scenarios for address 100"), body);
      assertTrue(body.contains("failed, will be used old scenarios"), body);
    } finally {
      smtp.stop();
    }
  }
}
