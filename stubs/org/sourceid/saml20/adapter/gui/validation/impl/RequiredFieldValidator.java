// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.saml20.adapter.gui.validation.impl;

public class RequiredFieldValidator
{
	/**
	 * Run by the host on a field's value before it configures the plug-in.
	 *
	 * @throws IllegalArgumentException
	 *             naming the field, when its value is empty
	 */
	public void validate(String fieldName, String value)
	{
		if (value == null || value.trim().isEmpty())
		{
			throw new IllegalArgumentException("Field '" + fieldName + "' is required.");
		}
	}
}
