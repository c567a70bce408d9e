/*
 * STAND-IN: a plain stand-in for the box runtime's request facade, which nobody here has. It answers a
 * request by invoking the service that the request path names, with the request's parameters.
 */
package cn.talreren.box;

import java.io.IOException;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FacadeServletWrapper {

	private final Box box;

	public FacadeServletWrapper(Box box, ServletContext servletContext) {
		this.box = box;
	}

	public void service(ServletRequest req, ServletResponse res) throws IOException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String path = request.getPathInfo();
		String serviceName = path == null ? "" : path.substring(1);
		StringJoiner parameters = new StringJoiner("&");
		for (Map.Entry<String, String[]> entry : new TreeMap<String, String[]>(request.getParameterMap()).entrySet()) {
			for (String value : entry.getValue()) {
				parameters.add(entry.getKey() + "=" + value);
			}
		}
		try {
			String answer = box.invokeService(serviceName, parameters.toString());
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().println(answer);
		} catch (IllegalArgumentException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		} catch (IllegalStateException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
	}

}
