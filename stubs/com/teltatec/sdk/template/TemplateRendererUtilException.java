// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk.template;

public class TemplateRendererUtilException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TemplateRendererUtilException(Throwable cause)
	{
		super(cause);
	}
}
