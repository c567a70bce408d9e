/*
 * Holds the starter's shared constants: property keys, defaults, classpath and directory names,
 * class names and JMX settings. Several are built from others when the class initializes, so
 * changing a part changes every value composed from it.
 */
package cn.talreren.starter;

/**
 * Constants for Starter.
 */
public class BoxStarterConstants {

	public static final String KEY_CLASSLOADER_LEAK_PREVENTION_ENABLE   = "box.classloader.leak.prevention.enable";
	public static final String KEY_BOX_NAME                              = "box.name";
	public static final String KEY_BOX_HOME                              = "box.home";
	public static final String KEY_MAXFILESIZE                              = "maxfilesize";
	public static final String KEY_UPLOADPATH                              = "uploadpath";
	public static final String KEY_MAXKEEPHOURS                              = "maxkeephours";
	public static final String KEY_STARTER_TYPE                              = "box.starter.type";

	//for asynclog config
	public static final String KEY_ISPRODUCT                             = "IsProduct";
	public static final String KEY_ISMANUAL                             = "IsManual";
	public static final String KEY_RINGBUFFERSIZE                             = "RingBufferSize";
	/**
	 * Evaluates to 131072 and is an int, unlike DEFAULT_RINGBUFFERDROPENABLED, which is the string
	 * true.
	 */
	public static final int DEFAULT_RINGBUFFERSIZE                             = 128 * 1024;
	public static final String KEY_RINGBUFFERDROPENABLED                             = "RingBufferDropEnabled";
	public static final String DEFAULT_RINGBUFFERDROPENABLED                             = "true";


	public static final String STARTER_TYPE_STANDALONE                   = "standalone";
	public static final String STARTER_TYPE_SERVLET                    = "servlet";
	public static final String DEFAULT_CHARSET                                    = "UTF-8";
	public static final String EMPTY_STRING                                       = "";
	public static final String DEFAULT_LOG4J2_CFGFILE                        = "starter.log4j2.xml";
	public static final String DEFAULT_NPWSK_CFGFILE                        = "npwsk.properties";
	/**
	 * The %s is filled with a file name, as the two _CLASSPATH constants do. There is no leading
	 * slash, the form ClassLoader.getResourceAsStream expects; BoxManagementAgent reads the
	 * modeler file this way.
	 */
	public static final String DEFAULT_CFGFILE_PATH                            = "cn/talreren/starter/config/%s";
	public static final String DEFAULT_LOG4J2_CFGFILE_CLASSPATH  = String.format(DEFAULT_CFGFILE_PATH,DEFAULT_LOG4J2_CFGFILE);

	public static final String STARTUP_LOGGER_NAME                               = "lo.lifecycle.logger";
	/**
	 * SimpleDateFormat pattern used by BoxClassLoader for its close time; it contains no colons or
	 * spaces and ends with milliseconds.
	 */
	public static final String TimeFormat                                                = "yyyy-MM-dd_HH-mm-ss-SSS";

	public static final String BOXCLASSLOADER_PREFIX                        = "BoxClassLoader";

	public static final String BOXFACTORYCLASS                                    = "cn.talreren.box.BoxFactory";
	public static final String BOXCLASS                                    = "cn.talreren.box.Box";
	public static final String FACADESERVLETCLASS                                    = "cn.talreren.box.FacadeServletWrapper";

	public static final String DEFAULT_MODELER_CFGFILE                        = "Mbeans-descriptors.xml";
	public static final String DEFAULT_MODELER_CFGFILE_CLASSPATH  = String.format(DEFAULT_CFGFILE_PATH,DEFAULT_MODELER_CFGFILE);
	/**
	 * Yields Mbeans-descriptors.xml.sample; BoxManagementAgent writes the classpath descriptor to
	 * this name under boxcfg when the real file is missing, then loads it.
	 */
	public static final String DEFAULT_MODELER_SAMPLE                        = DEFAULT_MODELER_CFGFILE+".sample";
	public static final String JMX_MBEAN_SERVER_DOMAIN                        = "talreren.cn";
	public static final String JMX_GUARD                        = "talreren.cn";
	/**
	 * Serves both as the managed bean name looked up in the descriptor and as the name key of the
	 * box's ObjectName.
	 */
	public static final String JMX_MBEAN_NAME                                = "LOBox";
	public static final String JMX_PROTOCOL                            			= "jmxmp";
	public static final String JMX_URLPATH                                         = "/lo";
	public static final String KEY_JMX_HOST                            = "box.jmx.host";
	public static final String KEY_JMX_PORT                            = "box.jmx.port";
	/**
	 * Kept as a string so it can be the System.getProperty default; BoxManagementAgent parses it
	 * with Integer.parseInt.
	 */
	public static final String JMX_DEFAULT_PORT                     = "3333";
	public static final String JMX_DEFAULT_HOST                     = "localhost";

	public static final String BOX_CFG_DIR = "boxcfg";
	public static final String BOX_LIBS_DIR = "boxlibs";

	public static final String BOX_HOME = "boxhome";

	public static final String KEY_FORCESTOP_PWD = "box.forcestop.pwd";
	public static final String DEFAULT_FORCESTOP_PWD = "talreren";

	public static final String DUMP_PATH = "lodump";
	public static final int DUMP_MAXDEPTH = 100;

	public static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	public static final String BOX_STATUS_STARTED = "Started";
	public static final String BOX_STATUS_STOPED = "Stoped";

	/**
	 * Requires three dot-separated digit runs at the start and accepts anything after them, so 1.2
	 * fails while 1.2.3 matches, with or without a suffix.
	 */
	public static final String LO_RUNTIME_VERSION_PATTERN = "[0-9]+\\.[0-9]+\\.[0-9]+(\\.|\\-|\\+)?.*";
	public static final String LO_RUNTIME_VERSION_FILE_NAME = "lo-runtime.version";
	public static final String LO_GROUP_ID = "cn.talreren";
	public static final String LO_RUNTIME_ARTIFACTID = "lo-runtime";
	public static final String LO_STARTER_ARTIFACTID = "lo-starter";
	public static final String LO_DEPENDENCY_MANAGER_ARTIFACTID = "lo-dependency-manager";

	public static final String KEY_SYSTEM_GC_ON_DESTROY = "box.system.gc.on.destroy";
	public static final String KEY_SYSTEM_GC_TIMES = "box.system.gc.times";
	public static final String KEY_SYSTEM_GC_INTERVAL_IN_MILLIS = "box.system.gc.interval.in.millis";
	public static final String KEY_RUN_FINALIZATION_ON_DESTROY = "box.run.finalization.on.destroy";

	public static final String DEFAULT_SYSTEM_GC_TIMES = "2";
	public static final String DEFAULT_SYSTEM_GC_INTERVAL_IN_MILLIS = "10";

}
