// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface AuthenticationSelector
{
	void configure(Configuration configuration);

	PluginDescriptor getPluginDescriptor();

	AuthenticationSelectorContext selectContext(HttpServletRequest req, HttpServletResponse resp, Map<AuthenticationSourceKey, String> mappedAuthnSourcesNames,
			Map<String, Object> extraParameters, String resumePath);

	void callback(HttpServletRequest req, HttpServletResponse resp, Map mappedAuthnSourcesNames, AuthenticationSourceKey authnSourceKey, AuthenticationSelectorContext context);
}
