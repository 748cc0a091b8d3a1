// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk;

import java.util.Map;

public class AuthnAdapterResponse
{
	public enum AUTHN_STATUS
	{
		IN_PROGRESS, SUCCESS
	}

	private AUTHN_STATUS authnStatus;
	private Map<String, Object> attributeMap;
	private String username;

	public AUTHN_STATUS getAuthnStatus()
	{
		return authnStatus;
	}

	public void setAuthnStatus(AUTHN_STATUS authnStatus)
	{
		this.authnStatus = authnStatus;
	}

	public Map<String, Object> getAttributeMap()
	{
		return attributeMap;
	}

	public void setAttributeMap(Map<String, Object> attributeMap)
	{
		this.attributeMap = attributeMap;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}
}
