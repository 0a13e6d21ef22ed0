/*
 * Renders a list of command and text items as pages that each fit into one USSD or SMS message.
 * The page start and a stack of earlier page starts are kept in session attributes. init reads the
 * command strings, the separator and the size limits for each encoding once. On each request,
 * execute either builds a page from the stored position or passes the user's choice on as a jump.
 * Subclasses supply the items through getList, which runs on every page build. A session's first
 * call always renders from item 0, because a missing position attribute makes the request text
 * count as empty.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.api.types.UssdServiceOp;
import mobi.torvarix.smpp.api.util.Translit;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.Jump;
import mobi.torvarix.smpp.appgw.scenario.ScenarioError;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

/**
 * Исполнитель делающий псевдопостраничный вывод списков.
 * В основе лежит список команлд и списков строк, из которых можно сконструировать список результатов,
 * такой, чтоб уложиться в заданный размер.
 *
 * Постраничный вывод:
 *
 * Вывод списка начинается с первого элемента списка. По-умолчанию, на кажыдй странице отображаеются
 * максимально возможное количество строк.
 *
 * <страница>
 * ------------
 * <строка 1>
 * <строка 2>
 * ....
 * <строка N>
 * <следующая страница>
 * <предыдущая страница>
 * ------------
 *
 * при этом строки содержат комманду выбора и собственно текст строки. Команда и текст разделены
 * пробелом (это можно изменить в параметрах). По этим командам происходит переход по списку, либо
 * на новую страницу, либо на дальнейшие шаги сценария.
 *
 */
public abstract class PagedExecutorBase extends ResourcesExecutorBase {

  /**
   * Session attribute keys are derived from the resource prefix, so executors with different
   * prefixes keep separate paging state within one session.
   */
  private String posAttrName;
  private String pagesAttrName;

  private String nextPageCommand;
  private String prevPageCommand;
  private String commandSeparator;
  private String chosenPage;

  /**
   * Navigation lines are built once together with their lengths. The Latin variants are used while
   * a page holds only text without high-bit characters, and the plain ones once any item on the
   * page has such characters.
   */
  private String nextPageLine;
  private int nextPageLineSize;
  private String prevPageLine;
  private int prevPageLineSize;
  private String nextPageLatinLine;
  private int nextPageLatinLineSize;
  private String prevPageLatinLine;
  private int prevPageLatinLineSize;

  /**
   * Character budgets for each message kind (PSSR indication, other USSD, SMS) and each encoding.
   * A default stays in place when its setting is missing or is not a number.
   */
  private int maxLatinPSSRChars = 142;
  private int maxLatinUSSRChars = 160;
  private int maxLatinSMSChars = 140;
  private int maxUcs2PSSRChars = 67;
  private int maxUcs2USSRChars = 80;
  private int maxUcs2SMSChars = 70;

  @Override
  public void init(Properties properties) throws ScenarioInitializationException {
    super.init(properties);
    posAttrName = getResourcePrefix()+".pos";
    pagesAttrName = getResourcePrefix()+".pages";
    
    String nextPage = getString("nextPage");
     nextPageCommand = getString("nextPageCommand");
    String prevPage = getString("prevPage");
    prevPageCommand = getString("prevPageCommand");
    chosenPage = getString("chosenPage");
    
    // An empty configured separator falls back to one space, so the command and the text stay
    // apart.
    commandSeparator = getString("commandSeparator");
    if(commandSeparator.length()==0) commandSeparator=" ";
    
    nextPageLine = nextPageCommand+commandSeparator+ nextPage;
    nextPageLineSize = nextPageLine.length();
    prevPageLine = prevPageCommand+commandSeparator+ prevPage;
    prevPageLineSize = prevPageLine.length();
    
    // When the next-page line contains high-bit characters, a Latin alternative is taken from
    // "nextPageLatin" or, if that is absent, transliterated. This lets Latin-only pages keep the
    // larger Latin budget.
    if(Translit.hasHighBit(nextPageLine)) {
      try{
        String s = getString("nextPageLatin");
        nextPageLatinLine = nextPageCommand+commandSeparator+s;
      } catch (ScenarioInitializationException e1) {
        nextPageLatinLine = nextPageCommand+commandSeparator+Translit.system.translit(nextPage);
      }
    } else {
      nextPageLatinLine = nextPageLine;
    }
    nextPageLatinLineSize = nextPageLatinLine.length();
    if(Translit.hasHighBit(prevPageLine)) {
      try{
        String s = getString("prevPageLatin");
        prevPageLatinLine = prevPageCommand+commandSeparator+s;
      } catch (ScenarioInitializationException e1) {
        prevPageLatinLine = prevPageCommand+commandSeparator+Translit.system.translit(prevPage);
      }
    } else {
      prevPageLatinLine = prevPageLine;
    }
    prevPageLatinLineSize = prevPageLatinLine.length();
    
    // Each limit is parsed separately, and any failure, whether a missing value or a bad number,
    // is swallowed so that the default stays.
    try{
      maxLatinPSSRChars = Integer.parseInt(getString("maxLatinPSSRChars"));
    } catch (Throwable ignored) {}
    try{
      maxLatinUSSRChars = Integer.parseInt(getString("maxLatinUSSRChars"));
    } catch (Throwable ignored) {}
    try{
      maxUcs2PSSRChars = Integer.parseInt(getString("maxUcs2PSSRChars"));
    } catch (Throwable ignored) {}
    try{
      maxUcs2USSRChars = Integer.parseInt(getString("maxUcs2USSRChars"));
    } catch (Throwable ignored) {}

    try{
      maxLatinSMSChars = Integer.parseInt(getString("maxLatinSMSChars"));
    } catch (Throwable ignored) {}
    try{
      maxUcs2SMSChars = Integer.parseInt(getString("maxUcs2SMSChars"));
    } catch (Throwable ignored) {}

  }

  @Override public ExecutorResponse execute(Session session, Message request) throws ExecutingException {
    
    // The position attribute holds the index of the first item not yet shown. A null value means
    // paging has not started in this session.
    Integer curPosObject = (Integer)session.getAttribute(posAttrName);
    int curPos = 0;
    if(curPosObject!=null){
      curPos = curPosObject;
    }
    // Before the first page, the request text is ignored and treated as empty, so the list starts
    // from item 0.
    String requestString = curPosObject != null ? request.getMessage() : "";
    // Only empty input and the two paging commands render a page. Any other text is treated as a
    // choice.
    if(requestString.length()==0||requestString.equals(nextPageCommand) || requestString.equals(prevPageCommand))
    {

      List<PagedItem> items = getList(session, request);
      // A null list fails with PAGE_IS_EMPTY, while an empty list still renders.
      if(items == null) {
        throw new ExecutingException(ScenarioError.PAGE_IS_EMPTY);
      }

      // The stack holds the start index of each page shown, with the current page last. Going back
      // drops the current start and renders from the one before it. For example, the stack [0,5,9]
      // becomes [0,5] and the page starts at item 5.
      if(requestString.equals(prevPageCommand))
      {
        LinkedList<Integer> pagesStack = (LinkedList)session.getAttribute(pagesAttrName);
        if(pagesStack != null && !pagesStack.isEmpty())
        {
          pagesStack.removeLast();
          curPos = pagesStack.isEmpty() ? 0 : pagesStack.getLast();
        } else {
          curPos = 0;
        }
      } else if (curPos>=items.size()) {
          LinkedList<Integer> pagesStack = (LinkedList)session.getAttribute(pagesAttrName);
          if(pagesStack != null && !pagesStack.isEmpty()) {
            curPos= pagesStack.getLast();
          } else {
            curPos = 0;
          }
      } else {
        // The new page start is pushed so that a later previous-page command can return to it.
        LinkedList<Integer> pagesStack = (LinkedList)session.getAttribute(pagesAttrName);
        if(pagesStack==null) {
          pagesStack = new LinkedList<Integer>();
          session.setAttribute(pagesAttrName, pagesStack);
        }
        pagesStack.addLast(curPos);
      }

      // Room for the previous-page line is reserved only after the first page. The next-page line
      // then needs one extra character for the newline between the two lines. For example, with
      // 9-character lines, ppsize is 9 and npsize is 10.
      int ppsize = curPos==0 ? 0 : prevPageLatinLineSize;
      int npsize =
          ppsize>0 ? nextPageLatinLineSize + 1 : nextPageLatinLineSize;

      StringBuilder sb = new StringBuilder(160);
      // The budget starts at the Latin limit for the kind of message.
      int maxChars = request.hasUssdServiceOp() ?
        (request.getUssdServiceOp() == UssdServiceOp.PSSRInd ?
          maxLatinPSSRChars : maxLatinUSSRChars) :
        maxLatinSMSChars;
      boolean hiBit=false;
      for(int i= curPos; i<items.size(); i++)
      {
        PagedItem item = items.get(i);
        // The first item with high-bit characters switches the rest of the page to the UCS2 limit
        // and to the lengths of the plain navigation lines.
        if(!hiBit && Translit.hasHighBit(item.text)) {
          hiBit = true;
          maxChars = request.hasUssdServiceOp() ?
            (request.getUssdServiceOp() == UssdServiceOp.PSSRInd ?
              maxUcs2PSSRChars : maxUcs2USSRChars) :
            maxUcs2SMSChars;
          // A first page keeps ppsize at zero.
          ppsize = ppsize == 0 ? 0 : prevPageLineSize;
          npsize =
              ppsize>0 ? nextPageLineSize + 1 : nextPageLineSize;
        }

        // This is the page length if the item were appended, not counting its own trailing
        // newline.
        int expectedLen = sb.length()+item.command.length()+commandSeparator.length()+item.text.length();
        // The last item needs no next-page line, so only the previous-page line and its newline
        // are reserved. For example, with maxChars 160 and ppsize 9, the item fits when
        // expectedLen is 150 or less.
        if(i==items.size()-1){
          if(expectedLen > maxChars - ppsize- (ppsize > 0 ? 1 : 0)) {
            // Alone on its page, it is cut like any other first item, without the next line.
            if(sb.length()==0) {
              // The text is cut so that the command, separator, text and "..." fill the remaining
              // budget. curPos then moves past the item so it is not shown again.
              String cut = item.text.substring(0, maxChars - ppsize - (ppsize > 0 ? 1 : 0) - item.command.length()-commandSeparator.length()-3);
              sb.append(item.command).append(commandSeparator).append(cut).append("...");
              curPos++;
            }
            // An item that does not fit on a page already holding items starts the next page.
            break;
          }
          sb.append(item.command).append(commandSeparator).append(item.text);
        } else {
          // Items other than the last reserve one character for their own newline plus both
          // navigation lines. For example, with maxChars 160, npsize 10 and ppsize 9, the item
          // fits when expectedLen is 140 or less.
          if(expectedLen > maxChars-1 - npsize- ppsize) {
            if(sb.length()==0) {
              String cut = item.text.substring(0, maxChars-1 - npsize - ppsize - item.command.length()-commandSeparator.length()-3);
              sb.append(item.command).append(commandSeparator).append(cut).append("...").append('\n');
              curPos++;
            }
            break;
          }
          sb.append(item.command).append(commandSeparator).append(item.text).append('\n');
        }
        curPos++;
      }
      // The next-page line is added only while items remain.
      if(curPos<items.size()) {
        sb.append(hiBit ? nextPageLine : nextPageLatinLine);
      }
      // The previous-page line always goes on its own line after everything else.
      if(ppsize > 0) {
        if(sb.charAt(sb.length()-1)!='\n') {
          sb.append('\n');
        }
        sb.append(hiBit ? prevPageLine : prevPageLatinLine);
      }
      // Stores the index of the first item not shown, so that a next-page command continues from
      // there.
      session.setAttribute(posAttrName, curPos);
      return new ExecutorResponse(false,new String[]{sb.toString()});
    }
    else
    {
      // Any other input jumps to the chosenPage step with the input passed along. The stored
      // position stays as it was.
      return new ExecutorResponse(new Jump(chosenPage,requestString));
    }
  }

  protected abstract List<PagedItem> getList(Session session, Message request) throws ExecutingException;


  /**
   * command is the text a user types to pick the item. The String constructor requires a numeric
   * command because it parses the id, and Integer.parseInt throws NumberFormatException otherwise.
   */
  public static class PagedItem {
    public int id;
    public String command;
    public String text;
    public PagedItem(String command, String text) {
      this.command = command;
      this.id = Integer.parseInt(command);
      this.text = text;
    }
    /**
     * The command is derived from the id here.
     */
    public PagedItem(int id, String text) {
      this.command = String.valueOf(id);
      this.id = id;
      this.text = text;
    }
  }
}
