/*
 * Combines several ScenarioStateProcessor implementations into one. init reads class names from
 * "processor.N" properties and creates each one through a static getInstance method or the
 * no-argument constructor. Each child receives the properties that start with "N.", with that
 * prefix removed. process then calls every child in turn with the same session and request.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

public class MultipleProcessor implements ScenarioStateProcessor {

    /**
     * Children in call order, fixed by init.
     */
    private ScenarioStateProcessor[] procesors;

    public void init(Properties initProperties) throws ScenarioInitializationException {

        if (initProperties == null) {
            throw new ScenarioInitializationException("MultipleProcessor could not be initialized with NULL properties.");
        }

        String pNum;
        String className;

        // Keys lose the "processor." prefix, so "processor.1=ClassA" becomes "1". ClassA's own
        // settings are read from top-level keys such as "1.timeout", not from this set.
        Properties processorClasses = getProperties(initProperties, "processor.");
        List procesors = new ArrayList(processorClasses.size());

        int i= 1;

        // Numbers 1, 2, 3 and so on are taken in order until the first gap. Each one taken is
        // removed so the loop below skips it.
        while ( ( className = processorClasses.getProperty(pNum = Integer.toString(i++))) != null ) {
            procesors.add(getProcessorInstance(className, pNum, initProperties));
            processorClasses.remove(pNum);
        }

        // Whatever is left, such as "processor.4" after a missing 3 or a non-numeric key, is
        // appended in Hashtable enumeration order, which is unspecified.
        for (Enumeration e=processorClasses.keys(); e.hasMoreElements(); ) {
            pNum = (String)e.nextElement();
            className = processorClasses.getProperty(pNum);
            procesors.add(getProcessorInstance(className, pNum, initProperties));
        }

        this.procesors = new ScenarioStateProcessor[procesors.size()];
        procesors.toArray(this.procesors);
    }

    public void process(Session session, Message request) throws ProcessingException{
        // A ProcessingException from one child stops the loop, so later children do not run.
        for(int i=0;i<procesors.length;i++)
            procesors[i].process(session, request);
    }

    /**
     * Names and values are read including any defaults of the original Properties.
     */
    private static Properties getProperties(Properties original, String prefix) {
        Properties result = new Properties();
        Enumeration names = original.propertyNames();
        String name;
        for (; names.hasMoreElements();) {
            name = (String)names.nextElement();
            if (name.startsWith(prefix)) {
                String newName = name.substring(prefix.length());
                result.setProperty(newName, original.getProperty(name));
            }
        }
        return result;
    }
    
    private  ScenarioStateProcessor getProcessorInstance(String className, String name, Properties global) throws ScenarioInitializationException {

         // The cast fails with ClassCastException when the loaded class does not implement
         // ScenarioStateProcessor.
         ScenarioStateProcessor processor = (ScenarioStateProcessor)getObjectInstance(className);

        Properties properties = getProperties(global, name+'.');
        // init is called on every created object, including one returned by getInstance.
        processor.init(properties);

        return processor;
    }

    private Object getObjectInstance(String objectClass) throws ScenarioInitializationException {

        Object obj = null;

        if(objectClass==null || objectClass.trim().length()==0)
            throw new ScenarioInitializationException("MultipleProcessor processor class not specified.");

        try{
            // getDeclaredMethod finds only a getInstance declared in the class itself; when there
            // is none, the constructor is used instead. Any other failure, including a non-public
            // getInstance, ends init with ScenarioInitializationException.
            obj = getClass().getClassLoader().loadClass(objectClass).getDeclaredMethod("getInstance").invoke(null);
        }catch(NoSuchMethodException e){
            try{
                obj = getClass().getClassLoader().loadClass(objectClass).newInstance();
            }catch(Exception e1){
                throw new  ScenarioInitializationException(e.getMessage(), e1);
            }
        }catch(Exception e){
            throw new ScenarioInitializationException(e.getMessage(), e);
        }

        return obj;
    }
}
