/*
 * Lifecycle contract: startBox gets the servlet context, or null when standalone.
 */
package cn.talreren.starter;

import javax.servlet.ServletContext;

public interface Starter {

	public void startBox(ServletContext servletContext);

	public void stopBox();

}
