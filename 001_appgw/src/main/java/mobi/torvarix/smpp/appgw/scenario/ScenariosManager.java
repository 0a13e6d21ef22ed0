/*
 * Loads scenario definitions from XML files in a repository directory, keeps one Scenarios set per
 * address, and re-reads files that need it. The constructor reads a properties file that maps each
 * address to a scenario file and builds a single validating DOM parser that every later parse
 * reuses. It loads an optional sysresources.xml, then parses each address's file together with the
 * execSet, pageSet and resource files it references. Each file that loads successfully is tracked
 * as a Loading record along with its resource files, and reload() walks these records to swap in
 * new scenarios only when parsing and validation succeed. getScenario reads the resulting address
 * map and falls back to the "default" entry.
 */
package mobi.torvarix.smpp.appgw.scenario;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mobi.torvarix.smpp.appgw.InitializationException;
import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundle;
import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundleException;
import mobi.torvarix.smpp.appgw.util.Utils;
import mobi.torvarix.smpp.appgw.util.xml.DtdsEntityResolver;
import mobi.torvarix.smpp.appgw.util.xml.Log4jErrorHandler;
import mobi.torvarix.smpp.appgw.util.xml.ParseException;
import mobi.torvarix.utils.StringUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ScenariosManager implements XMLElements{

	private static Logger logger = Logger.getLogger(ScenariosManager.class);

  /**
   * Maps an address to its current Scenarios. load() and reload() write it, and getScenario()
   * reads it. The key "default" serves as the fallback for unknown addresses.
   */
  private Map<String, Scenarios> addressToScenarios = new HashMap<String, Scenarios>(5);

	/**
	 * Bundles from sysresources.xml, keyed by bundle name. Each successful reparse replaces this
	 * map, and it is null when the file has no usable bundle.
	 */
	private Map<String, ScenarioResourceBundle> systemResources;

	/**
	 * Files that reload() checks for changes: the sysresources record plus one record per address
	 * that loaded successfully. An address that failed at startup never gets a record here, so
	 * reload() never retries it.
	 */
	private List<Loading> loadings = new ArrayList<Loading>(5);

	private String scenariosRepository = null;
	private String scenariosProperties = null;
	/**
	 * Created once in load() before any file is parsed, then shared by every parse in this class,
	 * including reloads.
	 */
	private DocumentBuilder documentBuilder = null;
	/**
	 * Collects events during reload(). That method calls reset() before adding any event and
	 * sendReport() after the last one.
	 */
	private ScenarioErrorReporter reporter;

	/**
	 * Performs the whole initial load, so a constructed manager always holds at least one address
	 * mapping. Otherwise it throws InitializationException.
	 */
	public ScenariosManager(String scenariosRepository, String scenariosProperties, ScenarioErrorReporter reporter) throws InitializationException {
		this.scenariosRepository = scenariosRepository;
		this.scenariosProperties = scenariosProperties;
		this.reporter=reporter;
		load();
	}

	/**
	 * Visits every tracked file and handles it in one of three ways. A missing file is reported. A
	 * file at the sysresources address is re-parsed in place. Any other file is parsed into a
	 * fresh Loading, and its Scenarios replace the mapped ones only when there is no load error
	 * and no FATAL validation message.
	 */
	protected void reload() {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking for change of files...");
		}

		reporter.reset();

		// Replacement records are gathered here and appended after the loop, because adding to
		// loadings while iterating over it would throw ConcurrentModificationException. Removals
		// go through it.remove() for the same reason.
		List<Loading> newLoadings = new ArrayList<Loading>(5);
		for(Iterator<Loading> it = loadings.iterator(); it.hasNext(); ) {
			Loading loading = it.next();

			// The record of a missing file stays in the list, so the same file is checked again on
			// the next reload.
			if (!loading.isExists()) {
				if (logger.isInfoEnabled()) {
					logger.info("File " + loading.getScenariosFile() + " not found.");
				}
				reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"File " + loading.getScenariosFile() + " not found.");
				continue;
			}

			if(loading.needReload()) {
				try {
					// "sysresources" is the address load() gives the sysresources.xml record. That
					// record is never swapped for a new one, and a failed parse here is only
					// reported, whereas at startup it is fatal.
					if(loading.getAddress().equals("sysresources")) {
						Document doc = documentBuilder.parse(new FileInputStream(loading.getScenariosFile()));
						systemResources = parseScenarioResources(doc);
						// Without a ScenarioError bundle the error texts stay as they are.
						if(systemResources != null && systemResources.get("ScenarioError") != null)
							ScenarioError.initResources(systemResources.get("ScenarioError"));
					} else {
						// A fresh record is used so that the resource files collected by
						// addResourceFile() during this parse belong to it and not to the old
						// record.
						Loading newLoading = new Loading(loading.getAddress(), loading.getScenariosFile());
						Document doc = documentBuilder.parse(new FileInputStream(loading.getScenariosFile()));
						Scenarios scenarios = parseDocument(newLoading, doc);

						if (scenarios != null) {
							if (logger.isInfoEnabled()) {
								logger.info("Loaded new scenarios for address " + loading.getAddress() + " from " + loading.getScenariosFile() + ".");
							}
							reporter.addEvent(ScenarioErrorReporter.INFO,loading.getAddress(),"Loaded new scenarios for address " + loading.getAddress() + " from " + loading.getScenariosFile() + ".");

							if (logger.isDebugEnabled()) {
								logger.debug(scenarios.toString());
							}

							// Validation runs only for a clean parse: a load error in any
							// scenario, execSet or pageSet rejects the whole file. Of the
							// validation results, only FATAL rejects; ERROR is logged and reported
							// but the new scenarios are still installed.
							boolean success = !scenarios.isLoadError();
							if (success) {
								List<ValidationMessage> validation = scenarios.validate(reporter);
								if(validation != null && !validation.isEmpty()) {
									for(ValidationMessage validationMessage : validation) {
										switch (validationMessage.getType()) {
											case INFO: if (logger.isInfoEnabled()) logger.info(validationMessage.getMessage()); break;
											case WARNING: logger.warn(validationMessage.getMessage()); break;
											case ERROR:
												logger.error(validationMessage.getMessage());
												reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Scenario vaildation error: "+validationMessage.getMessage());
												break;
											case FATAL:
												logger.fatal(validationMessage.getMessage());
												reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Scenario vaildation fatal error: "+validationMessage.getMessage());
												success = false;
												break;
										}
									}
								}
							}
							
							// The whole Scenarios set for the address is replaced at once. On
							// failure the previous mapping keeps serving requests.
							if (success) {
								addressToScenarios.put(newLoading.getAddress(), scenarios);
							} else {
								if (logger.isInfoEnabled()) {
									logger.info("Loading new scenarios for address " + loading.getAddress() + " from " + loading.getScenariosFile() + " failed, will be used old scenarios.");
								}
								reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Loading new scenarios for address " + loading.getAddress() + " from " + loading.getScenariosFile() + " failed, will be used old scenarios.");
							}
							// Whether or not the new scenarios were installed, the old record is
							// replaced by the new one, which carries the resource files just seen.
							// When parseDocument() returned null, or the parse threw, the old
							// record is kept instead.
							it.remove();
							newLoadings.add(newLoading);
						}
						else {
							if (logger.isInfoEnabled()) {
								logger.info("Loading new scenarios for address " + loading.getAddress() + " from " + loading.getScenariosFile() + " failed, will be used old scenarios.");
							}
							reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Loading new scenarios for address " + loading.getAddress() + " from " + loading.getScenariosFile() + " failed, will be used old scenarios.");
						}
					}
				} catch (SAXException e) {
					logger.error("Exception occured during parsing " + loading.getScenariosFile() + ':', e);
            reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Exception occured during parsing " + loading.getScenariosFile() + ": "+e);
                } catch (IOException e) {
					logger.error("Exception occured during loading " + loading.getScenariosFile() + ':', e);
					reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Exception occured during parsing " + loading.getScenariosFile() + ": "+e);
                }
			}
		}

		// Each file replaced in this pass now sits at the end of the list, after the records that
		// were left alone.
		loadings.addAll(newLoadings);
        reporter.sendReport();
	}

	/**
	 * Runs the steps in a fixed order. It reads the address properties, then builds the parser,
	 * which every later step needs. Next come the system resources, so ScenarioError texts are in
	 * place, and last come the per-address scenarios.
	 */
	private void load() throws InitializationException{
		if(logger.isInfoEnabled()) {
			logger.info("Loading scenarios ...");
		}
		Properties main = new Properties();
		// The path is the repository plus the platform separator plus the properties name. Any
		// failure, including a missing file, becomes an InitializationException.
		try (FileInputStream in = new FileInputStream(scenariosRepository + System.getProperty("file.separator") + scenariosProperties)) {
			main.load(in);
			if(logger.isInfoEnabled()) {
				logger.info(scenariosProperties + " file loaded.");
			}
		}
		catch (Exception e) {
			logger.error("Exception occured during loading \"" + scenariosProperties + "\" file.", e);
			throw new InitializationException("Exception occured during loading \"" + scenariosProperties + "\" file.");
        }

		// Validation is on, so each file is checked against its DTD, and ignoring element-content
		// whitespace only takes effect in validating mode. DTDs are resolved through
		// DtdsEntityResolver from the repository, and parse errors go to the log.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setNamespaceAware(true);
	    dbf.setValidating(true);
	    try 
		{
			documentBuilder = dbf.newDocumentBuilder();
			documentBuilder.setEntityResolver(new DtdsEntityResolver(scenariosRepository));
			documentBuilder.setErrorHandler(new Log4jErrorHandler(logger));
		}
	    catch (Exception e) {
	    	logger.fatal("Unexpected exception occured during preparing of XMLs parsing:", e);
	    	throw new InitializationException("Unexpected exception occured during preparing of XMLs parsing: " + e.getMessage());
        }
	    
		// sysresources.xml is optional. When it exists, a parse or IO failure aborts startup, and
		// its record is added only after a successful parse.
		File sysResFile = new File(new File(scenariosRepository), "sysresources.xml");
		if(sysResFile.exists()) {
			Loading loading = new Loading("sysresources", sysResFile);
			try {
				Document doc = documentBuilder.parse(new FileInputStream(sysResFile));
				systemResources = parseScenarioResources(doc);
				// Without a ScenarioError bundle the error texts stay as they are.
				if(systemResources != null && systemResources.get("ScenarioError") != null)
					ScenarioError.initResources(systemResources.get("ScenarioError"));
			} catch (SAXException e) {
				throw new InitializationException("Could not parse " + sysResFile, e);
			} catch (IOException e) {
				throw new InitializationException("Could not load " + sysResFile, e);
            }
			loadings.add(loading);
		}

		// Each key is an address and each value is a file name relative to the repository.
		// Properties does not keep file order, so addresses load in an unspecified order. A failed
		// address is logged and skipped rather than aborting.
		for (Enumeration<?> enumeration = main.keys(); enumeration.hasMoreElements();) {
			String address = (String) enumeration.nextElement();
			String file = main.getProperty(address);
			if(logger.isInfoEnabled()) {
				logger.info("Loading scenarios for address " + address + " from " + file + '.');
			}
			Scenarios scenarios = loadScenarios(address, file);
			if (scenarios != null) {
				if(logger.isInfoEnabled()) {
					logger.info("Loaded scenarios for address " + address + " from " + file + '.');
				}
				if(logger.isDebugEnabled()) {
					logger.debug(scenarios.toString());
				}
				addressToScenarios.put(address, scenarios);
			}
			else if(logger.isInfoEnabled()) {
				logger.info("Loading scenarios for address " + address + " from " + file + " failed, address will be ignored.");
			}
		}

		// Startup fails only when not a single address produced scenarios.
		if (addressToScenarios.isEmpty()) {
			throw new InitializationException("No one scenario is loaded, nothing to do.");
		}

		if(logger.isInfoEnabled()) {
			logger.info("Scenarios loaded.");
		}
	}

	/**
	 * Returns null for a missing file, a parse or IO error, a document with no usable scenario, or
	 * any FATAL validation message. isLoadError() is not consulted here. The Loading is registered
	 * only when a result is returned.
	 */
	private Scenarios loadScenarios(String address, String file) {
		Scenarios result = null;
		Loading loading = null;
		try {
			// The record is created before the existence check, so resource files added while
			// parsing attach to it.
			File f = new File(scenariosRepository + System.getProperty("file.separator") + file);
			loading = new Loading(address, f);
			if(!f.exists()) {
				logger.error("File " + scenariosRepository + System.getProperty("file.separator") + file + " not found.");
			}
			else {
				Document doc = documentBuilder.parse(new FileInputStream(f));
				result = parseDocument(loading, doc);
			}
		}
		catch (SAXException e) {
			logger.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + file + ':', e);
		}
		catch (IOException e) {
			logger.error("Exception occured during loading " + scenariosRepository + System.getProperty("file.separator") + file + ':', e);
        }

		if(result == null) return null;

		// The reporter is passed to validate(), but here the messages are only logged; FATAL is
		// the only type that causes rejection.
		List<ValidationMessage> validation = result.validate(reporter);
		boolean success = true;
		if(validation != null && !validation.isEmpty()) {
			for(Iterator<ValidationMessage> iterator = validation.iterator(); iterator.hasNext(); ) {
				ValidationMessage validationMessage = iterator.next();
				switch (validationMessage.getType()) {
					case INFO:
						if(logger.isInfoEnabled()) logger.info(validationMessage.getMessage());
						break;
					case WARNING:
						logger.warn(validationMessage.getMessage());
						break;
					case ERROR:
						logger.error(validationMessage.getMessage());
						break;
					case FATAL:
						logger.fatal(validationMessage.getMessage());
						success = false;
						break;
				}
			}
		}

		if (success) {
			loadings.add(loading);
			return result;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns null when no scenario was added, for example when every scenario element failed or
	 * had no pages. Callers treat that as a failed load.
	 */
	private Scenarios parseDocument(Loading loading, Document document) {
		if(logger.isDebugEnabled()) {
			logger.debug("Parse document: " + Utils.getDocumentAsString(document));
		}
		Scenarios result = new Scenarios(loading.getAddress());
		parseScenarios(loading, result, document);
		return result.isEmpty() ? null : result;
	}

	/**
	 * getElementsByTagName returns scenario elements at any depth, in document order. A failed
	 * scenario marks the set with setLoadError(true) and is dropped, while the remaining scenarios
	 * are still parsed.
	 */
	private void parseScenarios(Loading loading, Scenarios scenarios, Document document) {
		NodeList nl = document.getElementsByTagName("scenario");
		if(nl != null && nl.getLength() > 0) {
			for(int i=0; i<nl.getLength(); i++) {
				Element s = (Element) nl.item(i);

				Scenario scenario = null;

				try {
					// Resources are set before any processor or handler is configured, because
					// parseInitParams() resolves bundle references through
					// scenario.getResourcesBundle().
					scenario = new Scenario(s.getAttribute("id"), Scenario.USSD.valueOf(s.getAttribute("ussd")), Scenario.SMS.valueOf(s.getAttribute("sms")));

					if(s.getAttribute("resources") != null && s.getAttribute("resources").trim().length() != 0) {
						scenario.setResources(loadScenarioResources(loading, s.getAttribute("resources").trim()));
					}

					if(s.getAttribute("globalErrorPage") != null && s.getAttribute("globalErrorPage").trim().length() != 0) {
						scenario.setGlobalErrorPage(s.getAttribute("globalErrorPage").trim());
					}

					if(s.getAttribute("wrongShortcutPage") != null && s.getAttribute("wrongShortcutPage").trim().length() != 0) {
						scenario.setWrongShortcutPage(s.getAttribute("wrongShortcutPage").trim());
					}

					// Only the first matching descendant is used. item(0) is null when the element
					// is absent, and in that case the setter is skipped.
					Element d = s.getElementsByTagName("scenarioPreProcessor") == null ? null : (Element) s.getElementsByTagName("scenarioPreProcessor").item(0);
					if(d != null) {
						scenario.setPreProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = s.getElementsByTagName("scenarioPostProcessor") == null ? null : (Element) s.getElementsByTagName("scenarioPostProcessor").item(0);
					if(d != null) {
						scenario.setPostProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = s.getElementsByTagName("requestPreProcessor") == null ? null : (Element) s.getElementsByTagName("requestPreProcessor").item(0);
					if(d != null) {
						scenario.setRequestPreProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = s.getElementsByTagName("scenarioPreProcessor") == null ? null : (Element) s.getElementsByTagName("requestPreProcessor").item(0);
					if(d != null) {
						scenario.setRequestPreProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = s.getElementsByTagName("requestPostProcessor") == null ? null : (Element) s.getElementsByTagName("requestPostProcessor").item(0);
					if(d != null) {
						scenario.setRequestPostProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = s.getElementsByTagName("scenarioPostProcessor") == null ? null : (Element) s.getElementsByTagName("requestPostProcessor").item(0);
					if(d != null) {
						scenario.setRequestPostProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = s.getElementsByTagName("errorHandler") == null ? null : (Element) s.getElementsByTagName("errorHandler").item(0);
					if(d != null) {
						scenario.setErrorHander(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}
				} catch (ScenarioInitializationException e) {
					logger.warn("Could not create scenario #" + (scenario == null ? Integer.toString(i) : scenario.getId()) + ", address #" + loading.getAddress() + '.', e);
					reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Could not create scenario #" + (scenario == null ? Integer.toString(i) : scenario.getId()) + ", address #" + loading.getAddress() + ": "+e);
					scenarios.setLoadError(true);
					scenario = null;
				}

				if(scenario != null) {
					// ExecSets are parsed first because pages and segments look up their executors
					// by name in the returned map.
					Map<String, ExecutorInfo> executors = parseExecSets(loading, scenario, s);
					parsePageSets(loading, scenario, executors, s);
					if(scenario.isLoadError()) {
						scenarios.setLoadError(true);
					}
					try {
						// A ParseException only produces an INFO event, and the scenario is not
						// activated here.
						if(Utils.getBooleanAttributeValue(s, "active")) {
							scenario.activate();
						}
					}
					catch (ParseException e) {
						logger.warn("Could not get active attribute in scenario #" + scenario.getId() + ", address #" + loading.getAddress() + '.', e);
						reporter.addEvent(ScenarioErrorReporter.INFO,loading.getAddress(),"Could not get active attribute in scenario #" + scenario.getId() + ", address #" + loading.getAddress() + ": "+e);
                    }

					// This check has to come after parsePageSets(), because the target page must
					// already be added. An unknown target is cleared rather than failing the
					// scenario.
					if(scenario.hasWrongShortcutPage() && scenario.getPageById(scenario.getWrongShortcutPage()) == null) {
						logger.warn("Scenario #" + (scenario == null ? Integer.toString(i) : scenario.getId()) + ", address #" + loading.getAddress() + " wrong shortcut target page not found, attribute will be ignored");
						scenario.setWrongShortcutPage(null);
					}

					// A scenario with no pages is dropped without setting a load error, so it
					// alone does not stop a reload.
					if(scenario.getPageCount() == 0) {
						logger.warn("Scenario #" + (scenario == null ? Integer.toString(i) : scenario.getId()) + ", address #" + loading.getAddress() + " ignored. No one page not loaded.");
						reporter.addEvent(ScenarioErrorReporter.INFO,loading.getAddress(),"Scenario #" + (scenario == null ? Integer.toString(i) : scenario.getId()) + ", address #" + loading.getAddress() + " ignored. No one page not loaded.");
					}
					else {
						// setPaths() runs only after every page has been added.
						scenario.setPaths();
						scenarios.addScenario(scenario);
					}
				}  // end if(scenario != null)
			}  // end for by scenarios
		}  // end if(there is a scenario)
	}

	/**
	 * Merges executors from every execSet file of the scenario into one map. Each file is
	 * registered with the Loading before it is parsed. Any exception marks the scenario with a
	 * load error and moves on to the next file.
	 */
	private Map<String, ExecutorInfo> parseExecSets(Loading loading, Scenario scenario, Element scenarioElement) {
		Map<String, ExecutorInfo> result = new HashMap<String, ExecutorInfo>(5);
		NodeList nl = scenarioElement.getElementsByTagName("execSet");
		if(nl != null && nl.getLength() > 0) {
			for(int i=0; i<nl.getLength(); i++) {
				// Starts as an empty string so the error message has a value even when reading the
				// attribute itself throws.
				String execSetFile = "";
				try {
					execSetFile = ((Element) nl.item(i)).getAttribute("file");
					File file = new File(scenariosRepository + System.getProperty("file.separator") + execSetFile);
					loading.addResourceFile(file);
					Document doc = documentBuilder.parse(new FileInputStream(file));
					parseExecSet(scenario, result, doc);
				}
				catch (Exception e) {
					scenario.setLoadError(true);
					logger.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + execSetFile + ':', e);
					reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + execSetFile + ": "+e);
                }
			}
		}

		return result;
	}

	/**
	 * Executor init params are parsed with no base. They later serve as the base that page and
	 * segment executors override.
	 */
	private static void parseExecSet(Scenario scenario, Map<String, ExecutorInfo> collection, Document execSet) {
		NodeList nl = execSet.getElementsByTagName("executor");
		if(nl != null && nl.getLength() > 0) {
			for (int i=0; i<nl.getLength(); i++) {
				Element executor = (Element) nl.item(i);

				ExecutorInfo executorInfo = new ExecutorInfo(executor.getAttribute("name"), executor.getAttribute("class"), parseInitParams(new Properties(), executor, scenario));
				// The first definition of a name wins, across files too, because the map is
				// shared. For example, if two execSets both define "x", only the one parsed first
				// is kept.
				if(collection.get(executorInfo.getName()) != null) {
					logger.warn("Second occurence of " + executorInfo.getName() + " executor found. It will be ignored.");
					continue;
				}
				else {
					if(logger.isDebugEnabled()) {
						logger.debug(executorInfo.getName() + " executor parsed. Class: " + executorInfo.getClassName());
					}
					collection.put(executorInfo.getName(), executorInfo);
				}
			}
		}
	}

	/**
	 * Holds what an execSet declared for one executor: its name, its class name and its init
	 * params. Pages and segments refer to it by name.
	 */
	static class ExecutorInfo {
		private String name;
		private String className;
		private Properties initParams;

		public ExecutorInfo(String name, String className, Properties initParams) {
			this.name = name;
			this.className = className;
			this.initParams = initParams;
		}

		public String getName() {
			return name;
		}

		public String getClassName() {
			return className;
		}

		public Properties getInitParams() {
			return initParams;
		}
	}

	/**
	 * Same pattern as parseExecSets(): each pageSet file is registered with the Loading, then
	 * parsed. A failure marks the scenario with a load error and continues with the next file.
	 */
	private void parsePageSets(Loading loading, Scenario scenario, Map<String, ExecutorInfo> executors, Element scenarioElement) {
		NodeList nl = scenarioElement.getElementsByTagName("pageSet");
		if(nl != null && nl.getLength() > 0) {
			for(int i=0; i<nl.getLength(); i++) {
				String pageSetFile = "";
				try {
					pageSetFile = ((Element) nl.item(i)).getAttribute("file");
					File file = new File(scenariosRepository + System.getProperty("file.separator") + pageSetFile);
					loading.addResourceFile(file);
					Document doc = documentBuilder.parse(new FileInputStream(file));
					parsePages(loading.getAddress(), scenario, executors, doc);
				}
				catch (Exception e) {
					scenario.setLoadError(true);
					logger.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + pageSetFile + ':', e);
					reporter.addEvent(ScenarioErrorReporter.ERROR,loading.getAddress(),"Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + pageSetFile + ": "+e);
                }
			}
		}
	}

	/**
	 * Builds each page element into a Page. An exception drops only that page, is reported as an
	 * ERROR event, and does not set the scenario's load error. Segments, shortcut and commands are
	 * added only to a page that survived.
	 */
	private void parsePages(String address, Scenario scenario, Map<String, ExecutorInfo> executors, Document pageSet) {
		Page page;
		NodeList pages = pageSet.getElementsByTagName("page");
		if(pages != null && pages.getLength() > 0) {
			for(int j=0; j<pages.getLength(); j++) {
				Element p = (Element) pages.item(j);

				page = null;
				try {
					// The question attribute defaults to 0 when absent.
					page = new Page(p.getAttribute("id"), Utils.getIntegerAttributeValue(p, "question", 0));

					String cp = p.getAttribute("commandType");
					if(cp != null && cp.trim().length() != 0) {
						page.setCommandType(cp);
					}

					String errorPageId = p.getAttribute("errorPageId");
					if(errorPageId != null && errorPageId.trim().length() != 0) {
						page.setErrorPageId(errorPageId);
					}
					else {
						// Without its own errorPageId, a page inherits the scenario's
						// globalErrorPage, which may be null if none was set.
						page.setErrorPageId(scenario.getGlobalErrorPage());
					}

					String errorPage = p.getAttribute("errorPage");
					if(errorPage != null && errorPage.trim().length() != 0) {
						page.setErrorPage(Utils.getBooleanAttributeValue(p, "errorPage"));
					}

					Element d = p.getElementsByTagName("pagePreProcessor") == null ? null : (Element) p.getElementsByTagName("pagePreProcessor").item(0);
					if(d != null) {
						page.setPreProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = p.getElementsByTagName("pagePostProcessor") == null ? null : (Element) p.getElementsByTagName("pagePostProcessor").item(0);
					if(d != null) {
						page.setPostProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));
					}

					d = p.getElementsByTagName("pageExecutor") == null ? null : (Element) p.getElementsByTagName("pageExecutor").item(0);
					if(d != null) {
						// An executor name missing from the merged execSet map throws, and the
						// catch below drops the page.
						ExecutorInfo executorInfo = executors.get(d.getAttribute("name"));
						if(executorInfo == null) {
							throw new Exception("Executor " + d.getAttribute("name") + " not found in execSet's.");
						}
						else {
							// The execSet params form the base, and the pageExecutor's own
							// initParam values override them. For example, an execSet value
							// timeout=5 with a page value timeout=10 gives 10 and logs a warning.
							page.setExecutor(executorInfo.getClassName(), parseInitParams(executorInfo.getInitParams(), d, scenario));
						}
					}
				}
				catch (Exception e) {
					logger.warn("Could not create page #" + (page == null ? Integer.toString(j) : page.getId()) + ", scenario #" + scenario.getId() + ", address #" + address + '.', e);
					reporter.addEvent(ScenarioErrorReporter.ERROR,address,"Could not create page #" + (page == null ? Integer.toString(j) : page.getId()) + ", scenario #" + scenario.getId() + ", address #" + address + ": "+e);
					page = null;
				}

				// Called even for a null page; parseSegments() returns immediately in that case,
				// and it also skips pages that have an executor.
				parseSegments(address, scenario, executors, page, p);

				// A page must have either an executor or at least one segment; otherwise it is
				// discarded.
				if(page != null && !page.hasExecutor() && page.getSegments().isEmpty()) {
					logger.warn("Could not create page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + ". No executor, no segments.");
					reporter.addEvent(ScenarioErrorReporter.ERROR,address,"Could not create page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + ". No executor, no segments.");
					page = null;
				}

				// A shortcut already in the scenario produces an ERROR event, yet the new one is
				// still created and added.
				if(page != null && p.getAttribute("shortcut") != null && p.getAttribute("shortcut").length()!=0) {
					if(scenario.containsShortCut(p.getAttribute("shortcut"))) {
						reporter.addEvent(ScenarioErrorReporter.ERROR,address,"Shortcut '"+p.getAttribute("shortcut")+"' already used in this scenario.");
					}
					ShortCut shortCut = new ShortCut(p.getAttribute("shortcut"), page);
					page.setShortCut(shortCut);
					scenario.addShortCut(shortCut);
				}

				parseCommands(address, scenario, page, p);

				if(page != null) {
					scenario.addPage(page);
				}
			}
		}
	}

	/**
	 * Parses segments only for a page without an executor. Each segment takes either a named
	 * executor or the text of its first data element. A failed segment is skipped while the
	 * remaining segments are still parsed.
	 */
	private static void parseSegments(String address, Scenario scenario, Map<String, ExecutorInfo> executors, Page page, Element p) {
		if(page != null && !page.hasExecutor()) {
			if(p != null) {
				Segment segment;
				NodeList segments = p.getElementsByTagName("segment");
				if(segments != null && segments.getLength() > 0) {
					for(int k=0; k<segments.getLength(); k++) {
						try {
							Element s = (Element) segments.item(k);
							segment = new Segment(s.getAttribute("trType"), s.getAttribute("ctType"), s.getAttribute("nextTrType"), s.getAttribute("nextCtType"), s.getAttribute("chrType"));

							Element d = s.getElementsByTagName("segmentExecutor") == null ? null : (Element) s.getElementsByTagName("segmentExecutor").item(0);
							if(d != null) {
								try {
									ExecutorInfo executorInfo = executors.get(d.getAttribute("name"));
									if(executorInfo == null) {
										throw new Exception("Executor " + d.getAttribute("name") + " not found in execSet's.");
									}
									else {
										// Segment executors merge params the same way page
										// executors do, with the execSet params as the base and
										// the local values overriding them.
										segment.setExecutor(executorInfo.getClassName(), parseInitParams(executorInfo.getInitParams(), d, scenario));
									}
								}
								catch (Exception e) {
									logger.warn("Could not create segment #" + k + ", page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + '.', e);
									segment = null;
								}
							}

							// A segment without an executor needs a data element for its content;
							// without one, the segment is dropped.
							if(segment != null && !segment.hasExecutor()) {
								Element data = s.getElementsByTagName("data") == null ? null : (Element) s.getElementsByTagName("data").item(0);
								if(data == null) {
									logger.warn("Could not create segment #" + k + ", page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + ". Data does not specified.");
									segment = null;
								}
								else {
									segment.setContent(StringUtils.trim(data.getFirstChild().getNodeValue()));
								}
							}

							if(segment != null){
								page.addSegment(segment);
							}
						} catch (DOMException e) {
							logger.warn("Could not create segment #" + k + ", page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + '.', e);
						}
					}
				}
			}
		}
	}

	/**
	 * Registers each command element as a name and target pair on the page. An
	 * IllegalArgumentException from addCommand() drops only that command.
	 */
	private static void parseCommands(String address, Scenario scenario, Page page, Element p) {
		if(page != null) {
			if(p != null) {
				NodeList commands = p.getElementsByTagName("command");
				if(commands != null && commands.getLength() > 0) {
					for(int k=0; k<commands.getLength(); k++) {
						Element c = (Element) commands.item(k);
						try {
							page.addCommand(c.getAttribute("name"), c.getAttribute("target"));
						} catch (IllegalArgumentException e) {
							logger.warn("Could not register command #" + k + ", page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + '.', e);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the merged parameters, or the input itself when e is null. The merge takes initParam
	 * elements and then bundle elements found anywhere below e. The result is null when the merge
	 * leaves nothing, so an element with no params yields null.
	 */
	private static Properties parseInitParams(Properties initParams, Element e, Scenario scenario) {
		if(e == null) return initParams;

		// A copy is made so the base, such as an ExecutorInfo's shared params, is not changed by
		// one page's overrides.
		Properties ip = new Properties();
		if(initParams != null && !initParams.isEmpty()) {
			ip.putAll(initParams);
		}

		Element p;
		NodeList nl = e.getElementsByTagName("initParam");
		if(nl != null) {
			for(int i=0; i<nl.getLength(); i++) {
				p = (Element)nl.item(i);
				String name = p.getAttribute("name").trim();
				String value;
				// Text content takes precedence over the value attribute.
				if(p.getFirstChild() != null && p.getFirstChild().getNodeValue() != null){
					value = StringUtils.trim(p.getFirstChild().getNodeValue()).trim();
				}
				else {
					value = p.getAttribute("value").trim();
				}
				if(value != null) {
					if(logger.isDebugEnabled()) {
						logger.debug(e.getNodeName() + " init parameter: name=" + name + "; value=" + value);
					}
					// A later initParam with the same name overrides an earlier one, and a changed
					// value is logged as a warning.
					Object oldValue = ip.setProperty(name, value);
					if(oldValue != null && !value.equals(oldValue)) {
						logger.warn("Parameter \"" + name + "\" value replaced from \"" + oldValue + "\" to \"" + value + "\".");
					}
				}
				else {
					logger.warn(e.getNodeName() + " init parameter: name=" + name + ". Value not specified.");
				}
			}
		}

		ScenarioResourceBundle bundle;
		nl = e.getElementsByTagName("bundle");
		if(nl != null) {
			for(int i=0; i<nl.getLength(); i++) {
				Element b = (Element)nl.item(i);
				String bundleName = b.getAttribute("name");
				String bundleAlias = b.getAttribute("alias");
				// The bundle object itself is stored under its alias, which works because
				// Properties is a Hashtable. The lookup goes through the scenario's resources, so
				// a bundle that cannot be found is only logged.
				bundle = scenario.getResourcesBundle(bundleName);
				if(bundle != null) {
					Object oldValue = ip.put(bundleAlias, bundle);
					if(oldValue != null) {
						logger.warn("Bundle \"" + bundleName + '/' + bundleAlias + "\" replaced.");
					}
				}
				else {
					logger.warn(e.getNodeName() + " bundle name=" + bundleName + " not found.");
				}
			}
		}

		// An empty result becomes null.
		return ip.isEmpty() ? null : ip;
	}

	/**
	 * Returns null for a missing file or a parse or IO error. The file is registered with the
	 * Loading only after a successful parse.
	 */
	private Map<String, ScenarioResourceBundle> loadScenarioResources(Loading loading, String xml) {
		Map<String, ScenarioResourceBundle> result = null;
		if(logger.isDebugEnabled()) {
			logger.debug("Loading " + scenariosRepository + System.getProperty("file.separator") + xml + " scenario resources.");
		}
		try {
			File f = new File(scenariosRepository + System.getProperty("file.separator") + xml);
			if(!f.exists()) {
				logger.error("File " + scenariosRepository + System.getProperty("file.separator") + xml + " not found.");
			}
			else {
				Document doc = documentBuilder.parse(new FileInputStream(f));
				result = parseScenarioResources(doc);
				if(logger.isDebugEnabled()) {
					logger.debug("Scenario resources " + scenariosRepository + System.getProperty("file.separator") + xml + " loaded.");
				}
				loading.addResourceFile(f);
			}
		}
		catch (SAXException e) {
			logger.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + xml + ':', e);
		}
		catch (IOException e) {
			logger.error("Exception occured during loading " + scenariosRepository + System.getProperty("file.separator") + xml + ':', e);
        }
		return result;
	}

	/**
	 * Builds a map from bundle name to bundle. A later bundle with the same name replaces an
	 * earlier one, and a bundle whose constructor throws is skipped with a warning. The result is
	 * null when there are no bundle elements or none was usable.
	 */
	private static Map<String, ScenarioResourceBundle> parseScenarioResources(Document doc) {
		if(logger.isDebugEnabled()) {
			logger.debug("Parse document: " + Utils.getDocumentAsString(doc));
		}
    Map<String, ScenarioResourceBundle> result = new HashMap<String, ScenarioResourceBundle>(1);
		ScenarioResourceBundle bundle;
		NodeList nl = doc.getElementsByTagName("bundle");
    if(nl==null || nl.getLength() == 0) {
      return null;
    }
    for (int i=0; i<nl.getLength(); i++) {
      try {
				bundle = new ScenarioResourceBundle((Element) nl.item(i));
        result.put(bundle.getName(), bundle);
        if(logger.isDebugEnabled()) {
          logger.debug("Scenario bundle loaded: " + bundle.toString());
        }
      } catch (ScenarioResourceBundleException e) {
				logger.warn("Exception occured during parsing scenario resources bundle:", e);
      }
    }

    return result.isEmpty() ? null : result;
	}

	/**
	 * A null address yields null. An address with no mapping falls back to "default", and if that
	 * is also absent the result is null. Otherwise the active scenario of the set is returned.
	 */
	public Scenario getScenario(String address) throws IllegalArgumentException {
    if(address == null)
      return null;

    Scenarios scenarios = addressToScenarios.get(address);
    if(scenarios == null) {
      scenarios = addressToScenarios.get("default");
    }
    if(scenarios == null) {
      return null;
    }

    return scenarios.getActiveScenario();
	}
}
