// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk;

public class PluginDescriptor
{
	private final String type;
	private final GuiConfigDescriptor guiConfigDescriptor;

	public PluginDescriptor(String type, GuiConfigDescriptor guiConfigDescriptor)
	{
		this.type = type;
		this.guiConfigDescriptor = guiConfigDescriptor;
	}

	public String getType()
	{
		return type;
	}

	public GuiConfigDescriptor getGuiConfigDescriptor()
	{
		return guiConfigDescriptor;
	}
}
