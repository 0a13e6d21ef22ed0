/*
 * Names of the XML elements and attributes that make up a scenario definition, gathered as
 * constants so readers and writers share one spelling. Fields declared in an interface are
 * implicitly public, static and final, so an implementing class can use them unqualified. Several
 * attribute constants share a value such as "class", "name" or "id", because an attribute name
 * only means something within its element.
 */
package mobi.torvarix.smpp.appgw.scenario;

public interface XMLElements {

    public static final String scenariosElement = "scenarios";

    public static final String scenarioElement = "scenario";

    public static final String scenarioAttributeId = "id";

    public static final String scenarioAttributeActive = "active";

    /**
     * The constant name and its value differ in letter order, and any code that refers to it must
     * use the name as written.
     */
    public static final String scenarioAttributeUsdd = "ussd";

    public static final String scenarioAttributeSms = "sms";

    public static final String scenarioAttributeResources = "resources";

    public static final String scenarioAttributeGlobalErrorPage = "globalErrorPage";

    public static final String scenarioAttributeWrongShortcutPage = "wrongShortcutPage";

    /**
     * The pre- and post-processor elements and errorHandler all declare the same "class"
     * attribute, each through a separate constant.
     */
    public static final String scenarioPreProcessorElement = "scenarioPreProcessor";

    public static final String scenarioPreProcessorAttributeClass = "class";

    public static final String scenarioPostProcessorElement = "scenarioPostProcessor";

    public static final String scenarioPostProcessorAttributeClass = "class";

    public static final String requestPreProcessorElement = "requestPreProcessor";

    public static final String requestPreProcessorAttributeClass = "class";

    public static final String requestPostProcessorElement = "requestPostProcessor";

    public static final String requestPostProcessorAttributeClass = "class";

    public static final String errorHandlerElement = "errorHandler";

    public static final String errorHandlerAttributeClass = "class";

    public static final String execSetElement = "execSet";

    public static final String pageSetElement = "pageSet";

    /**
     * A single attribute constant; no element-specific variant is declared for execSet or pageSet.
     */
    public static final String setElementAttributeFile = "file";

    public static final String pageElement = "page";

    public static final String pageAttributeId = "id";

    public static final String pageAttributeErrorPageId = "errorPageId";

    public static final String pageAttributeErrorPage = "errorPage";

    public static final String pageAttributeQuestion = "question";

    public static final String pageAttributeShortcut = "shortcut";
    
    public static final String pageCommandType = "commandType";

    public static final String pagePreProcessorElement = "pagePreProcessor";

    public static final String pagePreProcessorAttributeClass = "class";

    public static final String pagePostProcessorElement = "pagePostProcessor";

    public static final String pagePostProcessorAttributeClass = "class";

    public static final String pageExecutorElement = "pageExecutor";

    public static final String pageExecutorAttributeName = "name";

    public static final String segmentElement = "segment";

    /**
     * These five segment attribute values are the same keys that Segment.toString writes before
     * each value.
     */
    public static final String segmentAttributeTrType = "trType";

    public static final String segmentAttributeContentType = "ctType";

    public static final String segmentAttributeNextTrType = "nextTrType";

    public static final String segmentAttributeNextContentType = "nextCtType";

    public static final String segmentAttributeChargingType = "chrType";

    /**
     * A segment executor is named through its own element and name attribute, separate from the
     * top-level executor element and its name and class attributes.
     */
    public static final String segmentExecutorElement = "segmentExecutor";

    public static final String segmentExecutorAttributeName = "name";

    public static final String dataElement = "data";

    public static final String commandElement = "command";

    public static final String commandAttributeName = "name";

    public static final String commandAttributeTarget = "target";

    public static final String executorElement = "executor";

    public static final String executorElementAttributeName = "name";

    public static final String executorElementAttributeClass = "class";

    public static final String resourcesElement = "resources";

    public static final String bundleElement = "bundle";

    public static final String bundleElementAttributeName = "name";

    public static final String bundleElementAttributeAlias = "alias";

    public static final String bundleElementAttributeValue = "value";

    /**
     * Element names for typed values; dateAttributeFormat is the only attribute declared for any
     * of them.
     */
    public static final String strElement = "str";

    public static final String intElement = "int";

    public static final String longElement = "long";

    public static final String doubleElement = "double";

    public static final String dateElement = "date";

    public static final String dateAttributeFormat = "format";

    /**
     * Name and value attributes of an initialization parameter element.
     */
    public static final String initParamElement = "initParam";

    public static final String initParamAttributeName = "name";

    public static final String initParamAttributeValue = "value";
}
