// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

public class TextFieldDescriptor
{
	private final String name;
	private final List<RequiredFieldValidator> validators = new ArrayList<RequiredFieldValidator>();
	private String defaultValue;

	/** The description is shown by the server's console, which this stand-in has not. */
	public TextFieldDescriptor(String name, String description)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public List<RequiredFieldValidator> getValidators()
	{
		return validators;
	}

	public void addValidator(RequiredFieldValidator validator)
	{
		validators.add(validator);
	}
}
