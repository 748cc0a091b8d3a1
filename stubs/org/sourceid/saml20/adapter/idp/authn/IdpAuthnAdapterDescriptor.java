// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

import com.teltatec.sdk.IdpAuthenticationAdapterV2;

public class IdpAuthnAdapterDescriptor
{
	private final String name;
	private final Set<String> attributeContract;
	private final AdapterConfigurationGuiDescriptor guiDescriptor;

	/** The two flags steer parts of the server that this stand-in has not. */
	public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String name, Set<String> attributeContract, boolean firstFlag,
			AdapterConfigurationGuiDescriptor guiDescriptor, boolean secondFlag)
	{
		this.name = name;
		this.attributeContract = attributeContract;
		this.guiDescriptor = guiDescriptor;
	}

	public String getName()
	{
		return name;
	}

	public Set<String> getAttributeContract()
	{
		return attributeContract;
	}

	public AdapterConfigurationGuiDescriptor getGuiDescriptor()
	{
		return guiDescriptor;
	}
}
