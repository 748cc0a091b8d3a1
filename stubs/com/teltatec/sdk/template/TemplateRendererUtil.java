// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/** Renders a Velocity template from the class path, template/NAME, as the response. */
public class TemplateRendererUtil
{
	private static final VelocityEngine engine = new VelocityEngine();

	static
	{
		engine.setProperty("resource.loaders", "class");
		engine.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		engine.init();
	}

	public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName, Map<String, Object> params) throws TemplateRendererUtilException
	{
		try
		{
			resp.setContentType("text/html;charset=UTF-8");
			PrintWriter writer = resp.getWriter();
			engine.getTemplate("template/" + templateName, "UTF-8").merge(new VelocityContext(params), writer);
			writer.flush();
		} catch (VelocityException | IOException e)
		{
			throw new TemplateRendererUtilException(e);
		}
	}
}
