/*
 * Models one scenario page: a question number, content from a list of Segments or from an
 * Executor, optional pre- and post-processors, and named Commands that lead to other pages. The
 * processor and executor setters load a class by name. They get an instance from a static
 * getInstance method when the class has one, or from its no-argument constructor otherwise, and
 * then call init with the given Properties. getCommand matches the user's input against the
 * command map, falling back to a catch-all command. validate checks that the page can produce
 * content and collects each segment's own check.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class Page
{
  /** Строковый идентификатор страницы. */
  private String id = null;
  /** Номер вопроса, который задаётся на этой странице. */
  private int question = -1;

  /**
   * These stay null unless the matching setter received a non-blank class name, and the has
   * methods test exactly that.
   */
  private ScenarioStateProcessor preProcessor = null;
  private ScenarioStateProcessor postProcessor = null;
  private Executor executor = null;

  /** Сегменты. */
  private List<Segment> segments = new LinkedList<Segment>();
  
  /** Команды. */
  private Map<String,Command> commands = new HashMap<String,Command>(5);

  /** Имя класса PreProcessor, если он указан. Служебное поле. */
  private String preProcessorName = null;
  /** Имя класса PostProcessor, если он указан. Служебное поле. */
  private String postProcessorName = null;
  /** Имя класса Executor, если он указан. Служебное поле. */
  private String executorName = null;

  /** Тип команды на странице. */
  private CommandType commandType = CommandType.INTEGER; // default

  /** Используется для быстрого перехода на страницу. */
  private ShortCut shortCut;
  
  /** Идентификатор страницы, на который перейдет пользователь в случае ошибки. */
  private String errorPageId = null;

  /** Признак того, что это страница с ошибкой. */
  private boolean errorPage = false;

  /** Путь к корневой страницe. */
  private String pathToRoot = null;

  public Page(String id, int question) {
    this.id = id;
    this.question = question;
  }

  /**
   * Segments keep insertion order, which validate uses for their index and toString for printing.
   */
  protected void addSegment(Segment segment) {
    segments.add(segment);
  }

  /**
   * A blank name is detected after trimming, but names are stored and compared exactly as given,
   * so " 1" and "1" are different commands. The target page id is not checked here.
   */
  protected void addCommand(String name, String target) throws IllegalArgumentException {
    if(name == null || name.trim().length() == 0) {
      throw new IllegalArgumentException("Empty command name.");
    }
    if(commands.get(name) != null) {
      throw new IllegalArgumentException("Command "+name+" already registered on this page.");
    }
    commands.put(name,new Command(target, name)); 
  }

  public String getId() {
    return id;
  }
  
  public int getQuestion() {
    return question;
  }

  public ScenarioStateProcessor getPreProcessor() {
    return preProcessor;
  }

  /**
   * @param preProcessor имя класса PreProcessor
   * @param initProperties свойства, которыми будет инициализирован preProcessor
   * @throws ScenarioInitializationException если произошла ошибка инициализации
   */
  protected void setPreProcessor(String preProcessor, Properties initProperties)
            throws ScenarioInitializationException {
    // A null or blank class name leaves the pre-processor unset without error.
    if (preProcessor == null || preProcessor.trim().length() == 0) {
      return;
    }
    try {
      Class c = Class.forName(preProcessor.trim());
      try {
        // A public static getInstance is preferred; invoke ignores its first argument for a static
        // method, so passing the Class object works. Without such a method, the no-argument
        // constructor is used.
        Method getInstance = c.getMethod("getInstance");
        this.preProcessor = (ScenarioStateProcessor) getInstance.invoke(c);
      } catch (NoSuchMethodException e) {
        this.preProcessor = (ScenarioStateProcessor) c.newInstance();    
      }
      // init runs on whatever object was obtained, including one returned by getInstance that
      // other pages may also have received, once for each page that names the class.
      this.preProcessor.init(initProperties);
      this.preProcessorName = preProcessor;
    } catch (Exception e) {
      if (e instanceof ScenarioInitializationException)
        throw (ScenarioInitializationException) e;
      else
        throw new ScenarioInitializationException("Could not initialize pre-processor \""+preProcessor.trim()+
            "\". Page #" + id + '.', e);
    }
  }

  protected void setPostProcessor(String postProcessor, Properties initProperties)
      throws ScenarioInitializationException {
    // Follows the same steps as setPreProcessor: a blank name is ignored, getInstance is
    // preferred, init is called, and failures are wrapped as post-processor errors.
    if(postProcessor == null || postProcessor.trim().length() == 0) return;

    try {
      Class c = Class.forName(postProcessor.trim());
      try {
        Method getInstance = c.getMethod("getInstance");
        this.postProcessor = (ScenarioStateProcessor)getInstance.invoke(c);    
      } catch (NoSuchMethodException e) {
        this.postProcessor = (ScenarioStateProcessor) c.newInstance();
      }
      this.postProcessor.init(initProperties);
      this.postProcessorName = postProcessor;
    } catch (Exception e) {
      if(e instanceof ScenarioInitializationException) {
        throw (ScenarioInitializationException)e;
      } else {
        throw new ScenarioInitializationException("Could not initialize post-processor \""+
                                                  postProcessor.trim()+"\". Page #"+id+'.', e);
      }
    }
  }

  protected void setExecutor(String executor, Properties initProperties)
      throws ScenarioInitializationException {
    // Follows the same steps as setPreProcessor, with the result cast to Executor; a class that
    // does not implement it ends up as a wrapped ClassCastException.
    if (executor == null || executor.trim().length() == 0)
      return;

    try {
      Class c = Class.forName(executor.trim());

      try {
        Method getInstance = c.getMethod("getInstance");
        this.executor = (Executor) getInstance.invoke(c);    
      } catch (NoSuchMethodException e) {
        this.executor = (Executor) c.newInstance();
      }
      
      this.executor.init(initProperties);
      this.executorName = executor;
    } catch (Exception e) {
      if (e instanceof ScenarioInitializationException)
        throw (ScenarioInitializationException) e;
      else
        throw new ScenarioInitializationException("Could not initialize Executor \"" + executor.trim()+
                                                  "\". Page #" + id+'.', e);
    }
  }

  public ScenarioStateProcessor getPostProcessor() {
    return postProcessor;
  }

  public Executor getExecutor() {
    return executor;
  }

  /**
   * @return true - страница содержит PreProcessor; false - не содержит.
   */
  public boolean hasPreProcessor() {
    return preProcessor != null;
  }
  public boolean hasPostProcessor() {
    return postProcessor != null;
  }
  public boolean hasExecutor() {
    return executor != null;
  }

  public List<Segment> getSegments() {
    return segments;
  }


  /**
   * commandType starts as INTEGER and setCommandType only stores results of Enum.valueOf, which
   * are never null, so in the shown code this returns true.
   */
  public boolean hasCommandType() {
    return commandType != null;
  }

  /**
   * Upper-cases the name before the lookup, so "string" selects STRING. A null or empty name keeps
   * the current type, and an unknown name makes Enum.valueOf throw IllegalArgumentException.
   */
  public void setCommandType(String name) {
    if(name == null || name.length() == 0)
      return;
    commandType = CommandType.valueOf(name.toUpperCase());
  }

  public CommandType getCommandType() {
    return commandType;
  }

  public String getErrorPageId() {
    return errorPageId;
  }

  public void setErrorPageId(String errorPageId) {
    this.errorPageId = errorPageId;
  }

  public boolean isErrorPage() {
    return errorPage;
  }

  public void setErrorPage(boolean errorPage) {
    this.errorPage = errorPage;
  }

  /**
   * Возвращает команду с указанным именем.
   * Если команду с указанным именем нельзя найти на данной странице,
   * возвращается общая команда (**), если она задана.
   *
   * @param name имя команды или значения.
   * @return команда, если найдена; null - если нет
   */
  public Command getCommand(String name) {
    // A null name yields null even when a catch-all exists. Example: with "1" leading to p2 and
    // "(**)" leading to p9, getCommand("1") returns the p2 command and getCommand("5") the p9 one;
    // without "(**)" the second call returns null.
    if(name == null)
      return null;

    Command command = commands.get(name);

    if(command == null) {
      // Если не нашли именованную комманду
      command = commands.get(Command.COMMON_NAME);
    }
    return command;
  }

  /**
   * Iterates the live key set in HashMap order, not in the order the commands were added.
   */
  public Iterator<String> getCommandNames() {
    return commands.keySet().iterator();
  }

  public ShortCut getShortCut() {
    return shortCut;
  }

  public void setShortCut(ShortCut shortCut) {
    this.shortCut = shortCut;
  }

  public boolean hasShortCut() {
    return shortCut != null;
  }

  /**
   * A page counts as final exactly when it has no commands, not even a catch-all.
   */
  public boolean isFinal() {
    return commands.isEmpty();
  }

  /**
   * True only when neither the page nor any of its segments has an executor.
   */
  public boolean isStatic() {
    if(hasExecutor()) return false;
    for(Segment seg : segments) {
      if(seg.hasExecutor()) return false;
    }
    return true;
  }

  public boolean hasPathToRoot() {
    return pathToRoot != null;
  }

  public String getPathToRoot() {
    return pathToRoot;
  }
  
  protected void setPathToRoot(String pathToRoot) {
    this.pathToRoot = pathToRoot;
  }

  /**
   * Every line ends with CRLF. Segments are listed only when there is no executor, which matches
   * validate's warning that segments are then ignored.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(128);

    sb.append("\r\nPAGE: ID #").append(id).append("; question #").append(question).
      append((hasPathToRoot()) ? "; root path \""+pathToRoot+'"' : "").append("\r\n");

    if(hasCommandType()) {
      sb.append("COMMANDTYPE: ").append(commandType).append("\r\n");
    }
    if(hasPreProcessor()) {
      sb.append("PRE-PROCESSOR: ").append(preProcessorName).append("\r\n");
    }
    if(hasPostProcessor()) {
      sb.append("POST-PROCESSOR: ").append(postProcessorName).append("\r\n");
    }
    if(hasExecutor()) {
      sb.append("EXECUTOR: ").append(executorName).append("\r\n");
    } else {
      for(Segment segment: segments) {
        sb.append(segment.toString());
      }
    }
    for(Command command : commands.values()) {
      sb.append(command.toString());      
    }
    sb.append("END_PAGE\r\n");

    return sb.toString();
  }


  /**
   * First adds one summary message: ERROR with neither an executor nor segments, WARNING with
   * both, and INFO otherwise. Then it adds one result per segment. Example: an executor with two
   * segments gives a WARNING followed by two segment results, three entries in all.
   */
  public List<ValidationMessage> validate(String smeAddress, String scenario, ScenarioErrorReporter reporter)
  {
    List<ValidationMessage> result = new LinkedList<ValidationMessage>();

    if(hasExecutor()) {
      if(!segments.isEmpty()) {
        result.add(new ValidationMessage(ValidationMessage.Type.WARNING, smeAddress+" scenarios. Scenario #"+scenario+". "+
              "Page #"+id+" contains executor and segments. Segments will be ignored."));
      } else {
        result.add(new ValidationMessage(ValidationMessage.Type.INFO, smeAddress+" scenarios. Scenario #"+scenario+". "+
              "Page #"+id+" validated"));
      }
    } else {
      if(segments.isEmpty()) {
        result.add(new ValidationMessage(ValidationMessage.Type.ERROR, smeAddress+" scenarios. Scenario #"+scenario+". "+
              "Page #"+id+" does not contain executor and segments."));
      } else {
        result.add(new ValidationMessage(ValidationMessage.Type.INFO, smeAddress+" scenarios. Scenario #"+scenario+". "+
              "Page #"+id+" validated"));
      }
    }
    int counter = 0;
    for(Segment segment : segments) {
      // The post-increment passes 0 for the first segment, 1 for the second, and so on.
      result.add(segment.validate(smeAddress, scenario, this, reporter, counter++));
    }
    return result;
  }


  /** Описатель типа команды. Дефолтное значение - INTEGER. */
  public enum CommandType {
    /**
     * Each pattern is compiled once, when the enum is initialised, and is shared through
     * getPattern.
     */
    INTEGER("[0-9]+"),
    /**
     * By default . does not match line terminators, so text made only of line breaks does not
     * match this pattern.
     */
    STRING(".+"); //Совсем не строгий контроль, т.к. любой текст - это строка.

    String patternString;
    Pattern pattern;

    CommandType(String patternString) {
        this.patternString = patternString;
        pattern = Pattern.compile(patternString);
    }

    public Pattern getPattern() {
        return pattern;
    }
  }
}
