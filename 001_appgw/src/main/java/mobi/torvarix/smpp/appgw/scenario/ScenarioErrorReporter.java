/*
 * Collects timestamped ERROR and INFO events for a configured list of SME addresses and mails them
 * as one report. It also carries the first-segment length limits read from the same configuration.
 * init must run first, since it creates the lists and may disable reporting. addEvent then buffers
 * lines, and sendReport mails the buffer and clears it through reset. In the default mode a batch
 * without any error is discarded instead of mailed.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.MessagingException;

import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.util.Mailer;

import org.apache.log4j.Logger;

public class ScenarioErrorReporter {

    private static Logger logger = Logger.getLogger(ScenarioErrorReporter.class);

    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Mode 1 mails only batches with an error; any other number mails every non-empty batch.
     */
    private static final int REPORT_ERROR_ONLY = 1;

    /**
     * Event types accepted by addEvent.
     */
    public static final int ERROR = 1;
    public static final int INFO = 2;

    private Mailer mailer;
    private String mail_to;
    private String mail_subj;

    private List addresses;
    private boolean enabled = false;
    private int reportMode = REPORT_ERROR_ONLY;

    private boolean checkFirstSegment;
    /**
     * These defaults are replaced by init and only read back through the getters; this class does
     * no segment checks itself.
     */
    private int segmentFirstLength = 160;
    private int segmentFirstShortcutLength = 157;
    private int segmentFirstUnicodeLength = 70;
    private int segmentFirstUnicodeShortcutLength = 67;

    private List messages;
    private boolean errors = false;

    /**
     * A numeric property that fails to parse is logged and its field keeps its current value, e.g.
     * "error.reporter.mode=x" leaves the mode at 1 on first init. Calling init again starts a
     * fresh buffer but keeps the error flag.
     */
    public void init(Properties config) throws InitializationException {
        messages = new ArrayList(1);

        // Boolean.valueOf is true only for "true" in any case, so values such as "yes" leave
        // reporting off.
        enabled = Boolean.valueOf(config.getProperty("error.reporter.enabled", "false")).booleanValue();
        try{
            reportMode = Integer.parseInt(config.getProperty("error.reporter.mode", String.valueOf(REPORT_ERROR_ONLY)));
        } catch( NumberFormatException e){
            logger.warn("Bad error.reporter.mode value: "+config.getProperty("error.reporter.mode", String.valueOf(REPORT_ERROR_ONLY)), e);
        }

        checkFirstSegment = Boolean.valueOf(config.getProperty("error.reporter.check.first.segment", "false")).booleanValue();

        mail_to = config.getProperty("error.reporter.mail.to");
        // Reporting without a recipient is switched off here; an empty address list switches it
        // off below as well.
        if (enabled && mail_to == null) {
            logger.warn("Recipient for ScenarioErrorReporter is not specified. Reporter disabled");
            enabled = false;
        }
        mail_subj = config.getProperty("error.reporter.mail.subject", "APPGW Scenario report");
        // The mailer is built even when reporting is disabled.
        mailer = new Mailer(
                config.getProperty("error.reporter.mail.sender", "reports@mailer.example"),
                config.getProperty("error.reporter.smtp.host", "localhost"),
                config.getProperty("error.reporter.smtp.port", "25"));

        try{
            segmentFirstLength = Integer.parseInt(config.getProperty("page.segment.first.length", "160"));
        } catch( NumberFormatException e){
            logger.warn("Bad page.segment.first.length value: "+config.getProperty("page.segment.first.length", "160"), e);
        }
        try{
            segmentFirstShortcutLength = Integer.parseInt(config.getProperty("page.segment.first.shortcut.length", "157"));
        } catch( NumberFormatException e){
            logger.warn("Bad page.segment.first.shortcut.length value: "+config.getProperty("page.segment.first.shortcut.length", "157"), e);
        }
        try{
            segmentFirstUnicodeLength = Integer.parseInt(config.getProperty("page.segment.first.unicode.length", "70"));
        } catch( NumberFormatException e){
            logger.warn("Bad page.segment.first.unicode.length value: "+config.getProperty("page.segment.first.unicode.length", "70"), e);
        }
        try{
            segmentFirstUnicodeShortcutLength = Integer.parseInt(config.getProperty("page.segment.first.unicode.shortcut.length", "67"));
        } catch( NumberFormatException e){
            logger.warn("Bad page.segment.first.unicode.shortcut.length value: "+config.getProperty("page.segment.first.unicode.shortcut.length", "67"), e);
        }

        addresses = new ArrayList(1);
        // Comma-separated SME addresses (keys of scenarios.properties), untrimmed, so "a, b" lists
        // " b". With no addresses, reporting is switched off.
        String servicesStr = config.getProperty("error.reporter.scenarios", "");
        StringTokenizer st = new StringTokenizer(servicesStr, ",", false);
        while (st.hasMoreTokens()) {
            String address = st.nextToken();
            addresses.add(address);
        }
        if (addresses.isEmpty()) {
            if (logger.isInfoEnabled()) logger.info("No scenarios specified for ScenarioErrorReporter. Reporter disabled");
            enabled = false;
        }
    }

    /**
     * True only if reporting is enabled, the address is listed and the check flag is on.
     */
    public boolean isCheckFirstSegment( String address) {
        return enabled && addresses.contains(address) && checkFirstSegment;
 }

    /**
     * Called by sendReport after each mail and after each discarded batch.
     */
    public void reset() {
        messages = new ArrayList(1);
        errors = false;
    }

    /**
     * Only listed addresses count: their errors set the error flag. Types other than ERROR and
     * INFO add nothing.
     */
    public void addEvent(int type, String address, String message) {
        if (!enabled) return;

        if (addresses.contains(address)) {
            if (type == ERROR) {
                errors = true;
                messages.add(dateFormat.format(new Date())+' '+address+" ERROR "+message);
            }
            if (type == INFO) messages.add(dateFormat.format(new Date())+' '+address+" INFO  "+message);
        }
    }

    /**
     * Does nothing while disabled. Lines are joined with '\n' and no trailing newline, e.g. two
     * events give "line1\nline2". The subject gets ": ERROR" or ": INFO" appended. A failed send
     * is only logged and the buffer is still reset, so those events are not retried.
     */
    public void sendReport() {
        if (!enabled) return;
        if (reportMode == REPORT_ERROR_ONLY && !errors) {
            reset();
            return;
        }
        // Reached only when the mode is not 1 or an error was recorded; with no lines there is
        // nothing to send.
        if (messages.isEmpty()) return;

        StringBuilder message = new StringBuilder(128);
        for (int i=0; i<messages.size(); i++) {
            String line = (String) messages.get(i);
            message.append(line);
            if (i != messages.size()-1) message.append('\n');
        }

        if (logger.isDebugEnabled()) logger.debug("Sending scenario report message: \n============\n"+message+"\n============");
        
        try {
            mailer.sendmail(mail_to, mail_subj+((errors) ? ": ERROR" : ": INFO"), message.toString());
        } catch(MessagingException e) {
            logger.error("Error while sending scenario report message: "+e, e);
        }
        reset();
    }

    /**
     * Returns the configured value, or 160 when the property is unset.
     */
    public int getSegmentFirstLength() {
        return segmentFirstLength;
    }

    public int getSegmentFirstShortcutLength() {
        return segmentFirstShortcutLength;
    }

    public int getSegmentFirstUnicodeLength() {
        return segmentFirstUnicodeLength;
    }

    public int getSegmentFirstUnicodeShortcutLength() {
        return segmentFirstUnicodeShortcutLength;
    }
}
