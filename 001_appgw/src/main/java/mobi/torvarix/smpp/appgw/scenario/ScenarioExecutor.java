/*
 * Runs one incoming message through a session's scenario and builds the reply. execute wraps exec
 * with the scenario's request pre- and post-processors. exec chooses the target page from the
 * session state: a new session, a restore, a reuse, a restore after error, or a command typed on
 * the current page. prepareResponse then fills an ExecutorResponse from the page's executor or
 * segments and follows jumps through jump, which calls back into prepareResponse. The session is
 * shared state throughout, and its current page, saved attributes and end flag change as pages are
 * entered.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.sql.SQLException;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.session.Session;
import mobi.torvarix.smpp.appgw.util.Utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScenarioExecutor {

  private static Logger logger = Logger.getLogger(ScenarioExecutor.class);

  /**
   * Chooses how prepareResponse and jump save attributes. Under RESTORE they save only on the
   * session's last static page; under any other value they save on every page that is not a
   * feature-support page.
   */
  private Session.Existent existentSessionStrategy = Session.Existent.USE;

  /**
   * A failing request pre-processor aborts the message before any page runs. A failing request
   * post-processor is only logged, and the response is still returned. The end flag is set here
   * whenever the response closes the session, whether or not the scenario has a post-processor.
   */
  public ExecutorResponse execute(Session session, Message request) throws ExecutingException
  {
    Scenario scenario = session.getScenario();
    if(scenario.hasRequestPreProcessor()){
      try{
        scenario.getRequestPreProcessor().process(session, request);
      }
      catch(ProcessingException e){
        throw new ExecutingException(ScenarioError.PAGE_PRE_PROCESSOR_EXCEPTION, "errorCode: " + e.getErrorCode(), e);
      }
    }    
    ExecutorResponse response = exec(session, request);
    if(response.isCloseSession())
      session.setEnd(true);
    if(scenario.hasRequestPostProcessor()){
      try{
        scenario.getRequestPostProcessor().process(session, request);
      }
      catch(ProcessingException e){
        log(Level.WARN, request, session, " post-processing exception #" + e.getErrorCode(), e);
      }
    }
    return response;
  }
  /**
   * The line reads source, " sme: ", destination, then " page@scenarioId" when a session is given,
   * with message appended directly. For example, source 111, destination 222, page MAIN_PAGE,
   * scenario s1 and message " target selected: P" give "111 sme: 222 MAIN_PAGE@s1 target selected:
   * P", so callers start message with a space.
   */
  public static void log(Level level, Message request, Session session, String message){
    logger.log(
        level,
        request.getSourceAddress().toString()+" sme: "+request.getDestinationAddress()+
            (session == null ? "" : (' '+session.getPage()+'@'+session.getScenario().getId())) +
            message
    );
  }
  /**
   * Builds the same line as the four-argument form and hands the throwable to log4j, so its stack
   * trace is logged too.
   */
  public static void log(Level level, Message request, Session session, String message, Throwable th){
    logger.log(
        level,
        request.getSourceAddress().toString()+" sme: "+request.getDestinationAddress()+
            (session == null ? "" : (' '+session.getPage()+'@'+session.getScenario().getId())) +
            message,
        th
    );
  }

  /**
   * Returns the response for one message and may call itself once for each error-page redirect.
   * preProcessingResponse is filled only on the new-session path, so the restore, reuse,
   * restore-after-error and command branches always end at the plain non-empty check near the end.
   */
  private ExecutorResponse exec(Session session, Message request) throws ExecutingException
  {
    Page target = null;
    Scenario scenario = session.getScenario();
    String messageString = request.getMessage().trim();

    ScenarioPreProcessorResponse preProcessingResponse = null; // keep preprocessing response  

    // A session with no page has not entered the scenario yet, and this is the only branch that
    // runs the scenario pre-processor.
    if(session.getPage() == null){
      // 1. scenario pre-processing
      if(scenario.hasPreProcessor()){
        try{
          preProcessingResponse = scenario.getPreProcessor().process(session, request);
        }
        catch(ScenarioPreProcessingException e){
          throw new ExecutingException(ScenarioError.SCENARIO_PRE_PROCESSOR_EXCEPTION, "errorCode: " + e.getErrorCode(), e);
        }
        // A pre-processor that says stop ends the exchange here: its message is the whole reply,
        // the response closes the session, and no page is run.
        if(preProcessingResponse != null && !preProcessingResponse.isContinueExecuting()){
          // we should stop executing, return preProcessing object
          return new ExecutorResponse(true, new Message[] {preProcessingResponse.getPreProcessingObject()});
        }
      }

      // 1.1 session restored after preprocessing
      if(session.getPage() != null){
        if(logger.isDebugEnabled())
          log(Level.DEBUG, request, session, " is start after pre-processing.");
        // The pre-processor may have set a page on the session, and that page is then entered
        // directly instead of being looked up by shortcut.
        target = scenario.getPageById(session.getPage());
      }
      else {
        if(logger.isDebugEnabled())
          log(Level.DEBUG, request, session, " is start after pre-processing (default).");
        // A non-empty trimmed message on a new session is read as a shortcut. The lookup yields
        // both a page and a command text, and the request message is replaced by that command so
        // the page sees it as input. An empty message starts at MAIN_PAGE instead.
        if(messageString.length() != 0){
          // look up the target page by short cut
          Scenario.PageShortCutResult res = scenario.getPageByShortCut(messageString);
          target = res.page;
          if(target == null)
            throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND, "Short cut not found: " + messageString);
          request.setMessage(res.command);
        }
        else {
          session.setPage("MAIN_PAGE");
          target = scenario.getPageById(session.getPage());
        }
      }

      // Catches a page id set by the pre-processor, or MAIN_PAGE, that the scenario does not
      // define.
      if(target == null)
        throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND);
    }
    else if(session.isRestore()){
      if(logger.isDebugEnabled())
        log(Level.DEBUG, request, session, " restore session on last static page: " + session.getLastStaticPage());
      // The boolean tells restore whether the stored page is the CONTINUE_OR_FIRST_PAGE marker.
      // The page is read again only after restore returns, so whatever page restore leaves is the
      // one entered.
      session.restore(session.getPage().equals("CONTINUE_OR_FIRST_PAGE"));
      target = scenario.getPageById(session.getPage());
      if(target == null)
        throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND);
    }
    else if(session.isUsedOldOne()){
      if(logger.isDebugEnabled())
        log(Level.DEBUG, request, session, " USE_EXISTENT session on page: " + session.getPage());
      // Works like the restore branch: the marker test is passed in, and the page is read after
      // useOldOne returns.
      session.useOldOne(session.getPage().equals("CONTINUE_OR_FIRST_PAGE"));
      target = scenario.getPageById(session.getPage());
      if(target == null)
        throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND);
    }
    else if(session.isRestoreAfterError()){
      if(logger.isDebugEnabled())
        log(Level.DEBUG, request, session, " error command restore session on page: " + session.getPage());
      // The recursive call from the unknown-command path lands here with the page already set to
      // the error page id.
      session.restoreAfterError();
      target = scenario.getPageById(session.getPage());
      if(target == null)
        throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND);
    }
    // 2. process a message on a session page
    else {
      // get session page
      Page current = scenario.getPageById(session.getPage());
      if(current == null)
        throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND);
      // A final page accepts no further commands, so input on it is an error rather than a new
      // transition.
      if(current.isFinal())
        throw new ExecutingException(ScenarioError.PAGE_IS_FINAL, session.getPage());
      // The page's command type pattern extracts the command token from the trimmed message. That
      // token, not the raw text, is then matched against the page's commands.
      String parsedCommand = Utils.parseCommand(messageString, current.getCommandType().getPattern());
        if(logger.isDebugEnabled())
            log(Level.DEBUG, request, session, " command \""+messageString+"\" parsed with pattern \"" +
                current.getCommandType().getPattern().pattern()+"\", result: \""+parsedCommand+'"');
      Command command = current.getCommand(parsedCommand);
      if(command == null){

        // invalid message on session page
        // get error page
        Page errorPage = current.getErrorPageId() != null ? scenario.getPageById(current.getErrorPageId()) : null;

        // Only a page flagged as an error page is used. A missing error page id, or a target that
        // is not an error page, falls through to UNAVAILABLE_COMMAND.
        if(errorPage != null && errorPage.isErrorPage()){
          // go to error page
          log(Level.WARN, request, session, " command not found \""+messageString+"\", executing error page: " + errorPage.getId());
          // This flag makes the re-entered exec take the restore-after-error branch. The request
          // processors stay with execute, which runs them once.
          session.setRestoreAfterError(true);
          session.setPage(current.getErrorPageId());
          return exec(session, request); // RECURSIVE CALL!
        }

        throw new ExecutingException(ScenarioError.UNAVAILABLE_COMMAND, "Command \"" + messageString + "\" not found");
      }

      // 2.1 call page post-processor
      if(current.hasPostProcessor()){
        // The current page's post-processor runs as the page is left, and its failure is only
        // logged. After it, the trimmed message is stored under the page's question number, and
        // the command's target page is looked up.
        try{
          current.getPostProcessor().process(session, request);
        }
        catch(ProcessingException e){
          log(Level.WARN, request, session, " post-processing exception #" + e.getErrorCode(), e);
        }
      }
      // 2.2 set answer attribute
      session.setAttribute(new Integer(current.getQuestion()), messageString);
      // 2.3 set target page as a current
      target = scenario.getPageById(command.getTargetPage());
      if(target == null)
        throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND, "Target not found: " + command.getTargetPage());
    }

    if(logger.isDebugEnabled())
      log(Level.DEBUG, request, session, " target selected: " + target.getId());

    ExecutorResponse response = new ExecutorResponse();

    // Depth starts at 0, and prepareResponse increments it on every page entered, including jump
    // targets.
    prepareResponse(response, target, session, request, 0);

    // The end flag and the scenario post-processor apply here only when the scenario has a
    // post-processor. In either case execute sets the end flag after exec returns.
    if(response.isCloseSession() && scenario.hasPostProcessor()){
      session.setEnd(true);
      try{
          scenario.getPostProcessor().process(session, request);
      }
      catch(ProcessingException e){
          log(Level.WARN, request, session, " post-processing exception #" + e.getErrorCode(), e);
      }
    }

    // Without pre-processor output, an empty page reply is an error. Otherwise the pre-processor
    // response decides the result. An empty reply either throws or becomes a closing reply holding
    // its message, depending on exceptionIfEmpty. A closing reply is kept if replaceIfFinal is
    // set, and otherwise replaced. An open reply gets its message appended under ADD_AS_ARRAY, and
    // under any other destination is replaced by an open reply holding only that message.
    if(preProcessingResponse == null){
      if(response.isEmpty())
        throw new ExecutingException(ScenarioError.PAGE_IS_EMPTY);
      return response;
    }

    if(response.isEmpty()){
      if(preProcessingResponse.isExceptionIfEmpty())
        throw new ExecutingException(ScenarioError.PAGE_IS_EMPTY);
      else
        return new ExecutorResponse(true, new Message[] {preProcessingResponse.getPreProcessingObject()});
    }

    if(response.isCloseSession()){
      if(preProcessingResponse.isReplaceIfFinal())
        return response;
      else
        return new ExecutorResponse(true, new Message[] {preProcessingResponse.getPreProcessingObject()});
    }

    // exist response can unite with preprocessing response
    if(preProcessingResponse.getPageDestination() == ScenarioPreProcessorResponse.ADD_AS_ARRAY){
      response.add(preProcessingResponse.getPreProcessingObject());
      return response;
    }
    else{
      // by default
      log(Level.WARN, request, session, " executing not empty response will be replaced by preprocessing response by rules");
      return new ExecutorResponse(false, new Message[] {preProcessingResponse.getPreProcessingObject()});
    }

  }

  /**
   * The session page is set first, so saved attributes, processors, executors and log lines all
   * see the target. depth counts the pages entered in one exchange and is checked against the
   * scenario's page count. With 3 pages, for example, entries at depths 1 to 3 pass and a fourth
   * nested entry throws JUMP_CYCLE_DETECTED.
   */
  private void prepareResponse(ExecutorResponse response, Page target, Session session, Message request, int depth) throws ExecutingException
  {
    session.setPage(target.getId());
    if(++depth > 1 && logger.isDebugEnabled())
      log(Level.DEBUG, request, session, " recursive call of prepareResponse(...) method. Depth: " + depth);
    if(depth > session.getScenario().getPageCount())
      throw new ExecutingException(ScenarioError.JUMP_CYCLE_DETECTED);

    // Attributes are saved on entering the page, following the strategy rule described at the
    // field.
    if(!session.isFeatureSupportPage() && 
       (existentSessionStrategy != Session.Existent.RESTORE || session.getPage().equals(session.getLastStaticPage()))){
      session.saveAttibutes();
    }

    if(target.hasPreProcessor()){
      try{
        target.getPreProcessor().process(session, request);
      }
      catch(ProcessingException e){
        throw new ExecutingException(ScenarioError.PAGE_PRE_PROCESSOR_EXCEPTION, "errorCode: " + e.getErrorCode(), e);
      }
    }

    try{
      // The close flag is reset to this page's finality, so a jump to a final page closes the
      // response and a jump to a non-final page clears the flag. Executor results can only raise
      // it afterwards.
      response.setCloseSession(target.isFinal());

      if(target.hasExecutor()){
        // Timing is taken only when debug logging is on; otherwise execCall stays 0, and the
        // duration is logged only under debug.
        long execCall = (logger.isDebugEnabled() ? System.currentTimeMillis() : 0L);
        try{
          ExecutorResponse r = target.getExecutor().execute(session, request);
          if(r == null || r.isEmpty())
            throw new ExecutingException(ScenarioError.PAGE_EXECUTOR_EMPTY_RESPONSE);
          // A page executor's jump replaces its own output: none of r's messages are added, and
          // the method returns once the jump target has been filled in.
          if(r.getJump() != null){
            jump(r.getJump(), session, request, response, depth);
            return;
          }
          if(r.isCloseSession() && !response.isCloseSession()){
              response.setCloseSession(true);
          }
          response.add(r);
        }
        catch(SQLException e){
          // Database failures from executors surface as an ExecutingException with the
          // SQLException as its cause.
          throw new ExecutingException(e);
        }
        finally{
          if(logger.isDebugEnabled())
            log(Level.DEBUG, request, session, " executed " + target.getExecutor().getClass().getName() + " at " + (System.currentTimeMillis() - execCall) + "ms.");
        }
      }
      else{
        // Static segments add their content in order, and executor segments add their result. A
        // segment jump appends the target page's output, and the loop then continues with this
        // page's remaining segments, with the session page now set to the jump target.
        for(Segment s : target.getSegments()){
          if(!s.hasExecutor()){
            response.add(s.getContent());
          }
          else{
            long execCall = (logger.isDebugEnabled() ? System.currentTimeMillis() : 0L);
            try{
              ExecutorResponse r = s.getExecutor().execute(session, request);
              if(r == null || r.isEmpty())
                throw new ExecutingException(ScenarioError.SEGMENT_EXECUTOR_EMPTY_RESPONSE);
              if(r.getJump() != null){
                jump(r.getJump(), session, request, response, depth);
              }
              else {
                if(r.isCloseSession() && !response.isCloseSession()){
                  response.setCloseSession(true);
                }
                response.add(r);
              }
            }
            catch(SQLException e){
              throw new ExecutingException(e);
            }
            finally{
              if(logger.isDebugEnabled())
                log(Level.DEBUG, request, session, " executed " + s.getExecutor().getClass().getName() + " at "
                      + (System.currentTimeMillis() - execCall) + "ms.");
            }
          }
        }
      }

    } finally {
        // Runs whether the body completed or threw, so a final page always gets its end-flag check
        // and its post-processor. The end flag is set only if the close flag is still true at that
        // point.
        if(target.isFinal()){
            if(response.isCloseSession()){
                session.setEnd(true);
            }
            if(target.hasPostProcessor()){
                try{
                    target.getPostProcessor().process(session, request);
                }catch(ProcessingException e){
                    log(Level.WARN, request, session, " post-processing exception #" + e.getErrorCode(), e);
                }
            }
        }
    }
  }

  /**
   * The page being left has its attributes saved under the same rule as in prepareResponse, before
   * the page changes. Jump data, when present, becomes the request message for the target page and
   * for the rest of the exchange, including execute's request post-processor. depth is passed on
   * unchanged, and prepareResponse increments it.
   */
  private void jump(Jump jump, Session session, Message request, ExecutorResponse response, int depth) throws ExecutingException
  {
    if(session.getPage() != null &&
       !session.isFeatureSupportPage() && 
       (existentSessionStrategy != Session.Existent.RESTORE || session.getPage().equals(session.getLastStaticPage()))){
      session.saveAttibutes();
    }

    if(jump.getTarget() == null)
      throw new ExecutingException(ScenarioError.INVALID_JUMP_TARGET, " jump target is null");
    Page jumpPage = session.getScenario().getPageById(jump.getTarget());
    if(jumpPage == null)
      throw new ExecutingException(ScenarioError.PAGE_NOT_FOUND, " could not find jump target: " + jump.getTarget());
    if(jump.getData() != null)
      request.setMessage(jump.getData());
    if(logger.isDebugEnabled())
      log(Level.DEBUG, request, session, " jumping to target: " + jump.getTarget() + (jump.getData() != null ? " overriding request message: " + jump.getData() : ""));
    prepareResponse(response, jumpPage, session, request, depth);
  }

  /**
   * Affects only when attributes are saved; the default is USE.
   */
  public void setExistentSessionStrategy(Session.Existent existentSessionStrategy) {
    this.existentSessionStrategy = existentSessionStrategy;
  }

}
