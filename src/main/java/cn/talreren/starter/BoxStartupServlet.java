/*
 * Runs the box inside a servlet container. init records the starter type and max file size as
 * system properties, then starts a DefaultBoxStarter with the servlet context. Every request is
 * handed to BoxWrapper, and destroy stops the box once.
 */
package cn.talreren.starter;

import cn.talreren.management.BoxWrapper;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class BoxStartupServlet extends HttpServlet {

	private static final long serialVersionUID = 513137688686701566L;

	Starter starter = null;

	@Override
	public void init() throws ServletException {
		this.starter = new DefaultBoxStarter();
		// These properties are set before startBox, so code started by it can read them.
		System.setProperty(BoxStarterConstants.KEY_STARTER_TYPE, BoxStarterConstants.STARTER_TYPE_SERVLET);

		String maxFileSize = getInitParameter(BoxStarterConstants.KEY_MAXFILESIZE);
		System.setProperty(BoxStarterConstants.KEY_MAXFILESIZE, maxFileSize);

		ServletContext servletContext = getServletContext();
		starter.startBox(servletContext);
	}

	public void error(String msg, Throwable t) {
		SysoutUtil.error(msg, t, getClass());
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException {
		try {
			BoxWrapper.forwardRequest(req, res);
		} catch (Exception e) {
			error("service exception.", e);
			// The cause is logged above but not attached here, so the container sees only this
			// message.
			throw new ServletException("internal error");
		}
	}

	@Override
	public void destroy() {
		// Nulling the field after stopping makes a second destroy call do nothing.
		if (starter != null) {
			starter.stopBox();
			starter = null;
		}
	}

}
