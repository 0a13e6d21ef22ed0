/*
 * Combines several ScenarioPreProcessor implementations into one. "processor.N" properties name
 * the classes, and properties starting with "N." configure each child with that prefix removed.
 * process runs all children in order against the same session and message and returns only the
 * last child's response.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessor;
import mobi.torvarix.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import mobi.torvarix.smpp.appgw.session.Session;

public class MultipleScenarioPreProcessor implements ScenarioPreProcessor {

    private ScenarioPreProcessor[] procesors;

    public void init(Properties initProperties) throws ScenarioInitializationException {

        if (initProperties == null) {
            throw new ScenarioInitializationException("MultipleScenarioPreProcessor could not be initialized with NULL properties.");
        }

        String pNum;
        String className;

        // Keys lose the "processor." prefix; each child's own settings come from top-level keys
        // such as "2.limit".
        Properties processorClasses = getProperties(initProperties, "processor.");
        Vector procesors = new Vector(processorClasses.size());

        int i= 1;

        // Numbers 1, 2, 3 and so on are taken in order until the first gap, and each one taken is
        // removed from the set.
        while ( ( className = processorClasses.getProperty(pNum = Integer.toString(i++))) != null ) {
            procesors.add(getProcessorInstance(className, pNum, initProperties));
            processorClasses.remove(pNum);
        }

        // Remaining keys, such as "processor.5" after a missing 4, are appended in Hashtable
        // enumeration order, which is unspecified.
        for (Enumeration e=processorClasses.keys(); e.hasMoreElements(); ) {
            pNum = (String)e.nextElement();
            className = processorClasses.getProperty(pNum);
            procesors.add(getProcessorInstance(className, pNum, initProperties));
        }

        this.procesors = new ScenarioPreProcessor[procesors.size()];
        procesors.toArray(this.procesors);
    }

    public ScenarioPreProcessorResponse process(Session state, Message message) throws ScenarioPreProcessingException {
        ScenarioPreProcessorResponse responce = null;
        // Every child runs, but each response overwrites the previous one, so earlier responses
        // are discarded. With no children configured, the result is null. An exception from one
        // child stops the rest.
        for(int i=0;i<procesors.length;i++)
            responce = procesors[i].process(state, message);
        return responce;   
    }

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

    private  ScenarioPreProcessor getProcessorInstance(String className, String name, Properties global) throws ScenarioInitializationException {

         ScenarioPreProcessor processor = (ScenarioPreProcessor)getObjectInstance(className);

        Properties properties = getProperties(global, name+'.');
        // init is called on every created object, including one returned by getInstance.
        processor.init(properties);

        return processor;
    }

    private Object getObjectInstance(String objectClass) throws ScenarioInitializationException {

        Object obj = null;

        // A blank class name yields null here rather than an exception.
        if(objectClass==null || objectClass.trim().length()==0)
            return obj;

        try{
            // A static getInstance declared in the class itself is tried first, then the
            // no-argument constructor. Other failures become ScenarioInitializationException.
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
