package cn.talreren.starter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class BoxClassLoader extends URLClassLoader {

	private static final String STATUS_INITIALIZED = "initialized";
	private static final String STATUS_CLOSED = "closed";

	private static final SimpleDateFormat format = new SimpleDateFormat(BoxStarterConstants.TimeFormat);

	private static final int MAX_PATH_DEPTH = 10;

	private String classLoaderName = null;
	private String boxLibs = null;
	private String status = STATUS_INITIALIZED;
	private String closeTime = BoxStarterConstants.EMPTY_STRING;

	public BoxClassLoader(String classLoaderName,URL[] urls, ClassLoader parent,String boxLibs) {
		super(urls == null ? new URL[0]: urls, parent);
		this.classLoaderName = classLoaderName;
		this.boxLibs = boxLibs;
	}

	/**
	 * Init ClassLoader, search the boxLibs path and put all the jars to the classloader's classpath
	 * @throws IOException
	 */
	public void initClassLoader() throws IOException {
		addPathToBoxClassLoader(this.boxLibs, 1);
		this.status = STATUS_INITIALIZED;
	}

	@Override
	public void close() throws IOException {
		super.close();
		this.status = STATUS_CLOSED;
		try{
			this.closeTime = format.format(new Date());
		}catch(Exception e){
			warn(e.getMessage());
		}
	}

	private void warn(String msg){
		SysoutUtil.warn(msg,this.getClass());
	}

	/**
	 * Search the boxLibs path and put all the jars to the classloader's classpath.
	 * The depth of path will less than MAX_PATH_DEPTH, otherwise quit the things to be done.
	 * @param path the boxLibs path
	 * @param pathDepth the depth of the path, init depth is 1
	 * @throws IOException
	 */
	private void addPathToBoxClassLoader(String path,int pathDepth) throws IOException{
		//1.Stop drilling down when the path is too deep
		if((pathDepth += 1) >= MAX_PATH_DEPTH){
			String format = "path: #%s#, pathDepth: #%s# exceed MAX_PATH_DEPTH: #%s#, exit.";
			String msg = String.format(format, path,String.valueOf(pathDepth),String.valueOf(MAX_PATH_DEPTH));
			warn(msg);
			return;
		}

		//2.Get boxLibs path files
		File file = new File(path);
		if(!file.exists()){
			String message = String.format("The path(%s) does not exist.", path);
			throw new FileNotFoundException(message);
		}

		if(file.isDirectory()){
			File[] filesUnderDirectory = file.listFiles();
			if (filesUnderDirectory == null) {
				return;
			}
			for (File fileUnderDirectory : filesUnderDirectory) {
				if (fileUnderDirectory.isDirectory()) {
					addPathToBoxClassLoader(fileUnderDirectory.getCanonicalPath(), pathDepth);
				} else {
					addFileToBoxClassLoader(fileUnderDirectory);
				}
			}
		}else{
			addFileToBoxClassLoader(file);
		}
	}

	private void addFileToBoxClassLoader(File file){
		try {
			addURL(file.toURI().toURL());
		} catch (MalformedURLException e) {

		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {

		synchronized (getClassLoadingLock(name)) {

			// First, check if the class has already been loaded
			Class<?> localClass = findLoadedClass(name);

			//Second, find out if this classloader(Box's classloader) can load the class
			if(localClass == null){
				try{
					localClass = findClass(name);
				} catch (ClassNotFoundException e){

				}
			}

			//Third, do not find out, delegate to the default parent-first loading
			if(localClass == null){
				return super.loadClass(name,resolve);
			}else{
				return localClass;
			}
		}
	}

	private static final String STATIC_LOGGER_BINDER_PATH = "org/slf4j/impl/StaticLoggerBinder.class";

	@Override
	public URL getResource(String name) {
		if(STATIC_LOGGER_BINDER_PATH.equals(name)){
			URL resource = super.findResource(name);
			if(resource != null) return resource;
		}
		return super.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		if(STATIC_LOGGER_BINDER_PATH.equals(name)){
			Enumeration<URL> resources = super.findResources(name);
			if(resources != null) return resources;
		}
		return super.getResources(name);
	}

	@Override
	public String toString() {
		return "BoxClassLoader [classLoaderName=" + classLoaderName
				+ ", boxLibs=" + boxLibs + ", status=" + status
				+ ", closeTime=" + closeTime + ", getParent()=" + getParent()
				+ "]";
	}
}
