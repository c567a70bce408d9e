/*
 * Builds a private JMX MBean server for one box and loads Commons Modeler metadata from the box's
 * config directory, or from a sample copied out of the classpath. It registers the box's model
 * MBean, backed by a BoxWrapper, together with the JVM platform MXBeans, and prepares a JMXMP
 * connector server. initJMXAgent must run first, because it assigns mBeanServer and connectorSrv.
 * startBox then starts the wrapped box before opening the connector, and stopBox stops the box and
 * then the connector.
 */
package cn.talreren.starter;

import cn.talreren.management.BoxWrapper;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.PlatformLoggingMXBean;
import java.lang.management.PlatformManagedObject;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.ServletContext;

import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;

/**
 * BoxManagementAgent performs the register, start and stop work for box.
 */
public class BoxManagementAgent{

	private String boxName;
	/**
	 * Root directory under which the boxcfg folder is resolved; that folder holds the modeler
	 * descriptor and its sample.
	 */
	private String boxHome;

	/**
	 * Passed to the modeler Registry and to the BoxWrapper, and used to read the fallback
	 * descriptor from the classpath.
	 */
	private ClassLoader rootClassLoader;

	/**
	 * Created once in the constructor, so startBox, stopBox and the registered model MBean all act
	 * on this same instance.
	 */
	private BoxWrapper boxWrapper;

	/**
	 * Made with MBeanServerFactory.createMBeanServer, so it is separate from the platform MBean
	 * server; the platform MXBeans are therefore registered into it explicitly.
	 */
	private MBeanServer mBeanServer;

	/**
	 * Replaced only when the box.jmx.host property is non-empty; an empty value keeps localhost.
	 */
	private String jmxHost = BoxStarterConstants.JMX_DEFAULT_HOST;

	private int jmxPort;

	/**
	 * Null until initJMXAgent succeeds; startBox and stopBox call it without a null check.
	 */
	private JMXConnectorServer connectorSrv;

	public BoxManagementAgent(String boxName,String boxHome,ClassLoader rootClassLoader) {
		this.boxName = boxName;
		this.boxHome = boxHome;
		this.rootClassLoader = rootClassLoader;
		this.boxWrapper = new BoxWrapper(this.boxName,this.boxHome,this.rootClassLoader);
	}

	/**
	 * The steps run in a fixed order: metadata must be loaded before findManagedBean can resolve
	 * the box bean, and the server must be set on the registry before the bean is created. Any
	 * failure becomes a RuntimeException. The connector is only created here; startBox starts it.
	 */
	public void initJMXAgent(){
		Class<? extends BoxManagementAgent> clazz = this.getClass();

		SysoutUtil.info("initJMXAgent start.",clazz);

		InputStream inputStream = null;

		try{
			/**
			 * PART 1:Get Metadatas
			 * First, find out the cfgfile from boxHome/boxcfg/Mbeans-descriptors.xml;
			 * Then, use the sample file written from the classpath cfgfile;
			 */
			String modelerCfgPath = String.format("%s/%s/%s",boxHome,BoxStarterConstants.BOX_CFG_DIR,BoxStarterConstants.DEFAULT_MODELER_CFGFILE);
			File modelerCfg = new File(modelerCfgPath);

			// The file in boxcfg wins. Otherwise the classpath descriptor is first written to the
			// .sample file and that copy is read, so the sample on disk matches what was loaded.
			if(modelerCfg.exists()){
				SysoutUtil.info(String.format("'%s' exists, use this file to init jmx.", modelerCfgPath),clazz);
				inputStream = new FileInputStream(modelerCfg);
			} else {
				forModelerCfgFileNotExists();

				String samplePath = String.format("%s/%s/%s",boxHome,BoxStarterConstants.BOX_CFG_DIR,BoxStarterConstants.DEFAULT_MODELER_SAMPLE);
				SysoutUtil.info(String.format("'%s' not exists, use sample file to init jmx.", modelerCfgPath),clazz);
				File sampleFile = new File(samplePath);
				inputStream = new FileInputStream(sampleFile);
			}

			Registry registry = Registry.getRegistry(rootClassLoader, BoxStarterConstants.JMX_GUARD);

			registry.loadMetadata(inputStream);

			/**
			 * PART 2:Register LOBox MBeans
			 */
			mBeanServer = MBeanServerFactory.createMBeanServer(BoxStarterConstants.JMX_MBEAN_SERVER_DOMAIN);
			registry.setMBeanServer(mBeanServer);
			// The bean is found by the same name that forms the ObjectName key; for example, a
			// descriptor domain D gives D:name=LOBox.
			ManagedBean boxMBean = registry.findManagedBean(BoxStarterConstants.JMX_MBEAN_NAME);
			String objName = String.format("%s:name=%s", boxMBean.getDomain(),BoxStarterConstants.JMX_MBEAN_NAME);
			ObjectName boxObjectName = new ObjectName(objName);
			// The model MBean dispatches the operations and attributes defined in the descriptor
			// to boxWrapper.
			ModelMBean boxModel = boxMBean.createMBean(boxWrapper);
			mBeanServer.registerMBean(boxModel, boxObjectName);

			/**
			 * PART 3:Register Base MBeans
			 */
			registerJavaMBean(mBeanServer);
			registerHotSpotMBean(mBeanServer);


			/**
			 * PART 4:Create JMXConnectorServer
			 */
			//0.Get host and port, format: service:jmx:jmxmp://{host}:{port}/lo
			String jmxHostString = System.getProperty(BoxStarterConstants.KEY_JMX_HOST);
			if(jmxHostString != null && jmxHostString.length() > 0){
				jmxHost = jmxHostString;
			}

			// If the property is unset, the port is 3333; if it is only spaces, it trims to empty
			// and also falls back to 3333; a non-numeric value makes parseInt throw, which the
			// catch wraps in a RuntimeException.
			String jmxPortString = System.getProperty(BoxStarterConstants.KEY_JMX_PORT, BoxStarterConstants.JMX_DEFAULT_PORT).trim();
			if(jmxPortString.isEmpty()){
				jmxPortString = BoxStarterConstants.JMX_DEFAULT_PORT;
			}
			jmxPort = Integer.parseInt(jmxPortString);

			//1.Create jmxurl
			JMXServiceURL jmxAddress = new JMXServiceURL(BoxStarterConstants.JMX_PROTOCOL,jmxHost,jmxPort,BoxStarterConstants.JMX_URLPATH);

			//2.Create environment
			Map<String, Object> environment = forJmxEnvironment();

			//3.Create connectorsrv
			connectorSrv = JMXConnectorServerFactory.newJMXConnectorServer(jmxAddress, environment, mBeanServer);

			String msg = String.format("JmxAddress: %s, environment: %s.", jmxAddress.toString(),environment.toString());
			SysoutUtil.info(msg,clazz);
		}catch(Exception exception){
			String msg = "initJMXAgent exception.";
			SysoutUtil.error(msg,clazz);
			throw new RuntimeException(msg,exception);
		}finally{
			// The stream is closed on both paths; a close failure thrown from this finally
			// replaces any exception from the try block.
			try{
				if(inputStream != null){
					inputStream.close();
				}
			}catch(IOException exception){
				String msg = "Close jmx inputstream exception.";
				SysoutUtil.error(msg,clazz);
				throw new RuntimeException(msg,exception);
			}
		}

		SysoutUtil.info("initJMXAgent end.",clazz);
	}

	/**
	 * Reads the classpath descriptor as text, joining lines with newline characters. It then
	 * creates boxcfg/Mbeans-descriptors.xml.sample if it is absent and overwrites it with that
	 * text. The outer catch turns every failure into a new RuntimeException that carries only its
	 * message.
	 */
	private void forModelerCfgFileNotExists(){
		try{
			/**
			 * Part 1:Read modeler cfg content from classpath 'Mbeans-descriptors.xml'
			 */
			InputStream classpathStream = null;
			String classpathContent = BoxStarterConstants.EMPTY_STRING;
			try{
				// If the resource is missing, getResourceAsStream returns null and the
				// InputStreamReader constructor throws, which lands in the catch below.
				classpathStream = rootClassLoader.getResourceAsStream(BoxStarterConstants.DEFAULT_MODELER_CFGFILE_CLASSPATH);
				BufferedReader reader = new BufferedReader(new InputStreamReader(classpathStream, BoxStarterConstants.DEFAULT_CHARSET));
				StringBuffer sb = new StringBuffer();
				String str = null;
				while((str = reader.readLine()) != null){
					sb.append(str).append("\n");
				}
				reader.close();
				classpathContent = sb.toString();
			}catch (Exception e) {
				String message = "Read classpath mbean config exception.";
				SysoutUtil.error(message,e, this.getClass());
				throw new RuntimeException(message,e);
			}finally{
				if(classpathStream != null){
					classpathStream.close();
				}
			}

			/**
			 * Part 2:Create empty file named 'Mbeans-descriptors.xml.sample',
			 *          if file not exists
			 */
			String samplePath = String.format("%s/%s/%s",this.boxHome,BoxStarterConstants.BOX_CFG_DIR,BoxStarterConstants.DEFAULT_MODELER_SAMPLE);
			File sampleFile = new File(samplePath);
			// createNewFile returns false only when the file already exists, for example if it was
			// created between the check and the call.
			if(!sampleFile.exists()){
				boolean created = sampleFile.createNewFile();
				if(!created){
					String msg = "Create sample file error.";
					SysoutUtil.error(msg, this.getClass());
					throw new RuntimeException(msg);
				}
			}

			/**
			 * Part 3:Write content to 'Mbeans-descriptors.xml.sample'
			 */
			OutputStream sampleStream = null;
			try{
				// FileOutputStream truncates the file, so an older sample is fully replaced by the
				// current classpath content.
				sampleStream = new FileOutputStream(sampleFile);
				OutputStreamWriter writer = new OutputStreamWriter(sampleStream, BoxStarterConstants.DEFAULT_CHARSET);
				writer.write(classpathContent);
				writer.flush();
				writer.close();
			}catch (Exception e) {
				String msg = "Write sample file exception.";
				SysoutUtil.error(msg, this.getClass());
				throw new RuntimeException(msg);
			}finally{
				if(sampleStream != null){
					sampleStream.close();
				}
			}
		}catch(Exception e){
			String msg = "Process for modeler cfg file not exists exception.";
			SysoutUtil.error(msg, this.getClass());
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Both timeouts are 600000 ms, that is ten minutes, covering single requests and server-side
	 * connection setup.
	 */
	private Map<String, Object> forJmxEnvironment(){
		Map<String, Object> env = new HashMap<String, Object>();
		env.put("jmx.remote.x.request.timeout",600000);//ms
		env.put("jmx.remote.x.server.side.connecting.timeout",600000);//ms
		env.put("jmx.remote.server.address.wildcard","false");//listen on jmxHost only
		return env;
	}

	/**
	 * Each bean is registered on its own, so one that fails in safeRegisterMBean is logged and
	 * skipped. A Throwable from a getter ends the rest of this list but not initJMXAgent.
	 */
	private void registerJavaMBean(MBeanServer mBeanServer){
		try{
			ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
			safeRegisterMBean(mBeanServer,classLoadingMXBean);

			CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();
			safeRegisterMBean(mBeanServer,compilationMXBean);

			List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
			if(garbageCollectorMXBeans != null && garbageCollectorMXBeans.size()>0){
				for(GarbageCollectorMXBean e : garbageCollectorMXBeans){
					safeRegisterMBean(mBeanServer,e);
				}
			}

			List<MemoryManagerMXBean> memoryManagerMXBeans = ManagementFactory.getMemoryManagerMXBeans();
			if(memoryManagerMXBeans != null && memoryManagerMXBeans.size()>0){
				for(MemoryManagerMXBean e : memoryManagerMXBeans){
					safeRegisterMBean(mBeanServer,e);
				}
			}

			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
			safeRegisterMBean(mBeanServer,memoryMXBean);

			List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
			if(memoryPoolMXBeans != null && memoryPoolMXBeans.size()>0){
				for(MemoryPoolMXBean e : memoryPoolMXBeans){
					safeRegisterMBean(mBeanServer,e);
				}
			}

			OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
			safeRegisterMBean(mBeanServer,operatingSystemMXBean);

			PlatformLoggingMXBean platformLoggingMXBean = ManagementFactory.getPlatformMXBean(PlatformLoggingMXBean.class);
			safeRegisterMBean(mBeanServer,platformLoggingMXBean);

			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			safeRegisterMBean(mBeanServer,runtimeMXBean);

			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			safeRegisterMBean(mBeanServer,threadMXBean);

			List<BufferPoolMXBean> bufferPoolMXBeans = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
			if(bufferPoolMXBeans != null && bufferPoolMXBeans.size()>0){
				for(BufferPoolMXBean e : bufferPoolMXBeans){
					safeRegisterMBean(mBeanServer,e);
				}
			}
		}catch(Throwable t){
			SysoutUtil.warn("registerJavaMBean exception.",t,this.getClass());
		}
	}

	/**
	 * Uses HotSpot-specific interfaces; if the JVM lacks them, the error is logged as a warning
	 * and startup continues.
	 */
	private void registerHotSpotMBean(MBeanServer mBeanServer){
		try{
			HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			safeRegisterMBean(mBeanServer,hotSpotDiagnosticMXBean);

			// This extended interface has the same ObjectName as the standard operating system
			// bean registered earlier, so safeRegisterMBean reports it as already registered.
			com.sun.management.OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getPlatformMXBean(com.sun.management.OperatingSystemMXBean.class);
			safeRegisterMBean(mBeanServer,operatingSystemMXBean);
		}catch(Throwable t){
			SysoutUtil.warn("registerHotSpotMBean exception.",t,this.getClass());
		}
	}

	/**
	 * A null server or bean is ignored. A bean whose ObjectName is already present is logged and
	 * skipped, and any registration error is logged as a warning instead of thrown.
	 */
	private void safeRegisterMBean(MBeanServer mBeanServer,PlatformManagedObject mbean){
		if(mBeanServer == null || mbean == null) return;

		Class<?> clazz = this.getClass();

		ObjectName objectName = mbean.getObjectName();
		boolean registered = mBeanServer.isRegistered(objectName);

		if(registered){
			String format = "'%s' is already registered to MBeanServer, skip.";
			String msg = String.format(format, objectName.toString());
			SysoutUtil.info(msg,clazz);
		}else{
			String format = "Register '%s'.";
			String msg = String.format(format, objectName.toString());
			SysoutUtil.info(msg,clazz);

			try{
				mBeanServer.registerMBean(mbean, objectName);
			}catch(Throwable t){
				format = "Register '%s' exception.";
				msg = String.format(format, objectName.toString());
				SysoutUtil.warn(msg,t,clazz);
			}
		}
	}

	/**
	 * The servlet context is given to the wrapper before it starts. If the connector fails to
	 * open, the box that already started is stopped again so it is not left running without its
	 * management endpoint.
	 */
	public void startBox(ServletContext servletContext){
		boxWrapper.setServletContext(servletContext);

		try {
			boxWrapper.startBox();
		} catch (Exception e) {
			String message = "start box exception.";
			throw new RuntimeException(message,e);
		}

		try {
			connectorSrv.start();
		} catch (IOException exception) {
			try {
				boxWrapper.stopBox();
			} catch (Exception e) {
				String message = "stop box exception.";
				throw new RuntimeException(message,e);
			}
			String message = "Start JMX connector server fail.";
			throw new RuntimeException(message,exception);
		}
	}

	/**
	 * The connector is stopped in finally, so it closes even when stopping the box throws; an
	 * IOException from it then replaces the box's exception.
	 */
	public void stopBox(){
		try {
			boxWrapper.stopBox();
		} catch (Exception e) {
			String message = "stop box exception.";
			throw new RuntimeException(message,e);
		} finally {
			try {
				connectorSrv.stop();
			} catch (IOException exception) {
				String message = "Stop JMX connector server fail.";
				throw new RuntimeException(message,exception);
			}
		}
	}
}
