// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.oauth20.protocol;

public class Parameters
{
	public static final String CLIENT_ID = "client_id";
}
