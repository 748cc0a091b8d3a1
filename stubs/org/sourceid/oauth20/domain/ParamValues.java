// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.oauth20.domain;

import java.util.List;

public class ParamValues
{
	private final List<String> elements;

	public ParamValues(List<String> elements)
	{
		this.elements = elements;
	}

	public List<String> getElements()
	{
		return elements;
	}
}
