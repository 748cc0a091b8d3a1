// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk.template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateRendererUtil
{
	public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName, Map<String, Object> params) throws TemplateRendererUtilException
	{
	}
}
