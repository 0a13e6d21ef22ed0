/*
 * Base for executors configured from init properties together with a ScenarioResourceBundle passed
 * under the key "resources". init must run before any getter, because the getters read the
 * properties and the bundle that init stores. getString looks first in the init params and then in
 * the bundle under the resource prefix. initResources uses getString to fill the public fmt and
 * text fields of enum constants through reflection.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Properties;

import mobi.torvarix.smpp.appgw.scenario.Executor;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundle;
import mobi.torvarix.smpp.appgw.scenario.resources.ScenarioResourceBundleException;

/**
 * Базовый класс для исполнителей работающих с локализованными ресурсами.
 */
public abstract class ResourcesExecutorBase implements Executor {

  protected ScenarioResourceBundle resources;
  protected Properties initParams;


  public void init(Properties properties) throws ScenarioInitializationException {
    this.initParams = properties;
    this.resources = (ScenarioResourceBundle)properties.get("resources");
    if(resources==null) {
      throw new ScenarioInitializationException("Resource bundle required as \"resources\" param");
    }
  }

  public abstract String getResourcePrefix();

  /**
   * The value is trimmed here, unlike in getString.
   */
  public String getParam(String name) throws ScenarioInitializationException {
    String s = initParams.getProperty(name);
    if(s==null) {
      throw new ScenarioInitializationException("Init parameter "+name+" not specified for executor "+getClass().getName());
    }
    return s.trim();
  }

  public String getResourceString(String name) throws ScenarioInitializationException {
    try {
      return resources.getString(name);
    }catch(ScenarioResourceBundleException e) {
      throw new ScenarioInitializationException("Resource "+name+" not found for executor "+getClass().getName(),e);
    }
  }

  public String getString(String name) throws ScenarioInitializationException {
    String s = initParams.getProperty(name);
    if(s==null) {
      // The prefix and the name are joined with no separator. For example, prefix "p" and name
      // "nextPage" give the key "pnextPage".
      s = resources.getStringSafe(getResourcePrefix()+name);
      if(s==null) {
        throw new ScenarioInitializationException("Init parameter "+name+" or resource "+getResourcePrefix()+name+" not specified for executor "+getClass().getName());        
      }
    }
    return s;
  }

  /**
   * For each constant, the string stored under the constant's name fills fmt as a MessageFormat
   * and text as the raw string. A missing string stops at the first constant that lacks one.
   */
  public void initResources(Enum[] array) throws ScenarioInitializationException {
    for(Enum item : array) {
      String str = getString(item.name());

      Field fmtField=null, textField=null;
      try{
        // A failed field lookup is ignored here. Only the absence of both fields is an error, and
        // getField finds public fields only.
        fmtField = item.getClass().getField("fmt");
      }catch(Throwable e){}
      try{
        textField = item.getClass().getField("text");
      }catch (Throwable e){}
      if(fmtField==null && textField==null) {
        throw new ScenarioInitializationException("Could not init enum "+item.getClass().getName()+" fmt and text fields not defined or inaccessible");
      }

      if(fmtField != null) {
        try{
          fmtField.set(item,new MessageFormat(str));
        }catch(IllegalAccessException e) {
          throw new ScenarioInitializationException("Could not set fmt field of enum "+item.getClass().getName()+" for "+item.name(),e);
        }
      }
      if(textField != null) {
        try{
          textField.set(item, str);
        }catch(IllegalAccessException e) {
          throw new ScenarioInitializationException("Could not set text field of enum "+item.getClass().getName()+" for "+item.name(),e);
        }
      }
    }
  }


}
