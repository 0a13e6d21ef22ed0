package mobi.torvarix.smpp.sme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * An Sme in a JVM of its own, started as the README says, with a directory as its working directory and first on
 * its classpath: for the files the SME writes relative to the working directory, and for classpath resources
 * written by the test. Its output goes to <code>out.log</code> there.
 */
final class ChildSme {

  private ChildSme() {
  }

  static Process start(File dir, Properties config) throws IOException {
    File conf = new File(dir, "sme.properties");
    try (Writer w = new FileWriter(conf)) {
      config.store(w, null);
    }
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    String cp = dir.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");
    return new ProcessBuilder(java, "-cp", cp, Sme.class.getName(), conf.getAbsolutePath()).directory(dir)
            .redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
  }

  /** SIGTERM: the shutdown hooks run; the JVM must exit. */
  static void stop(Process p) throws InterruptedException {
    try {
      p.destroy();
      assertTrue(p.waitFor(10, TimeUnit.SECONDS), "SME exited");
    } finally {
      p.destroyForcibly();
    }
  }
}
