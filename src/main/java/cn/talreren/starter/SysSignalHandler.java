/*
 * Logs the received signal's name and exits the JVM with status 0, which runs registered shutdown
 * hooks.
 */
package cn.talreren.starter;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class SysSignalHandler implements SignalHandler {

	@Override
	public void handle(Signal sig) {
		SysoutUtil.info(sig.getName() + " received, shutdown jvm", SysSignalHandler.class);
		System.exit(0);
	}

}
