/*
 * Records score points in a database for the session's subscriber. The amount comes from a
 * one-shot session attribute when that attribute holds a usable number, otherwise from the
 * configured page.score. Pages whose name fully matches ignore.pattern are skipped. The insert
 * receives the subscriber address, the score, the day as a yyyymmdd number and a timestamp.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

/**
 * This processor adds score to the player whenever he enters page
 */
public class PageScoreProcessor extends AbstractSQLScenarioStateProcessor {
  private static Logger logger = Logger.getLogger(PageScoreProcessor.class);

  /**
   * Bound with four parameters in this order: address, score, day number, timestamp.
   */
  private String insertStatement;
  private int pageScore;
  private String pageScoreSessionParam;
  private Pattern ignorePattern = null;

  @Override
  public void init(Properties initProperties) throws ScenarioInitializationException {
    super.init(initProperties);
    insertStatement = initProperties.getProperty("insert.statement", "");
    if (insertStatement.length() == 0) {
      throw new ScenarioInitializationException("Mandatory config param \"insert.statement\" is missed.");
    }
    // The default is 1. Non-numeric text makes parseInt throw NumberFormatException out of init.
    pageScore = Integer.parseInt(initProperties.getProperty("page.score", "1"));
    pageScoreSessionParam = initProperties.getProperty("page.score.session.attribute", "page_score");

    String ignorePattern = initProperties.getProperty("ignore.pattern", "");
    // matches() below requires the whole page name to match, not just a part of it.
    if ( ignorePattern.length() > 0 ) {
      try {
        this.ignorePattern = Pattern.compile(ignorePattern);
      } catch (PatternSyntaxException e) {
        throw new ScenarioInitializationException("Config param \"ignore.pattern\" regexp syntax error.", e);
      }
    }
  }

  public void process(Session data, Message request) throws ProcessingException {
    if (logger.isDebugEnabled()) {
      logger.debug("PageScoreProcessor.process(" + data.getAbonent() + ')');
    }
    // An ignored page returns before the session attribute is read, so a pending override stays
    // for the next page that is not ignored.
    if ( ignorePattern != null && data.getPage() != null && ignorePattern.matcher(data.getPage()).matches() ) {
      if (logger.isDebugEnabled()) {
        logger.debug ("Page " + data.getPage() + " is ignored");
      }
      return;
    }

    // -1 marks "no usable value". An attribute holding -1 or "-1" is therefore treated like
    // unparseable text and gets a warning and the default. Types other than Integer and String
    // also fall back to the default.
    int score = -1;
    Object sessionScore = data.getAttribute(pageScoreSessionParam);
    if ( sessionScore != null ) {
      if ( sessionScore instanceof Integer ) {
        score = (Integer)sessionScore;
      }
      if ( sessionScore instanceof String ) {
        try {
          score = Integer.parseInt((String)sessionScore);
        } catch (NumberFormatException e) { /* handled below as an illegal value */ }
      }
      // The attribute is removed whether or not it parsed. An override therefore applies to one
      // page only, and it is gone even if the insert below fails.
      data.removeAttribute(pageScoreSessionParam);
      if ( score == -1) { // attribute exists but could not be parsed
        logger.warn("Illegal value of page_score session attribute: " + sessionScore + ", default value (" + pageScore + ") will be used.");
        score = pageScore;
      }
    } else {
      score = pageScore;
    }
    
    // Zero, or any negative other than -1, writes no row. For example, "0" skips the insert, and
    // the attribute has still been removed.
    if ( score > 0 ) {
      Connection con = null;
      PreparedStatement stmt = null;
      try {
        con = getConnection();
        stmt = con.prepareStatement(insertStatement);
        stmt.setString(1, data.getAbonent().getAddress());
        stmt.setInt(2, score );
        Calendar now = new GregorianCalendar();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. For example, month 3 day 5 adds 100*3+5 =
        // 305 to 10000*year, so the number ends in 0305.
        int month = now.get(Calendar.MONTH)+1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        stmt.setInt(3, 10000*year+100*month+day);
        stmt.setTimestamp(4,new Timestamp(now.getTimeInMillis()));
        stmt.executeUpdate();
        // commit is called unconditionally. An SQLException, including one from commit, is logged,
        // and process returns normally.
        con.commit();
        if (logger.isDebugEnabled()){
          logger.debug("Added " + score + " point to abonent " + data.getAbonent() + " score");
        }
      } catch (SQLException e) {
        logger.error("Error occured while adding score " + score + " for abonent " + data.getAbonent(), e);
      } finally {
        if(stmt!=null){
          try{stmt.close();
          } catch(SQLException e){
            logger.error("Error at close Statement: "+e,e);
          }
        }
        if(con!=null){
          try{
            con.close();
          } catch(SQLException e){
            logger.error("Error at close Connection: "+e,e);
          }
        }
      }
    } else if (logger.isDebugEnabled()){
      logger.debug("Abonent " + data.getAbonent() + " score is not is not increased.");
    }
  }
}
