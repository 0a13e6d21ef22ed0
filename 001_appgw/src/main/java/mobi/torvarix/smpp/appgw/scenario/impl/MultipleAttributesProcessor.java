/*
 * Applies a configured set of session edits each time the state is processed. The "attributes"
 * init property is split on a one-character delimiter into removals, fixed additions,
 * reply-to-value mappings, a page to push onto the session's back stack, and an attribute that
 * receives the reply. init parses every token into the fields below. process applies them in a
 * fixed order: removals, additions, reply mappings, back-stack push, then reply storage. init must
 * run before process, because the collections are created only in init.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ProcessingException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.scenario.ScenarioStateProcessor;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class MultipleAttributesProcessor implements ScenarioStateProcessor {

    private static Logger logger = Logger.getLogger(MultipleAttributesProcessor.class);

    /**
     * Keys and values are Strings, or Integers where the config text carried the "(Integer)"
     * prefix.
     */
    private Hashtable addAttributes;
    private List removeAttributes;
    /**
     * Maps each attribute name to its own table from trimmed reply text to value.
     */
    private Hashtable answerAttributes;
    /**
     * Separator between tokens of the "attributes" property; init replaces it only with a value
     * that is exactly one character after trimming.
     */
    private String delimeter = ";";
    private String backPage = null;
    private String answerInSessionAttribute = null;
    private Set answerIgnoreSet;

    public void init(Properties initProperties) throws ScenarioInitializationException {

        String s = initProperties.getProperty("delimeter");

        if(s != null){
            if(s.trim().length()!=1)
                throw new ScenarioInitializationException("MultipleAttributeProcessor wrong delimeter value");
            delimeter = s.trim();
        }

        s = initProperties.getProperty("attributes");
        if(s==null || s.trim().length()==0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor mandatory initParam \"attributes\" not specified");

        // Only the whole string is trimmed, not each token. A space after a delimiter, as in
        // "+a=b; -c", leaves the token " -c" with no known prefix, and init fails. Consecutive
        // delimiters produce no empty token.
        StringTokenizer st = new StringTokenizer(s.trim(), delimeter);

        addAttributes = new Hashtable(5);
        removeAttributes = new ArrayList(5);
        answerAttributes = new Hashtable(5);

        while(st.hasMoreTokens()){
            String token = st.nextToken();
            // The first character picks the token kind: + add, - remove, ~ reply mapping, # back
            // page, @ reply storage. A later # or @ token replaces an earlier one.
            if(token.startsWith("+"))initAddPair(token.substring(1));
            else if(token.startsWith("-"))initRemoveAttribute(token.substring(1));
            else if(token.startsWith("~"))initAnswerAttribute(token.substring(1));
            else if(token.startsWith("#")){
                backPage = token.substring(1);
                if(backPage.length()==0)
                    throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
            }
            else if(token.startsWith("@"))initAnswerInSessionAttribute(token.substring(1));
            else
                throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        }
    }

    private void initAnswerInSessionAttribute(String struct) throws ScenarioInitializationException {

        // "name(skip,back)" splits into "name" and "skip,back": the attribute and the replies to
        // ignore. A bare "name" gives an empty ignore set.
        StringTokenizer st = new StringTokenizer(struct, "()");

        if(st.hasMoreTokens())
            answerInSessionAttribute = st.nextToken().trim();

        if(answerInSessionAttribute==null || answerInSessionAttribute.length()==0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");

        String ignore = null;
        if(st.hasMoreTokens())
            ignore = st.nextToken().trim();

        // The set is built even when there is nothing to ignore, so process can test it without a
        // null check.
        answerIgnoreSet = new HashSet(5);
        if(ignore!=null){
            StringTokenizer sti = new StringTokenizer(ignore, ",");
            while(sti.hasMoreTokens())
                answerIgnoreSet.add(sti.nextToken().trim());
        }
    }

    private void initAnswerAttribute(String struct) throws ScenarioInitializationException {

        // "lang(1,2)(en,ru)" splits into name "lang", answers "1,2" and values "en,ru". Because
        // parentheses are delimiters, a missing group makes nextToken throw, and the token is
        // rejected.
        StringTokenizer st = new StringTokenizer(struct, "()");

        String name;
        String answers;
        String values;

        try{
            name = st.nextToken().trim();
            answers = st.nextToken().trim();
            values = st.nextToken().trim();
        }catch(NoSuchElementException nsee){
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        }

        StringTokenizer sta = new StringTokenizer(answers, ",");
        StringTokenizer stv = new StringTokenizer(values, ",");
        Hashtable answer2value = new Hashtable(5);
        // Answers and values pair up by position. With more answers than values, the loop stops at
        // the first unmatched answer and keeps the pairs made so far, so "(1,2,3)(en,ru)" maps
        // only 1 and 2. Surplus values are ignored, and a repeated answer keeps its last value.
        try{
            while(sta.hasMoreTokens())
                answer2value.put(sta.nextToken().trim(), stv.nextToken().trim());
        }catch(NoSuchElementException nsee){
            nsee.printStackTrace();
        }
        if(answer2value.isEmpty() || name.length()==0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");

        // A second "~" token for the same name replaces the earlier table.
        answerAttributes.put(name, answer2value);
        if(logger.isDebugEnabled()){
            Enumeration keys = answer2value.keys();
            StringBuffer sb = new StringBuffer(name);
            sb.append(':');
            while(keys.hasMoreElements()){
                String answer = (String)keys.nextElement();
                String value = (String)answer2value.get(answer);
                sb.append(' ');sb.append(answer);sb.append('=');sb.append(value);
            }
            logger.debug("MultipleAttributeProcessor store answer attribute "+sb);
        }
    }

    private void initRemoveAttribute(String name) throws ScenarioInitializationException {
        if(name.length()==0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        removeAttributes.add(name);
    }

    private void initAddPair(String pair) throws ScenarioInitializationException {

        // Splits at the first '=', so "+a=b=c" stores name "a" with value "b=c".
        int equalsIndex = pair.indexOf('=');
        if(equalsIndex==-1)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");

        String name = pair.substring(0, equalsIndex++).trim();
        String value = pair.substring(equalsIndex, pair.length()).trim();

        if(name.length()==0 || value.length()==0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");

        if(logger.isDebugEnabled())
            logger.debug("MultipleAttributeProcessor "+name+'='+value);

        Object storedName = name;
        Object storedValue = value;

        // "+(Integer)5=(Integer)7" stores Integer 5 mapped to Integer 7. Text after the prefix
        // that is not a number makes Integer.valueOf throw NumberFormatException, which leaves
        // init unwrapped.
        if(name.startsWith("(Integer)")){
            name = name.substring("(Integer)".length()).trim();
            if(name.length()==0)
                throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
            storedName = Integer.valueOf(name);
        }

        if(value.startsWith("(Integer)")){
            value = value.substring("(Integer)".length()).trim();
            if(value.length()==0)
                throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
            storedValue = Integer.valueOf(value);
        }

        addAttributes.put(storedName, storedValue);
    }

    public void process(Session session, Message request) throws ProcessingException {

        // Removals run before additions, so a name that is both removed and added ends up set to
        // the configured value.
        for(int i=0;i<removeAttributes.size();i++){
            String name = (String)removeAttributes.get(i);
            session.removeAttribute(name);
            if(logger.isDebugEnabled())
                logger.debug("removed "+name);
        }

        Enumeration keys = addAttributes.keys();
        while(keys.hasMoreElements()){
            Object name = keys.nextElement();
            Object value = addAttributes.get(name);
            session.setAttribute(name, value);
            if(logger.isDebugEnabled())
                logger.debug("added "+name+'='+value);
        }

        // These mappings run after the fixed additions, so a matching reply overrides a "+" value
        // of the same name.
        if(!answerAttributes.isEmpty() && request.getMessage() != null){

            // Lookup uses the trimmed reply. A reply with no mapping, or no reply, leaves that
            // attribute untouched.
            String answer = request.getMessage().trim();
            Enumeration answerAttributeNames = answerAttributes.keys();

            while(answerAttributeNames.hasMoreElements()){
                String name = (String)answerAttributeNames.nextElement();
                Hashtable answer2value = (Hashtable)answerAttributes.get(name);
                String value = (String)answer2value.get(answer);
                if(value==null)
                    continue;
                session.setAttribute(name, value);
                if(logger.isDebugEnabled())
                    logger.debug("added "+name+'='+value);
            }
        }

        if(backPage != null){
            // The stack lives in the session under a fixed key and is created on first use. Each
            // run pushes the page again, so repeated passes through this state push it repeatedly.
            Stack backStack = (Stack)session.getAttribute("pages.back.stack");
            if(backStack == null){
                backStack = new Stack();
                session.setAttribute("pages.back.stack", backStack);
            }
            backStack.push(backPage);
            if(logger.isDebugEnabled())
                logger.debug(backPage+" pushed into back stack");
        }

        if(answerInSessionAttribute != null){

            String answer = request.getMessage();
            // The ignore test uses the untrimmed reply while the stored value is trimmed. " skip"
            // is therefore not ignored and is stored as "skip".
            if(answer == null || answerIgnoreSet.contains(answer))
                return;

            session.setAttribute(answerInSessionAttribute,answer.trim());
            if(logger.isDebugEnabled())
                logger.debug("added "+answerInSessionAttribute+'='+answer);

        }
    }
}
