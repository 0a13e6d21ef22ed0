/*
 * Sends the scenario back to the previous page by popping page names off a Stack held in the
 * session attribute pages.back.stack. This class only pops, so other code must push the pages onto
 * that stack.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Properties;
import java.util.Stack;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.Jump;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class BackStackExecutor implements Executor {
  private static Logger logger = Logger.getLogger(BackStackExecutor.class);
  
  public static final String BACK_STACK_ATTRIBUTE="pages.back.stack";

  public void init(Properties properties) throws ScenarioInitializationException {

  }

  public ExecutorResponse execute(Session state, Message request) throws ExecutingException {
    
    Stack backStack=(Stack)state.getAttribute(BACK_STACK_ATTRIBUTE);
    
    // A missing stack fails the execution instead of falling back to some default page.
    if(backStack==null)
      throw new  ExecutingException("back stack is not found in scenario state attributes under name "+BACK_STACK_ATTRIBUTE);

    // First element is curpage, second element is page to jump back to
    backStack.pop(); 
    // The stack needs at least two entries, or pop throws EmptyStackException. With [A, B, C] and
    // C on top, C is dropped, B becomes the jump target and [A] remains.
    String backPage=(String)backStack.pop();
    logger.debug("Got "+backPage+" from back stack, jumping...");
    
    return new ExecutorResponse(new Jump(backPage, null));
  }

}
