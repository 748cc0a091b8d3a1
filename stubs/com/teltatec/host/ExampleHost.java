// Stand-in for the SSO server that loads the plug-ins: an example host that does its part, no more.
package com.teltatec.host;

import com.teltatec.adapter.idp.CDRAdapterSelector;
import com.teltatec.sdk.AuthenticationSelectorContext;
import com.teltatec.sdk.AuthenticationSelectorDescriptor;
import com.teltatec.sdk.AuthenticationSourceKey;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.selector.OpenBankingSelector;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.oauth20.domain.ParamValues;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Configures both plug-ins from their descriptors and a properties file (stubs/host.properties,
 * or the file given as the first argument), and serves them on 127.0.0.1: /selector and /adapter.
 * The request object in the request parameter is decoded, but its signature is not checked.
 */
public class ExampleHost
{
	private static final String IN = "com.teltatec.adapter.input.parameter.";

	public static void main(String[] args) throws Exception
	{
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "stubs/host.properties")))
		{
			properties.load(reader);
		}

		OpenBankingSelector selector = new OpenBankingSelector();
		AuthenticationSelectorDescriptor selectorDescriptor = (AuthenticationSelectorDescriptor) selector.getPluginDescriptor();
		CDRAdapterSelector adapter = new CDRAdapterSelector();
		IdpAuthnAdapterDescriptor adapterDescriptor = adapter.getAdapterDescriptor();
		List<TextFieldDescriptor> adapterFields = new ArrayList<TextFieldDescriptor>(adapterDescriptor.getGuiDescriptor().getFields());
		adapterFields.addAll(adapterDescriptor.getGuiDescriptor().getAdvancedFields());
		Map<String, String> selectorValues = null, adapterValues = null;
		try
		{
			selectorValues = fieldValues(properties, "selector.", selectorDescriptor.getGuiConfigDescriptor().getFields());
			adapterValues = fieldValues(properties, "adapter.", adapterFields);
		} catch (IllegalArgumentException e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
		selector.configure(new Configuration(selectorValues));
		adapter.configure(new Configuration(adapterValues));
		System.out.println(selectorDescriptor.getType() + " " + selectorValues + " results " + selectorDescriptor.getResults());
		System.out.println(adapterDescriptor.getName() + " " + adapterValues + " contract " + adapterDescriptor.getAttributeContract());

		for (String key : properties.stringPropertyNames())
		{
			if (key.startsWith("client.") && key.endsWith(".org_name"))
			{
				MgmtFactory.Client client = new MgmtFactory.Client();
				client.getExtendedParams().put("org_name", new ParamValues(List.of(properties.getProperty(key))));
				MgmtFactory.getClientManager().addClient(key.substring("client.".length(), key.length() - ".org_name".length()), client);
			}
		}

		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new HttpServlet()
		{
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
				Map<String, Object> extraParameters = new HashMap<String, Object>();
				extraParameters.put("com.teltatec.sdk.AdapterSelector.signedRequest", signedRequestClaims(req));
				AuthenticationSelectorContext context = selector.selectContext(req, resp, new HashMap<AuthenticationSourceKey, String>(), extraParameters, resumePath());
				if (context != null)
				{
					JSONObject answer = new JSONObject();
					answer.put("result", context.getResult());
					answer(resp, answer);
				}
			}
		}), "/selector");
		handler.addServlet(new ServletHolder(new HttpServlet()
		{
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
			{
				Map<String, Object> inParameters = new HashMap<String, Object>();
				inParameters.put(IN + "resume.path", resumePath());
				inParameters.put(IN + "signed.request.claims", signedRequestClaims(req));
				inParameters.put(IN + "oauth.scope", req.getParameter("scope"));
				inParameters.put(IN + "oauth.client.id", req.getParameter(Parameters.CLIENT_ID));
				try
				{
					AuthnAdapterResponse response = adapter.lookupAuthN(req, resp, inParameters);
					if (response.getAuthnStatus() != AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS)
					{
						JSONObject answer = new JSONObject();
						answer.put("status", response.getAuthnStatus().name());
						answer.put("username", response.getUsername());
						answer.put("attributes", response.getAttributeMap());
						answer(resp, answer);
					}
				} catch (AuthnAdapterException e)
				{
					throw new ServletException(e);
				}
			}
		}), "/adapter");

		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(properties.getProperty("port"))));
		server.setHandler(handler);
		server.start();
		System.out.println("Serving /selector and /adapter on " + server.getURI());
		server.join();
	}

	/** The value of each field, from the file or else its default, once its validators pass. */
	private static Map<String, String> fieldValues(Properties properties, String prefix, List<TextFieldDescriptor> fields)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (TextFieldDescriptor field : fields)
		{
			String value = properties.getProperty(prefix + field.getName(), field.getDefaultValue());
			for (RequiredFieldValidator validator : field.getValidators())
			{
				validator.validate(field.getName(), value);
			}
			values.put(field.getName(), value);
		}
		return values;
	}

	private static String resumePath()
	{
		return "/resume/" + UUID.randomUUID();
	}

	/** The payload of the JWT in the request parameter, unverified; null when there is none. */
	private static Object signedRequestClaims(HttpServletRequest req)
	{
		String[] jwt = String.valueOf(req.getParameter("request")).split("\\.");
		try
		{
			return jwt.length < 2 ? null : new JSONParser().parse(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | ParseException e)
		{
			return null;
		}
	}

	private static void answer(HttpServletResponse resp, JSONObject answer) throws IOException
	{
		resp.setContentType("application/json");
		resp.getWriter().print(answer.toJSONString());
	}
}
