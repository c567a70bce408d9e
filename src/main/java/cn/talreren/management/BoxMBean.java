package cn.talreren.management;

/**
 * BoxMBean interface definition.
 */
public interface BoxMBean {

	/**
	 * Prepare and start box.
	 * @throws Exception if starting the box fails
	 */
	void startBox() throws Exception;

	/**
	 * Stop and destroy box.
	 * @throws Exception if stopping the box fails
	 */
	void stopBox() throws Exception;

	/**
	 * 1.Stop and destroy box if the box has be start; <br/>
	 * 2.Prepare and restart box. <br/>
	 * @throws Exception if stopping or starting the box fails
	 */
	void restartBox() throws Exception;

	/**
	 * Start specified gear.
	 * @param gearName the name of the gear
	 * @throws Exception
	 */
	void startGear(String gearName) throws Exception;

	/**
	 * Stop specified gear.
	 * @param gearName the name of the gear
	 * @throws Exception
	 */
	void stopGear(String gearName) throws Exception;

	/**
	 * Restart specified gear
	 * @param gearName the name of the gear
	 * @throws Exception
	 */
	void restartGear(String gearName) throws Exception;

	/**
	 * Start all gear of the specified system
	 * @param systemName the name of the system
	 * @throws Exception
	 */
	void startGears(String systemName) throws Exception;

	/**
	 * Stop all gear of the specified system
	 * @param systemName the name of the system
	 * @throws Exception
	 */
	void stopGears(String systemName) throws Exception;

	/**
	 * Restart all gear of the specified system
	 * @param systemName the name of the system
	 * @throws Exception
	 */
	void restartGears(String systemName) throws Exception;

	/**
	 * Get the status of the box.
	 */
	String getBoxStatus();

	/**
	 * Get the detail information of the box.
	 */
	String getBoxDetail();

	String getGearStatus(String gearName);
	String getGearDetail(String gearName);

	String getGearsStatus(String systemName);

	String getGearNames();

	String getGearNamesInSystem(String systemName);

	String getGearNameByService(String serviceName);

	String getServiceNamesLike(String serviceNamePattern);

	String getServiceNamesInGear(String gearName, String isProduct);

	String getServiceNamesInSystem(String systemName, String isProduct);

	String getServiceDetail(String serviceName);

	String getSystemNames();

	String getSystemNameByGear(String gearName);

	String getSystemNameByService(String serviceName);

	void exportService(String serviceName) throws Exception;

	/**
	 * Invoke the specified service.
	 * @param serviceName the facade service name
	 * @param parameters the parameter list
	 * @return the return val
	 * @throws Exception
	 */
	String invokeService(String serviceName, String parameters) throws Exception;

	/**
	 * Mark the specified service can be access.
	 * @param serviceName the facade service name
	 * @throws Exception
	 */
	void markServiceCanBeAccess(String serviceName, String isAccess) throws Exception;

	void unexportService(String serviceName) throws Exception;

	void markBoxCanBeAccess(String isAccess) throws Exception;

	void markGearCanBeAccess(String gearName, String isAccess) throws Exception;

	void markSystemCanBeAccess(String systemName, String isAccess) throws Exception;

	String invokeProcessMonitorService(String serviceName, String parameters, String boxnames) throws Exception;

	void startHealthCheckService();

	void stopHealthCheckService();

	void forceStopBox(String pwd, boolean runFinalization, boolean systemGc) throws Exception;

	void doThreadDump() throws Exception;

	void doHeapDump() throws Exception;

	void doSystemPropertiesDump() throws Exception;

}
