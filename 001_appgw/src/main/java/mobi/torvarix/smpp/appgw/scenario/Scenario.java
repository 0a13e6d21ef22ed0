/*
 * Holds one scenario: its pages keyed by id, shortcut names mapped to pages, named resource
 * bundles, and optional processors and an error handler. The processors and the handler are loaded
 * by class name through reflection and then initialised with properties. Loading code adds pages
 * and shortcuts, then setPaths walks the command graph breadth-first from MAIN_PAGE so each
 * reachable page learns its '*'-joined command path. At run time getPageByShortCut maps an
 * incoming message to a page plus leftover command text, falling back to the wrong-shortcut page.
 * activate only succeeds once pages exist, and validate checks reachability for the USSD and SMS
 * modes before delegating to each page.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundle;

public class Scenario {

  //стартовая страница
  public final static String DEFAULT_STARTPAGE_ID = "MAIN_PAGE";

  //поддрежка ussd
  public enum USSD {
      /**
       * дейтсвие не поддерживается
       */
      NO,
      /**
       * поддержка ussdPhase1
       */
      PHASE1,
      /**
       * поддержка ussdPhase2
       */
      PHASE2
  }

  //поддержка sms
  public enum SMS {
      /**
       * дейтсвие не поддерживается
       */
      NO,
      /**
       * поддержка sms
       */
      YES,
      /**
       * поддержка ussd_ni с обратной отправкой sms
       */
      USSDNI,
      /**
       * расширенный режим USSDNI
       */
      USSDNIPLUS
  }

  private String id = null;
  /**
   * Stored and returned only; nothing in this class resolves it to a page.
   */
  private String globalErrorPage = null;
  /**
   * Page id used by getPageByShortCut when no shortcut matches; only whether an id is set, not
   * whether the page exists, decides the fallback.
   */
  private String wrongShortcutPage = null;
  private boolean active = false;

  private ScenarioPreProcessor preProcessor = null;
  private ScenarioStateProcessor postProcessor = null;
  private ScenarioStateProcessor requestPreProcessor = null;
  private ScenarioStateProcessor requestPostProcessor = null;
  private ErrorHandler errorHandler = null;

  /**
   * Keyed by page id; adding a page whose id is already present replaces the earlier one.
   */
  private Map<String,Page> pages = new HashMap<String,Page>(5);
  /**
   * Maps a shortcut name to its target page; a repeated name replaces the earlier mapping.
   */
  private Map<String,Page> shortCuts = new HashMap<String,Page>(5);

  /**
   * May be swapped for any map, including null, by setResources.
   */
  private Map<String,ScenarioResourceBundle> resources = new HashMap<String,ScenarioResourceBundle>(2);

  /**
   * Kept untrimmed only so toString can print the configured class names.
   */
  private String preProcessorName = null;
  private String postProcessorName = null;
  private String requestPreProcessorName = null;
  private String requestPostProcessorName = null;
  private String errorHandlerName = null;

  private USSD ussd = USSD.NO;
  private SMS sms = SMS.NO;

  private boolean loadError = false;

  public Scenario(String id, USSD ussd, SMS sms) {
    this.id = id;
    this.ussd = ussd;
    this.sms = sms;
  }

  /**
   * With a null or blank name nothing changes. Otherwise the trimmed name is loaded. A public
   * no-argument getInstance method supplies the instance if the class or a supertype has one, else
   * the public no-argument constructor does. init then receives the properties. Any failure other
   * than ScenarioInitializationException is wrapped with the class name, e.g. class not found,
   * wrong type, or a constructor error.
   */
  protected void setPreProcessor(String preProcessor, Properties initProperties) throws ScenarioInitializationException {
    if (preProcessor != null && preProcessor.trim().length() != 0) {
      try{
        Class c = Class.forName(preProcessor.trim());
        try {
          Method getInstance = c.getMethod("getInstance");
          this.preProcessor = (ScenarioPreProcessor) getInstance.invoke(c);
        } catch (NoSuchMethodException e) {
          this.preProcessor = (ScenarioPreProcessor)c.newInstance();
        }
        this.preProcessor.init(initProperties);
        preProcessorName = preProcessor;
      } catch (Exception e) {
        // Rethrown as is so an exception raised by init is not wrapped a second time.
        if (e instanceof ScenarioInitializationException) {
          throw (ScenarioInitializationException) e;
        }
        throw new ScenarioInitializationException("Could not initialize ScenarioPreProcessor \""+preProcessor.trim()+"\".", e);
      }
    }
  }

  /**
   * Same loading rules as setPreProcessor, for the processor returned by getPostProcessor.
   */
  protected void setPostProcessor(String postProcessor, Properties initProperties) throws ScenarioInitializationException {
    if (postProcessor != null && postProcessor.trim().length() != 0) {
      try {
        Class c = Class.forName(postProcessor.trim());
        try {
          Method getInstance = c.getMethod("getInstance");
          this.postProcessor = (ScenarioStateProcessor) getInstance.invoke(c);
        } catch (NoSuchMethodException e) {
          this.postProcessor = (ScenarioStateProcessor) c.newInstance();
        }
        this.postProcessor.init(initProperties);
        postProcessorName = postProcessor;
      } catch (Exception e) {
        if (e instanceof ScenarioInitializationException) {
          throw (ScenarioInitializationException) e;
        }
        throw new ScenarioInitializationException("Could not initialize ScenarioPostProcessor \""+postProcessor.trim()+"\".", e);
      }
    }
  }

  /**
   * Same loading rules as setPreProcessor, stored as the request pre-processor.
   */
  protected void setRequestPreProcessor(String preProcessor, Properties initProperties) throws ScenarioInitializationException {
    if (preProcessor != null && preProcessor.trim().length() != 0) {
      try{
        Class c = Class.forName(preProcessor.trim());
        try {
          Method getInstance = c.getMethod("getInstance");
          this.requestPreProcessor = (ScenarioStateProcessor) getInstance.invoke(c);
        } catch (NoSuchMethodException e) {
          this.requestPreProcessor = (ScenarioStateProcessor)c.newInstance();
        }
        this.requestPreProcessor.init(initProperties);
        requestPreProcessorName = preProcessor;
      } catch (Exception e) {
        if (e instanceof ScenarioInitializationException) {
          throw (ScenarioInitializationException) e;
        }
        throw new ScenarioInitializationException("Could not initialize ScenarioRequestPreProcessor \""+preProcessor.trim()+"\".", e);
      }
    }
  }

  /**
   * Same loading rules as setPreProcessor, stored as the request post-processor.
   */
  protected void setRequestPostProcessor(String postProcessor, Properties initProperties) throws ScenarioInitializationException {
    if (postProcessor != null && postProcessor.trim().length() != 0) {
      try {
        Class c = Class.forName(postProcessor.trim());
        try {
          Method getInstance = c.getMethod("getInstance");
          this.requestPostProcessor = (ScenarioStateProcessor) getInstance.invoke(c);
        } catch (NoSuchMethodException e) {
          this.requestPostProcessor = (ScenarioStateProcessor) c.newInstance();
        }
        this.requestPostProcessor.init(initProperties);
        requestPostProcessorName = postProcessor;
      } catch (Exception e) {
        if (e instanceof ScenarioInitializationException) {
          throw (ScenarioInitializationException) e;
        }
        throw new ScenarioInitializationException("Could not initialize ScenarioRequestPostProcessor \""+postProcessor.trim()+"\".", e);
      }
    }
  }

  /**
   * Same loading rules as setPreProcessor, for the error handler.
   */
  protected void setErrorHander(String errorHandler, Properties initProperties) throws ScenarioInitializationException {
    if (errorHandler != null && errorHandler.trim().length() != 0) {
      try {
        Class c = Class.forName(errorHandler.trim());
        try {
          Method getInstance = c.getMethod("getInstance");
          this.errorHandler = (ErrorHandler) getInstance.invoke(c);
        } catch (NoSuchMethodException e) {
          this.errorHandler = (ErrorHandler) c.newInstance();
        }
        this.errorHandler.init(initProperties);
        errorHandlerName = errorHandler;
      } catch (Exception e) {
        if (e instanceof ScenarioInitializationException) {
          throw (ScenarioInitializationException) e;
        }
        throw new ScenarioInitializationException("Could not initialize ErrorHandler \""+errorHandler.trim()+"\".", e);
      }
    }
  }

  /**
   * Keeps the given map itself, so later changes by the caller are seen here; null makes
   * getResourcesBundle return null for every name.
   */
  protected void setResources(Map<String,ScenarioResourceBundle> resources) {
    this.resources = resources;
  }

  public ScenarioResourceBundle getResourcesBundle(String name) {
    if (resources == null) {
      return null;
    }
    return resources.get(name);
  }

  public String getId() {
    return id;
  }

  public USSD getUssd() {
    return ussd;
  }

  public SMS getSms() {
    return sms;
  }

  /**
   * A null page or one without an id is ignored silently.
   */
  protected void addPage(Page page) {
    if (page != null && page.getId() != null) {
      pages.put(page.getId(), page);
    }
  }

  /**
   * Skipped unless both the name and the target page are set; the target is the Page object
   * itself, not an id.
   */
  protected void addShortCut(ShortCut shortCut) {
    if (shortCut != null && shortCut.getName() != null && shortCut.getPage() != null) {
      shortCuts.put(shortCut.getName(), shortCut.getPage());
    }
  }

  protected int getPageCount() {
    return pages == null ? 0 : pages.size();
  }

  /**
   * Gives MAIN_PAGE an empty path and marks it visited, then hands the first level to
   * setLevelPath. Example: MAIN_PAGE with command "1" to page A, and A with command "2" to page B,
   * yields "" for MAIN_PAGE, "1" for A and "1*2" for B. Pages not reachable from MAIN_PAGE keep
   * whatever path they had.
   */
  protected void setPaths() {
    List checkPagesLoop = new LinkedList();
    Page root = getPageById(DEFAULT_STARTPAGE_ID);
    if (root == null) {
      return;
    }
    root.setPathToRoot("");
    checkPagesLoop.add(root.getId());
    List level = new LinkedList();
    level.add(root.getId());
    setLevelPath(level, checkPagesLoop);
  }

  /**
   * Breadth-first step. For each page of the current level it follows every command, assigns the
   * path and queues the target for the next level, then recurses until a level adds nothing. The
   * shared visited list stops cycles and lets a page keep the first path found. So a shallower
   * path beats a deeper one, and at equal depth the command met first in iteration order wins.
   */
  private void setLevelPath(List level, List controlList) {
    List nextLevel = new LinkedList();
    for (Object o : level) {
      Page p = null;
      Page parent = getPageById((String) o);
      for (Iterator iterator = parent.getCommandNames(); iterator.hasNext(); ) {
        String name = (String) iterator.next();
        p = getPageById(parent.getCommand(name).getTargetPage());
        // A command pointing to an unknown page id is skipped rather than failing.
        if (p == null || controlList.contains(p.getId())) {
          continue;
        }
        // Children of the root get the bare command name because the root's path is empty; deeper
        // pages join with '*', e.g. "1*2".
        p.setPathToRoot((parent.getPathToRoot().length() == 0) ? name : parent.getPathToRoot()+'*'+name);
        controlList.add(p.getId());
        nextLevel.add(p.getId());
      }
    }
    if(!nextLevel.isEmpty()) {
      setLevelPath(nextLevel,controlList);
    }
  }

  public Page getPageById(String id) {
    return pages.get(id);
  }

  /**
   * Result of getPageByShortCut: the matched page or null, the message prefix tried last, and the
   * text after it, which stays null when the whole message matched.
   */
  public static class PageShortCutResult {
      public Page page;
      public String shortcut;
      public String command;
  }

  /**
   * The message must not be null. The whole message is tried first, then the part after the last
   * '*' is cut off repeatedly. Since the shortcut is a prefix of the message, the same index
   * splits the message, so command holds everything after the matched prefix. Example with
   * shortcut "5": "5*3*1" and "5*3" fail, then "5" matches with command "3*1". If nothing matches
   * and a wrong-shortcut id is set, command becomes the full message and page is that page, or
   * null for an unknown id.
   */
  public PageShortCutResult getPageByShortCut(String message) {
    PageShortCutResult result = new PageShortCutResult();
    result.shortcut = message;
    int idx = message.length();
    result.page = shortCuts.get(result.shortcut);
    while (result.page == null && (idx = result.shortcut.lastIndexOf('*')) != -1) {
      result.shortcut = message.substring(0, idx);
      result.command = message.substring(idx + 1);
      result.page = shortCuts.get(result.shortcut);
    }

    if (result.page == null && hasWrongShortcutPage()) {
      result.command = message;
      result.page = getPageById(wrongShortcutPage);
    }

    return result;
  }

  public boolean isActive() {
    return active;
  }

  /**
   * An empty scenario stays inactive and returns false; otherwise it becomes active and true is
   * returned, also on repeat calls.
   */
  protected boolean activate() {
    if ( !active && !pages.isEmpty()) {
      active = true;
    }
    return active;
  }

  protected void deactivate() {
    active = false;
  }

  public boolean containsShortCut( String shortCut) {
    return shortCuts.containsKey(shortCut);
  }

  public ScenarioPreProcessor getPreProcessor() {
    return preProcessor;
  }

  public ScenarioStateProcessor getPostProcessor() {
    return postProcessor;
  }

  public ScenarioStateProcessor getRequestPreProcessor() {
    return requestPreProcessor;
  }

  public ScenarioStateProcessor getRequestPostProcessor() {
    return requestPostProcessor;
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  public boolean hasPreProcessor() {
    return preProcessor != null;
  }

  public boolean hasPostProcessor() {
    return postProcessor != null;
  }

  public boolean hasRequestPreProcessor() {
    return requestPreProcessor != null;
  }

  public boolean hasRequestPostProcessor() {
    return requestPostProcessor != null;
  }

  public boolean hasErrorHandler() {
    return errorHandler != null;
  }

  public String getGlobalErrorPage() {
    return globalErrorPage;
  }

  public void setGlobalErrorPage(String globalErrorPage) {
    this.globalErrorPage = globalErrorPage;
  }

  /**
   * Checks only that an id was set, not that a page with that id exists.
   */
  public boolean hasWrongShortcutPage() {
    return wrongShortcutPage != null;
  }

  public String getWrongShortcutPage() {
    return wrongShortcutPage;
  }

  protected void setWrongShortcutPage(String wrongShortcutPage) {
    this.wrongShortcutPage = wrongShortcutPage;
  }

  /**
   * Prints a CRLF-terminated header, one line per configured processor or handler, each page's own
   * text, then the shortcut table. Pages and shortcuts appear in hash map iteration order, not
   * sorted.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(128);

    sb.append("SCENARIO: ID=").append(id).append("; active=").append(active ? "YES" : "NO").append("; USSD=").append(ussd).append("; SMS=").append(sms).append("\r\n");
    if (hasPreProcessor()) {
      sb.append("PRE-PROCESSOR: ").append(preProcessorName).append("\r\n");
    }
    if (hasPostProcessor()) {
      sb.append("POST-PROCESSOR: ").append(postProcessorName).append("\r\n");
    }
    if (hasRequestPreProcessor()) {
      sb.append("REQUEST-PRE-PROCESSOR: ").append(requestPreProcessorName).append("\r\n");
    }
    if (hasRequestPostProcessor()) {
      sb.append("REQUEST-POST-PROCESSOR: ").append(requestPostProcessorName).append("\r\n");
    }
    if (hasErrorHandler()) {
      sb.append("ERROR HANDLER: ").append(errorHandlerName).append("\r\n");
    }
    for (Page page : pages.values()) {
      sb.append(page.toString());
    }

    if (!shortCuts.isEmpty()) {
      sb.append("\r\n");
      for (Map.Entry<String,Page> entry : shortCuts.entrySet()) {
        sb.append("SHORT CUT: key #").append(entry.getKey()).append("; value #").append(entry.getValue().getId()).append("\r\n");
      }
    }

    sb.append("\r\nEND_SCENARIO\r\n");

    return sb.toString();
  }

  /**
   * This changes state. A scenario in SMS mode USSDNI or USSDNIPLUS without USSD PHASE2 gets a
   * warning and has its sms mode set to NO. Example: USSD NO with SMS USSDNIPLUS yields that
   * warning and then the unreachable error, while USSD PHASE1 with SMS USSDNI yields only the
   * warning. An empty scenario yields an error and no page checks. The closing INFO line is added
   * in every case, errors or not.
   */
  public List<ValidationMessage> validate(String smeAddress, ScenarioErrorReporter reporter) {
    List<ValidationMessage> result = new ArrayList<ValidationMessage>(10);
    if( (sms==SMS.USSDNI || sms==SMS.USSDNIPLUS) && ussd!=USSD.PHASE2) {
      result.add(new ValidationMessage(ValidationMessage.Type.WARNING, smeAddress+" scenarios. Scenario #"+id+" is unreachable via SMS."));
      sms = SMS.NO;
    }
    if (ussd == USSD.NO && sms == SMS.NO) {
      result.add(new ValidationMessage(ValidationMessage.Type.ERROR, smeAddress+" scenarios. Scenario #"+id+" is unreachable."));
    }
    if (pages.isEmpty()) {
      result.add(new ValidationMessage(ValidationMessage.Type.ERROR, smeAddress+" scenarios. Scenario #"+id+" is empty."));
    }
    else {
      // Each page's messages are appended in map iteration order; smeAddress, id and reporter are
      // only passed through.
      for (Page page : pages.values()) {
        result.addAll(page.validate(smeAddress, id, reporter));
      }
    }

    result.add(new ValidationMessage(ValidationMessage.Type.INFO, smeAddress+" scenarios. Scenario #"+id+" validated."));
    return result;
  }

  public boolean isLoadError() {
    return loadError;
  }

  public void setLoadError(boolean loadError) {
    this.loadError = loadError;
  }
}
