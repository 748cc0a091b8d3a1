// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.saml20.adapter.conf;

import java.util.Map;

public class Configuration
{
	private final Map<String, String> fieldValues;

	public Configuration(Map<String, String> fieldValues)
	{
		this.fieldValues = fieldValues;
	}

	public String getFieldValue(String name)
	{
		return fieldValues.get(name);
	}
}
