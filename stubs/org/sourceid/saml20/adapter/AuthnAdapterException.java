// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthnAdapterException(Throwable cause)
	{
		super(cause);
	}
}
