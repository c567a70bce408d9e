/*
 * Validates the box name and home directory taken from system properties, and fills in any Log4j 2
 * defaults the user has not set. It then creates a BoxManagementAgent, initialises its JMX side
 * and starts the box through it. stopBox delegates to that agent only after one has been created.
 */
package cn.talreren.starter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

public class DefaultBoxStarter implements Starter {

    /**
     * These fields are volatile because stopBox may run on a different thread than the one that
     * called startBox, such as a shutdown hook.
     */
    private volatile ClassLoader rootClassLoader = DefaultBoxStarter.class.getClassLoader();

    private volatile BoxManagementAgent jmxAgent = null;

    private volatile String boxName = null;

    private volatile String boxHome = null;

    @Override
    public void startBox(ServletContext servletContext) {
        boxName = System.getProperty(BoxStarterConstants.KEY_BOX_NAME, BoxStarterConstants.EMPTY_STRING);
        // The name must be exactly five ASCII letters or digits: "ab12C" passes, while "ab12" and
        // "ab-12" fail.
        String boxNameRegex = "[0-9a-zA-Z]{5}";
        Pattern boxNamePattern = Pattern.compile(boxNameRegex);
        Matcher boxNameMatcher = boxNamePattern.matcher(boxName);
        if (!boxNameMatcher.matches()) {
            String message = String.format("The set for -D%s is illegal.", BoxStarterConstants.KEY_BOX_NAME);
            throw new RuntimeException(message);
        }

        boxHome = System.getProperty(BoxStarterConstants.KEY_BOX_HOME, BoxStarterConstants.EMPTY_STRING);
        // A home made only of whitespace is rejected here as well.
        if (boxHome.trim().isEmpty()) {
            String message = String.format("The set for -D%s is illegal.", BoxStarterConstants.KEY_BOX_HOME);
            throw new RuntimeException(message);
        }

        File boxHomeDirectory = new File(boxHome);
        if (!boxHomeDirectory.exists()) {
            String message = String.format("The box home(%s) does not exist.", boxHome);
            throw new RuntimeException(message);
        }

        if (!boxHomeDirectory.isDirectory()) {
            String message = String.format("The box home(%s) is not directory.", boxHome);
            throw new RuntimeException(message);
        }

        // This runs before the agent is built, so anything the agent starts can read these
        // properties.
        configLog4j2SystemProps();

        jmxAgent = new BoxManagementAgent(boxName, boxHome, rootClassLoader);
        jmxAgent.initJMXAgent();
        jmxAgent.startBox(servletContext);
    }

    private void configLog4j2SystemProps() {
        configSystemProp("log4j.ignoreTCL", "true");
        configSystemProp("log4j.shutdownHookEnabled", "false");
        configSystemProp("log4j2.disable.jmx", "true");
        configSystemProp("AsyncLoggerConfig.RingBufferSize", String.valueOf(BoxStarterConstants.DEFAULT_RINGBUFFERSIZE));
        configSystemProp("log4j2.AsyncQueueFullPolicy", "Discard");
        configSystemProp("log4j2.DiscardThreshold", "INFO");
    }

    /**
     * The default is set only when the key is unset or empty, so any -D value given on the command
     * line is kept.
     */
    private void configSystemProp(String key, String defaultValue) {
        String property = System.getProperty(key);
        if (property == null || property.length() == 0) {
            System.setProperty(key, defaultValue);
        }
    }

    @Override
    public void stopBox() {
        if (jmxAgent != null) {
            jmxAgent.stopBox();
        }
    }

}
