// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;

public class GuiConfigDescriptor
{
	private final List<TextFieldDescriptor> fields = new ArrayList<TextFieldDescriptor>();

	public void addField(TextFieldDescriptor field)
	{
		fields.add(field);
	}

	public List<TextFieldDescriptor> getFields()
	{
		return fields;
	}
}
