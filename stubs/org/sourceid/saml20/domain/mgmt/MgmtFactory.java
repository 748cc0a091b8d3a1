// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package org.sourceid.saml20.domain.mgmt;

import java.util.HashMap;
import java.util.Map;

import org.sourceid.oauth20.domain.ParamValues;

public class MgmtFactory
{
	private static final ClientManager clientManager = new ClientManager();

	public static ClientManager getClientManager()
	{
		return clientManager;
	}

	/** The OAuth clients that the host registers, by client id. */
	public static class ClientManager
	{
		private final Map<String, Client> clients = new HashMap<String, Client>();

		/** @return the client, or null when the id is unknown */
		public Client getClient(String clientId)
		{
			return clients.get(clientId);
		}

		public void addClient(String clientId, Client client)
		{
			clients.put(clientId, client);
		}
	}

	public static class Client
	{
		private final Map<String, ParamValues> extendedParams = new HashMap<String, ParamValues>();

		public Map<String, ParamValues> getExtendedParams()
		{
			return extendedParams;
		}
	}
}
