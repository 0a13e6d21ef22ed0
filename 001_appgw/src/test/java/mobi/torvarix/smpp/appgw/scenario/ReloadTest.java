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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Hot reload of an edited copy of the shipped repository.
 */
class ReloadTest extends Gateway {

  /**
   * One pass of the hot reload now, as the gateway's SchemesController makes one each interval.
   */
  private void reload() throws Exception {
    manager().reload();
  }

  private ScenariosManager manager() throws Exception {
    Field controller = ScenarioRequestProcessor.class.getDeclaredField("controller");
    controller.setAccessible(true);
    Field manager = SchemesController.class.getDeclaredField("scenariosManager");
    manager.setAccessible(true);
    return (ScenariosManager) manager.get(controller.get(gateway));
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

  /** TRAIL2's command 0 leads back to BACK, which has its path already; its command 1 leads on. */
  @Test
  void everyPageReachedByCommandsHasItsPath() throws Exception {
    gateway = Gateway.start(Gateway.config());
    assertEquals("5*1*1", manager().getScenario(Gateway.FEATURES).getPageById("TRAIL_END").getPathToRoot());
  }

  @Test
  void sysresourcesWithoutBundlesLeavesOtherFilesReloading(@TempDir Path dir) throws Exception {
    gateway = Gateway.start(Gateway.configOnCopy(dir));
    Path sysresources = dir.resolve("sysresources.xml");
    String text = Files.readString(sysresources);
    edit(sysresources, text.substring(text.indexOf("<bundle")), "</resources>\n");
    edit(dir.resolve("demo-pages.xml"), "Demo menu:", "Edited menu:");

    reload();
    assertTrue(mainPage("1001").startsWith("Edited menu:"));
  }

  /**
   * Edits a file of the copy so that it fails validation, reloads, and checks that the old demo
   * still answers and that the report was mailed.
   */
  private void assertOldKeptAndMailed(Path dir, String file, String from, String to, String fault) throws Exception {
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    try {
      Properties config = Gateway.configOnCopy(dir);
      config.setProperty("error.reporter.enabled", "true");
      config.setProperty("error.reporter.smtp.host", smtp.getSmtp().getServerSetup().getBindAddress());
      config.setProperty("error.reporter.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
      gateway = Gateway.start(config);
      edit(dir.resolve(file), from, to);

      reload();
      assertTrue(mainPage("1001").startsWith("Demo menu:"));
      assertTrue(smtp.waitForIncomingEmail(5000, 1));
      MimeMessage report = smtp.getReceivedMessages()[0];
      assertEquals("APPGW Scenario report: ERROR", report.getSubject());
      assertEquals("operator@localhost", report.getAllRecipients()[0].toString());
      String body = GreenMailUtil.getBody(report);
      assertTrue(body.contains(fault), body);
      // Both addresses of the demo are reported.
      assertTrue(body.contains(" 100 ERROR ") && body.contains(" 1000 ERROR "), body);
    } finally {
      smtp.stop();
    }
  }

  @Test
  void pageSetFailingValidationKeepsOldScenarioAndIsMailed(@TempDir Path dir) throws Exception {
    assertOldKeptAndMailed(dir, "demo-pages.xml", "<command name=\"1\"", "<comand name=\"1\"",
        "Element type \"comand\" must be declared");
  }

  /** Without the DTD's rule, Scenario.SMS.valueOf("") would end the reload pass unreported. */
  @Test
  void scenarioWithoutSmsAttributeKeepsOldScenarioAndIsMailed(@TempDir Path dir) throws Exception {
    assertOldKeptAndMailed(dir, "demo.xml", "sms=\"YES\"", "", "Attribute \"sms\" is required");
  }
}
