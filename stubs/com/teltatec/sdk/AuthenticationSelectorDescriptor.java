// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk;

import java.util.Set;

public class AuthenticationSelectorDescriptor extends PluginDescriptor
{
	private final Set<String> results;
	private boolean supportsExtendedResults;

	public AuthenticationSelectorDescriptor(String type, AuthenticationSelector selector, GuiConfigDescriptor guiConfigDescriptor, Set<String> results)
	{
		super(type, guiConfigDescriptor);
		this.results = results;
	}

	public Set<String> getResults()
	{
		return results;
	}

	public boolean isSupportsExtendedResults()
	{
		return supportsExtendedResults;
	}

	public void setSupportsExtendedResults(boolean supportsExtendedResults)
	{
		this.supportsExtendedResults = supportsExtendedResults;
	}
}
