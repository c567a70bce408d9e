/*
 * STAND-IN: a plain stand-in for the box runtime, which nobody here has. It reads its systems, gears
 * and services from box.home/boxcfg/box.properties and keeps their state in memory; unknown names
 * fail with IllegalArgumentException, refusals with IllegalStateException.
 */
package cn.talreren.box;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

public class Box {

	private static final String STARTED = "Started";
	private static final String STOPED = "Stoped";

	private final String boxName;
	private final String boxHome;

	/** gear name to system name, and service name to gear name, as the file gives them */
	private final TreeMap<String, String> gearSystems = new TreeMap<String, String>();
	private final TreeMap<String, String> serviceGears = new TreeMap<String, String>();

	private final Set<String> startedGears = new TreeSet<String>();
	private final Set<String> exportedServices = new HashSet<String>();
	/** "system:name", "gear:name" or "service:name" of what may not be accessed */
	private final Set<String> denied = new HashSet<String>();
	private boolean boxAccess = true;
	private boolean healthCheck = false;

	public Box(String boxName, String boxHome) {
		this.boxName = boxName;
		this.boxHome = boxHome;
	}

	public synchronized void start(ServletContext servletContext) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(boxHome, "boxcfg/box.properties"))) {
			properties.load(in);
		}
		for (String gear : properties.stringPropertyNames()) {
			String[] systemAndServices = properties.getProperty(gear).split(":", 2);
			gearSystems.put(gear, systemAndServices[0].trim());
			for (String service : systemAndServices[1].split(",")) {
				serviceGears.put(service.trim(), gear);
			}
		}
		startedGears.addAll(gearSystems.keySet());
		exportedServices.addAll(serviceGears.keySet());
	}

	public synchronized void stop() {
		startedGears.clear();
		healthCheck = false;
	}

	private String gear(String gearName) {
		if (!gearSystems.containsKey(gearName)) {
			throw new IllegalArgumentException("Unknown gear: " + gearName);
		}
		return gearName;
	}

	private String system(String systemName) {
		if (!gearSystems.containsValue(systemName)) {
			throw new IllegalArgumentException("Unknown system: " + systemName);
		}
		return systemName;
	}

	private String gearOfService(String serviceName) {
		String gear = serviceGears.get(serviceName);
		if (gear == null) {
			throw new IllegalArgumentException("Unknown service: " + serviceName);
		}
		return gear;
	}

	private Set<String> gearsIn(String systemName) {
		String system = system(systemName);
		Set<String> gears = new TreeSet<String>();
		for (String gear : gearSystems.keySet()) {
			if (gearSystems.get(gear).equals(system)) {
				gears.add(gear);
			}
		}
		return gears;
	}

	private Set<String> servicesIn(Collection<String> gears, String isProduct) {
		boolean exportedOnly = Boolean.parseBoolean(isProduct);
		Set<String> services = new TreeSet<String>();
		for (String service : serviceGears.keySet()) {
			if (gears.contains(serviceGears.get(service)) && (!exportedOnly || exportedServices.contains(service))) {
				services.add(service);
			}
		}
		return services;
	}

	private void markAccess(String key, String isAccess) {
		if (Boolean.parseBoolean(isAccess)) {
			denied.remove(key);
		} else {
			denied.add(key);
		}
	}

	public synchronized void startGear(String gearName) {
		startedGears.add(gear(gearName));
	}

	public synchronized void stopGear(String gearName) {
		startedGears.remove(gear(gearName));
	}

	public synchronized void restartGear(String gearName) {
		stopGear(gearName);
		startGear(gearName);
	}

	public synchronized void startGears(String systemName) {
		startedGears.addAll(gearsIn(systemName));
	}

	public synchronized void stopGears(String systemName) {
		startedGears.removeAll(gearsIn(systemName));
	}

	public synchronized void restartGears(String systemName) {
		stopGears(systemName);
		startGears(systemName);
	}

	public synchronized String getBoxDetail() {
		return String.format("access=%s, healthCheck=%s, startedGears=%s", boxAccess, healthCheck ? "on" : "off",
				String.join(",", startedGears));
	}

	public synchronized String getGearStatus(String gearName) {
		return startedGears.contains(gear(gearName)) ? STARTED : STOPED;
	}

	public synchronized String getGearDetail(String gearName) {
		return String.format("gear=%s, system=%s, status=%s, access=%s, services=%s", gearName, gearSystems.get(gear(gearName)),
				getGearStatus(gearName), !denied.contains("gear:" + gearName),
				String.join(",", servicesIn(Set.of(gearName), "false")));
	}

	public synchronized String getGearsStatus(String systemName) {
		StringJoiner statuses = new StringJoiner(",");
		for (String gear : gearsIn(systemName)) {
			statuses.add(gear + "=" + getGearStatus(gear));
		}
		return statuses.toString();
	}

	public synchronized String getGearNames() {
		return String.join(",", gearSystems.keySet());
	}

	public synchronized String getGearNamesInSystem(String systemName) {
		return String.join(",", gearsIn(systemName));
	}

	public synchronized String getGearNameByService(String serviceName) {
		return gearOfService(serviceName);
	}

	public synchronized String getServiceNamesLike(String serviceNamePattern) {
		Pattern pattern = Pattern.compile(serviceNamePattern);
		StringJoiner services = new StringJoiner(",");
		for (String service : serviceGears.keySet()) {
			if (pattern.matcher(service).find()) {
				services.add(service);
			}
		}
		return services.toString();
	}

	/** isProduct "true" lists only the exported services. */
	public synchronized String getServiceNamesInGear(String gearName, String isProduct) {
		return String.join(",", servicesIn(Set.of(gear(gearName)), isProduct));
	}

	public synchronized String getServiceNamesInSystem(String systemName, String isProduct) {
		return String.join(",", servicesIn(gearsIn(systemName), isProduct));
	}

	public synchronized String getServiceDetail(String serviceName) {
		String gear = gearOfService(serviceName);
		return String.format("service=%s, gear=%s, system=%s, exported=%s, access=%s", serviceName, gear, gearSystems.get(gear),
				exportedServices.contains(serviceName), !denied.contains("service:" + serviceName));
	}

	public synchronized String getSystemNames() {
		return String.join(",", new TreeSet<String>(gearSystems.values()));
	}

	public synchronized String getSystemNameByGear(String gearName) {
		return gearSystems.get(gear(gearName));
	}

	public synchronized String getSystemNameByService(String serviceName) {
		return gearSystems.get(gearOfService(serviceName));
	}

	public synchronized void exportService(String serviceName) {
		gearOfService(serviceName);
		exportedServices.add(serviceName);
	}

	public synchronized void unexportService(String serviceName) {
		gearOfService(serviceName);
		exportedServices.remove(serviceName);
	}

	public synchronized String invokeService(String serviceName, String parameters) {
		String gear = gearOfService(serviceName);
		String reason = null;
		if (!boxAccess) {
			reason = "box " + boxName + " can not be accessed";
		} else if (denied.contains("system:" + gearSystems.get(gear))) {
			reason = "system " + gearSystems.get(gear) + " can not be accessed";
		} else if (denied.contains("gear:" + gear)) {
			reason = "gear " + gear + " can not be accessed";
		} else if (denied.contains("service:" + serviceName)) {
			reason = "service can not be accessed";
		} else if (!startedGears.contains(gear)) {
			reason = "gear " + gear + " is stopped";
		} else if (!exportedServices.contains(serviceName)) {
			reason = "service is not exported";
		}
		if (reason != null) {
			throw new IllegalStateException(String.format("Service %s refused: %s.", serviceName, reason));
		}
		return String.format("%s(%s) answered by box %s", serviceName, parameters, boxName);
	}

	public synchronized void markServiceCanBeAccess(String serviceName, String isAccess) {
		gearOfService(serviceName);
		markAccess("service:" + serviceName, isAccess);
	}

	public synchronized void markBoxCanBeAccess(String isAccess) {
		boxAccess = Boolean.parseBoolean(isAccess);
	}

	public synchronized void markGearCanBeAccess(String gearName, String isAccess) {
		markAccess("gear:" + gear(gearName), isAccess);
	}

	public synchronized void markSystemCanBeAccess(String systemName, String isAccess) {
		markAccess("system:" + system(systemName), isAccess);
	}

	/** The stand-in knows no box but itself: each of boxnames must be this box. */
	public synchronized String invokeProcessMonitorService(String serviceName, String parameters, String boxnames) {
		StringJoiner answers = new StringJoiner(",");
		for (String name : boxnames.split(",")) {
			if (!name.trim().equals(boxName)) {
				throw new IllegalArgumentException("Unknown box: " + name.trim());
			}
			answers.add(boxName + "=" + invokeService(serviceName, parameters));
		}
		return answers.toString();
	}

	public synchronized void startHealthCheckService() {
		healthCheck = true;
	}

	public synchronized void stopHealthCheckService() {
		healthCheck = false;
	}

}
