// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import com.teltatec.sdk.GuiConfigDescriptor;

public class AdapterConfigurationGuiDescriptor extends GuiConfigDescriptor
{
	private final List<TextFieldDescriptor> advancedFields = new ArrayList<TextFieldDescriptor>();

	/** The description is shown by the server's console, which this stand-in has not. */
	public AdapterConfigurationGuiDescriptor(String description)
	{
	}

	public void addAdvancedField(TextFieldDescriptor field)
	{
		advancedFields.add(field);
	}

	public List<TextFieldDescriptor> getAdvancedFields()
	{
		return advancedFields;
	}
}
