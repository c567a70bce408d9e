/*
 * Manages one box whose runtime lives in its own class loader, which is created anew on each start
 * and closed on each stop. startBox builds the loader, creates the box through the factory class,
 * wraps it in a facade servlet and starts it. Only then does it publish box, boxClassLoader and
 * the static facadeServlet; stopBox clears them again before closing the loader. A non-null box is
 * what every other method takes as "started", and callBox and queryBox hand each gear, service and
 * access operation to the box method of the same name with String parameters. Because
 * facadeServlet is static, forwardRequest serves whichever wrapper started last, and a stop by any
 * wrapper clears it.
 */
package cn.talreren.management;

import cn.talreren.starter.BoxClassLoader;
import cn.talreren.starter.BoxStarterConstants;
import cn.talreren.starter.SysoutUtil;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.joda.time.DateTime;

/**
 * The resource of the LOBox model MBean. It loads the box runtime from box.home/boxlibs through a
 * BoxClassLoader and reaches it only by reflection, by the class names in BoxStarterConstants.
 */
public class BoxWrapper implements BoxMBean {

	/**
	 * The FacadeServletWrapper of the started box, to which BoxStartupServlet forwards every request.
	 */
	private static volatile Object facadeServlet = null;

	private final String boxName;
	private final String boxHome;
	/**
	 * rootClassLoader is the parent given to every BoxClassLoader this wrapper builds, so classes
	 * not found in boxlibs resolve through it, as BoxClassLoaderTest checks for
	 * BoxStarterConstants.
	 */
	private final ClassLoader rootClassLoader;

	/**
	 * Must be set before startBox: this context goes both to the facade constructor and to the
	 * box's start, and null is passed on as is when it was never set.
	 */
	private volatile ServletContext servletContext = null;
	private volatile BoxClassLoader boxClassLoader = null;
	/**
	 * box, boxClassLoader and facadeServlet are set together after a successful start and cleared
	 * together by stop. They are volatile because the getters and callBox are not synchronized and
	 * may run on other JMX threads.
	 */
	private volatile Object box = null;
	/**
	 * Only startBox and stopBox change this text, and a failed start leaves it as it was.
	 */
	private volatile String boxStatus = BoxStarterConstants.BOX_STATUS_STOPED;

	public BoxWrapper(String boxName, String boxHome, ClassLoader rootClassLoader) {
		this.boxName = boxName;
		this.boxHome = boxHome;
		this.rootClassLoader = rootClassLoader;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Static, so the startup servlet can call it without a wrapper. The field is read once into
	 * facade, so a concurrent stop cannot make it null between the check and the invoke. The
	 * service method is looked up on every request by its servlet signature.
	 */
	public static void forwardRequest(ServletRequest req, ServletResponse res) throws Exception {
		Object facade = facadeServlet;
		if (facade == null) {
			throw new IllegalStateException("The box is not started, the request can not be forwarded.");
		}
		Method service = facade.getClass().getMethod("service", ServletRequest.class, ServletResponse.class);
		invoke(facade, service, req, res);
	}

	/**
	 * Method.invoke wraps whatever the target throws in InvocationTargetException, and this
	 * unwraps it so that callers and JMX clients get the box's own exception and message. A cause
	 * that is neither Exception nor Error, or a null cause, rethrows the wrapper itself.
	 * Exceptions raised by invoke itself, such as IllegalAccessException, pass through unchanged.
	 */
	private static Object invoke(Object target, Method method, Object... args) throws Exception {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}
	}

	/**
	 * Hands a call to the started box, by the same name and String arguments.
	 */
	private String callBox(String methodName, String... args) throws Exception {
		// Reading box once keeps the check and the call on the same object even if a stop runs
		// meanwhile.
		Object startedBox = box;
		if (startedBox == null) {
			String message = String.format("The box(%s) is not started, %s refused.", boxName, methodName);
			throw new IllegalStateException(message);
		}
		// The method is found by its name and by as many String parameters as were passed:
		// invokeService("queryOrder", "id=1") looks up invokeService(String, String). A box
		// without such a method gives NoSuchMethodException.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Object result = invoke(startedBox, startedBox.getClass().getMethod(methodName, types), (Object[]) args);
		// Results come back as their toString text, and void methods and null results give null.
		return result == null ? null : result.toString();
	}

	/**
	 * Used by getters whose interface methods declare no checked exception. Runtime exceptions
	 * pass unchanged, and checked ones are wrapped in IllegalStateException with their message
	 * kept, so refusal texts still reach the caller.
	 */
	private String queryBox(String methodName, String... args) {
		try {
			return callBox(methodName, args);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Synchronized with stopBox and restartBox, so starts and stops never interleave. Each start
	 * makes a new loader named with the prefix and the current time, over box.home plus
	 * BOX_LIBS_DIR. The facade is built around the box before the box starts, and the fields are
	 * published only after start returns. If creating, wrapping or starting throws, the new loader
	 * is closed, the status is left unchanged and box stays null.
	 */
	@Override
	public synchronized void startBox() throws Exception {
		if (box != null) {
			SysoutUtil.info("box is already started.", getClass());
			return;
		}
		String time = DateTime.now().toString(BoxStarterConstants.TimeFormat);
		String classLoaderName = String.format("%s-%s", BoxStarterConstants.BOXCLASSLOADER_PREFIX, time);
		String boxLibs = String.format("%s/%s", boxHome, BoxStarterConstants.BOX_LIBS_DIR);
		BoxClassLoader classLoader = new BoxClassLoader(classLoaderName, null, rootClassLoader, boxLibs);
		try {
			classLoader.initClassLoader();
			Class<?> factoryClass = classLoader.loadClass(BoxStarterConstants.BOXFACTORYCLASS);
			Class<?> boxClass = classLoader.loadClass(BoxStarterConstants.BOXCLASS);
			Class<?> facadeClass = classLoader.loadClass(BoxStarterConstants.FACADESERVLETCLASS);
			Object newBox = invoke(null, factoryClass.getMethod("createBox", String.class, String.class), boxName, boxHome);
			Object facade = facadeClass.getConstructor(boxClass, ServletContext.class).newInstance(newBox, servletContext);
			invoke(newBox, boxClass.getMethod("start", ServletContext.class), servletContext);
			facadeServlet = facade;
			boxClassLoader = classLoader;
			box = newBox;
		} catch (Exception e) {
			classLoader.close();
			throw e;
		}
		boxStatus = BoxStarterConstants.BOX_STATUS_STARTED;
		SysoutUtil.info(String.format("box(%s) started from %s.", boxName, boxLibs), getClass());
	}

	/**
	 * This overload holds no lock itself, but the private overload it calls is synchronized.
	 */
	@Override
	public void stopBox() throws Exception {
		stopBox(false);
	}

	/**
	 * Stopping a stopped box does nothing. A forced stop goes on where the box's own stop throws.
	 */
	private synchronized void stopBox(boolean force) throws Exception {
		if (box == null) {
			return;
		}
		try {
			invoke(box, box.getClass().getMethod("stop"));
		} catch (Exception e) {
			// Without force, the box's exception propagates and nothing below runs, so the wrapper
			// still counts as started and keeps its loader.
			if (!force) {
				throw e;
			}
			SysoutUtil.error("The box's own stop failed, force stop goes on.", e, getClass());
		}
		// facadeServlet is cleared first, so forwardRequest refuses new requests before the loader
		// is closed. Because the field is static, this clears it even when another wrapper set it
		// last.
		facadeServlet = null;
		box = null;
		boxClassLoader.close();
		boxStatus = BoxStarterConstants.BOX_STATUS_STOPED;
		SysoutUtil.info(String.format("box(%s) stopped.", boxName), getClass());
	}

	/**
	 * The lock is held across both steps, so no other start or stop can run in between. If
	 * stopping throws, no start is tried, and this stop is never forced.
	 */
	@Override
	public synchronized void restartBox() throws Exception {
		stopBox();
		startBox();
	}

	/**
	 * The operations from here on are thin forwards through callBox that declare Exception, so the
	 * box's checked exceptions pass through as they are. A stopped box refuses each of them with
	 * an IllegalStateException that names the operation.
	 */
	@Override
	public void startGear(String gearName) throws Exception {
		callBox("startGear", gearName);
	}

	@Override
	public void stopGear(String gearName) throws Exception {
		callBox("stopGear", gearName);
	}

	@Override
	public void restartGear(String gearName) throws Exception {
		callBox("restartGear", gearName);
	}

	/**
	 * The plural gear operations take a system name and leave it to the box to act on that
	 * system's gears.
	 */
	@Override
	public void startGears(String systemName) throws Exception {
		callBox("startGears", systemName);
	}

	@Override
	public void stopGears(String systemName) throws Exception {
		callBox("stopGears", systemName);
	}

	@Override
	public void restartGears(String systemName) throws Exception {
		callBox("restartGears", systemName);
	}

	@Override
	public String getBoxStatus() {
		return boxStatus;
	}

	/**
	 * Without a box, only the wrapper's own fields are shown, and the loader prints as null. With
	 * a box, its own detail is appended in brackets.
	 */
	@Override
	public String getBoxDetail() {
		String detail = String.format("boxName=%s, boxHome=%s, boxStatus=%s, classLoader=%s", boxName, boxHome, boxStatus,
				boxClassLoader);
		return box == null ? detail : detail + ", box=[" + queryBox("getBoxDetail") + "]";
	}

	@Override
	public String getGearStatus(String gearName) {
		return queryBox("getGearStatus", gearName);
	}

	@Override
	public String getGearDetail(String gearName) {
		return queryBox("getGearDetail", gearName);
	}

	@Override
	public String getGearsStatus(String systemName) {
		return queryBox("getGearsStatus", systemName);
	}

	@Override
	public String getGearNames() {
		return queryBox("getGearNames");
	}

	@Override
	public String getGearNamesInSystem(String systemName) {
		return queryBox("getGearNamesInSystem", systemName);
	}

	@Override
	public String getGearNameByService(String serviceName) {
		return queryBox("getGearNameByService", serviceName);
	}

	@Override
	public String getServiceNamesLike(String serviceNamePattern) {
		return queryBox("getServiceNamesLike", serviceNamePattern);
	}

	/**
	 * isProduct, like the isAccess arguments below, is passed on as text for the box to parse.
	 */
	@Override
	public String getServiceNamesInGear(String gearName, String isProduct) {
		return queryBox("getServiceNamesInGear", gearName, isProduct);
	}

	@Override
	public String getServiceNamesInSystem(String systemName, String isProduct) {
		return queryBox("getServiceNamesInSystem", systemName, isProduct);
	}

	@Override
	public String getServiceDetail(String serviceName) {
		return queryBox("getServiceDetail", serviceName);
	}

	@Override
	public String getSystemNames() {
		return queryBox("getSystemNames");
	}

	@Override
	public String getSystemNameByGear(String gearName) {
		return queryBox("getSystemNameByGear", gearName);
	}

	@Override
	public String getSystemNameByService(String serviceName) {
		return queryBox("getSystemNameByService", serviceName);
	}

	@Override
	public void exportService(String serviceName) throws Exception {
		callBox("exportService", serviceName);
	}

	@Override
	public String invokeService(String serviceName, String parameters) throws Exception {
		return callBox("invokeService", serviceName, parameters);
	}

	@Override
	public void markServiceCanBeAccess(String serviceName, String isAccess) throws Exception {
		callBox("markServiceCanBeAccess", serviceName, isAccess);
	}

	@Override
	public void unexportService(String serviceName) throws Exception {
		callBox("unexportService", serviceName);
	}

	@Override
	public void markBoxCanBeAccess(String isAccess) throws Exception {
		callBox("markBoxCanBeAccess", isAccess);
	}

	@Override
	public void markGearCanBeAccess(String gearName, String isAccess) throws Exception {
		callBox("markGearCanBeAccess", gearName, isAccess);
	}

	@Override
	public void markSystemCanBeAccess(String systemName, String isAccess) throws Exception {
		callBox("markSystemCanBeAccess", systemName, isAccess);
	}

	@Override
	public String invokeProcessMonitorService(String serviceName, String parameters, String boxnames) throws Exception {
		return callBox("invokeProcessMonitorService", serviceName, parameters, boxnames);
	}

	/**
	 * These go through queryBox because their interface methods declare no checked exception; the
	 * box's return value is dropped.
	 */
	@Override
	public void startHealthCheckService() {
		queryBox("startHealthCheckService");
	}

	@Override
	public void stopHealthCheckService() {
		queryBox("stopHealthCheckService");
	}

	/**
	 * The password is compared with the system property, or with the default when the property is
	 * unset. A null or wrong pwd throws SecurityException before anything stops. The stop is
	 * forced, so a failing box stop is logged and the loader is still closed.
	 */
	@Override
	@SuppressWarnings("removal")
	public void forceStopBox(String pwd, boolean runFinalization, boolean systemGc) throws Exception {
		String forceStopPwd = System.getProperty(BoxStarterConstants.KEY_FORCESTOP_PWD, BoxStarterConstants.DEFAULT_FORCESTOP_PWD);
		if (!forceStopPwd.equals(pwd)) {
			throw new SecurityException("forceStopBox refused: wrong password.");
		}
		stopBox(true);
		if (runFinalization) {
			System.runFinalization();
		}
		// The count and the interval come from system properties with defaults, and the sleep
		// comes only between calls. For example, times 3 and an interval of 500 give gc, 500 ms,
		// gc, 500 ms, gc. A count of zero or less makes no gc call, and a non-numeric property
		// throws NumberFormatException after the box is already stopped.
		if (systemGc) {
			int times = Integer.parseInt(System.getProperty(BoxStarterConstants.KEY_SYSTEM_GC_TIMES,
					BoxStarterConstants.DEFAULT_SYSTEM_GC_TIMES).trim());
			long intervalInMillis = Long.parseLong(System.getProperty(BoxStarterConstants.KEY_SYSTEM_GC_INTERVAL_IN_MILLIS,
					BoxStarterConstants.DEFAULT_SYSTEM_GC_INTERVAL_IN_MILLIS).trim());
			for (int i = 0; i < times; i++) {
				if (i > 0) {
					Thread.sleep(intervalInMillis);
				}
				System.gc();
			}
		}
	}

	/**
	 * A new file under box.home/lodump, named with the time in TimeFormat.
	 */
	private File newDumpFile(String kind, String suffix) {
		// The result of mkdirs is not checked, so a directory that cannot be created surfaces as
		// an exception when the caller writes the file. Names take the form kind_boxName_time plus
		// the suffix, such as threaddump_ab12C_ followed by the time and .txt, which is the prefix
		// StandaloneJobTest looks for.
		File dumpDirectory = new File(boxHome, BoxStarterConstants.DUMP_PATH);
		dumpDirectory.mkdirs();
		String time = DateTime.now().toString(BoxStarterConstants.TimeFormat);
		return new File(dumpDirectory, String.format("%s_%s_%s%s", kind, boxName, time, suffix));
	}

	@Override
	public void doThreadDump() throws Exception {
		// Each thread gets a block: a line with its quoted name, id and state, then at most
		// DUMP_MAXDEPTH frames, then a blank line.
		File dumpFile = newDumpFile("threaddump", ".txt");
		try (PrintWriter writer = new PrintWriter(dumpFile, BoxStarterConstants.DEFAULT_CHARSET)) {
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				Thread thread = entry.getKey();
				writer.println(String.format("\"%s\" id=%s %s", thread.getName(), thread.getId(), thread.getState()));
				StackTraceElement[] stack = entry.getValue();
				for (int i = 0; i < stack.length && i < BoxStarterConstants.DUMP_MAXDEPTH; i++) {
					writer.println("\tat " + stack[i]);
				}
				writer.println();
			}
		}
		SysoutUtil.info("thread dump: " + dumpFile.getAbsolutePath(), getClass());
	}

	@Override
	public void doHeapDump() throws Exception {
		File dumpFile = newDumpFile("heapdump", ".hprof");
		// The HotSpot diagnostic MXBean is reached as a proxy on the platform MBean server, and
		// live=true dumps only reachable objects.
		HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean = ManagementFactory.newPlatformMXBeanProxy(
				ManagementFactory.getPlatformMBeanServer(), BoxStarterConstants.HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
		hotSpotDiagnosticMXBean.dumpHeap(dumpFile.getAbsolutePath(), true);
		SysoutUtil.info("heap dump: " + dumpFile.getAbsolutePath(), getClass());
	}

	@Override
	public void doSystemPropertiesDump() throws Exception {
		File dumpFile = newDumpFile("sysprops", ".txt");
		Properties properties = System.getProperties();
		try (PrintWriter writer = new PrintWriter(dumpFile, BoxStarterConstants.DEFAULT_CHARSET)) {
			// stringPropertyNames keeps only entries whose key and value are both Strings. The
			// TreeSet writes them in key order, one key=value per line.
			for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
				writer.println(key + "=" + properties.getProperty(key));
			}
		}
		SysoutUtil.info("system properties dump: " + dumpFile.getAbsolutePath(), getClass());
	}

}
