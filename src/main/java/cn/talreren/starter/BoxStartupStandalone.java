/*
 * Starts the box from the command line with no servlet context. It then registers INT and TERM
 * handlers and a shutdown hook, so the box is stopped when the JVM exits. The logged startup time
 * covers both the start and this registration.
 */
package cn.talreren.starter;

import sun.misc.Signal;

public class BoxStartupStandalone {

	public static void main(String[] args) {
		SysoutUtil.info("starter startup... ", BoxStartupStandalone.class);
		long startTimeInMillis = System.currentTimeMillis();

		final Starter starter = new DefaultBoxStarter();

		System.setProperty(BoxStarterConstants.KEY_STARTER_TYPE, BoxStarterConstants.STARTER_TYPE_STANDALONE);
		starter.startBox(null);

		SysSignalHandler sysSigHandler = new SysSignalHandler();
		// The handler calls System.exit, which runs the shutdown hook registered below.
		Signal.handle(new Signal("INT"), sysSigHandler);
		Signal.handle(new Signal("TERM"), sysSigHandler);

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				// Exceptions from stopBox are caught so the final shutdown message is still
				// printed.
				try {
					SysoutUtil.info("stoping box...", SysSignalHandler.class);
					starter.stopBox();
					SysoutUtil.info("box stopped", SysSignalHandler.class);
				} catch (Exception e) {
					SysoutUtil.error("stop Box error", e, SysSignalHandler.class);
				}
				SysoutUtil.info("starter shutdown success", BoxStartupStandalone.class);
			}

		}, "BoxStartupStandaloneShutdownHook"));

		long endTimeInMillis = System.currentTimeMillis();
		long costInMillis = endTimeInMillis - startTimeInMillis;
		SysoutUtil.info("startup startup success in " + costInMillis + "ms", BoxStartupStandalone.class);
	}

}
