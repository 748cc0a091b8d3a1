/*
 * Acts as an authentication selector that adds a correlation cookie on every call and then takes
 * one of two paths. On the first pass it renders a page carrying the original request URI, method
 * and parameters. When the request carries CONTINUE=TRUE, it reads the acr claim from a
 * signed-request map in extraParameters and picks CA, SCA or NotApplicable. The nested claims,
 * id_token and acr maps are checked by validateMapExist, whose ResultException carries the
 * fallback result, and validateACRValues makes the final choice. The configured ACR values replace
 * the field defaults only once configure has run.
 */
package com.teltatec.selector;

import com.teltatec.sdk.AuthenticationSelector;
import com.teltatec.sdk.AuthenticationSelectorContext;
import com.teltatec.sdk.AuthenticationSelectorDescriptor;
import com.teltatec.sdk.AuthenticationSourceKey;
import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

public class OpenBankingSelector implements AuthenticationSelector
{

	/**
	 * Only the exact, case-sensitive value "TRUE" of this parameter selects the continuation
	 * branch; any other value or its absence renders the page instead.
	 */
	private static final String REQPARAM_CONTINUE = "CONTINUE";

	/**
	 * The three results selectContext can set; getPluginDescriptor declares this same set.
	 */
	private static final String RESULT_CA = "CA";
	private static final String RESULT_SCA = "SCA";
	private static final String RESULT_NONE = "NotApplicable";

	// initialize Commons-Logging
	private final static Log log = LogFactory.getLog(OpenBankingSelector.class);

	// configuration parameters
	private static final String PLUGIN_TYPE_NAME = "OpenBanking Selector";

	/**
	 * These names label the GUI fields in getPluginDescriptor and are also the keys configure
	 * reads, so both must stay equal.
	 */
	private static final String CONFIG_CA_VALUE = "CA Value";
	private static final String CONFIG_SCA_VALUE = "SCA Value";

	/**
	 * Defaults hold only until configure runs, which overwrites both with whatever the
	 * configuration returns for the fields.
	 */
	private String caValue = "urn:openbanking:psd2:ca";
	private String scaValue = "urn:openbanking:psd2:sca";

	/**
	 * Configure the selector
	 * 
	 * @param configuration
	 *            of this selector
	 */
	@Override
	public void configure(Configuration configuration)
	{
		caValue = configuration.getFieldValue(CONFIG_CA_VALUE);
		scaValue = configuration.getFieldValue(CONFIG_SCA_VALUE);
	}

	/**
	 * Describe this selector for pingfederate
	 * 
	 * @return a PluginDescriptor
	 */
	@Override
	public PluginDescriptor getPluginDescriptor()
	{

		GuiConfigDescriptor guiConfigDescriptor = new GuiConfigDescriptor();

		RequiredFieldValidator requiredField = new RequiredFieldValidator();

		TextFieldDescriptor caValueConf = new TextFieldDescriptor(CONFIG_CA_VALUE, "ACR value used where MFA is not required");
		caValueConf.addValidator(requiredField);

		TextFieldDescriptor scaValueConf = new TextFieldDescriptor(CONFIG_SCA_VALUE, "ACR value used where MFA is required");
		scaValueConf.addValidator(requiredField);

		guiConfigDescriptor.addField(caValueConf);
		guiConfigDescriptor.addField(scaValueConf);

		// Every value that selectContext or validateACRValues may pass to setResult must appear in
		// this set.
		Set<String> results = new HashSet<String>();
		results.add(RESULT_SCA);
		results.add(RESULT_CA);
		results.add(RESULT_NONE);
		AuthenticationSelectorDescriptor authSelectorDescriptor = new AuthenticationSelectorDescriptor(PLUGIN_TYPE_NAME, this, guiConfigDescriptor, results);

		authSelectorDescriptor.setSupportsExtendedResults(true);

		return authSelectorDescriptor;
	}

	/**
	 * Route the user.
	 * 
	 * @param req
	 *            http request object
	 * @param resp
	 *            http response object
	 * @param mappedAuthnSourcesNames
	 *            collection of authentication sources
	 * @param extraParameters
	 *            extra parameters from the adapter
	 * @param resumePath
	 *            resume path after SSO
	 * @return a selector context object with the selections
	 */
	@Override
	public AuthenticationSelectorContext selectContext(HttpServletRequest req, HttpServletResponse resp, Map<AuthenticationSourceKey, String> mappedAuthnSourcesNames,
			Map<String, Object> extraParameters, String resumePath)
	{
		// The header value becomes the cookie value, and the cookie name is built from this prefix
		// plus a hash of the resume path.
		String requestHeader = "X-CorrelationId";
		String cookieName = "PF_TRACKING";

		// Set a correlation id cookie bound to this request's resume path
		createRequestBoundCorrelationCookie(req, resp, resumePath, cookieName, requestHeader);

		// Only the continuation branch returns this context; the first-pass branch returns null
		// after rendering.
		AuthenticationSelectorContext context = new AuthenticationSelectorContext();
		context.setResultType(AuthenticationSelectorContext.ResultType.CONTEXT);

		String continueFlag = req.getParameter(REQPARAM_CONTINUE);

		// On continuation, validate the id_token acr value of the signed
		// request
		if (continueFlag != null && continueFlag.equals("TRUE"))
		{
			// The signed request is expected as nested Maps; a missing entry or any other type
			// falls to the NotApplicable branch.
			Object jwtClaims = extraParameters.get("com.teltatec.sdk.AdapterSelector.signedRequest");

			if (jwtClaims != null && jwtClaims instanceof Map)
			{
				try
				{
					Map jwtObject = (Map) jwtClaims;
					// Each level is checked for presence and Map type before its cast, so a gap
					// raises ResultException instead of ClassCastException; for example
					// {claims:{id_token:{}}} stops at "acr" with NotApplicable.
					validateMapExist(jwtObject, "claims");
					Map claimsObject = (Map) jwtObject.get("claims");

					validateMapExist(claimsObject, "id_token");
					Map idObject = (Map) claimsObject.get("id_token");

					validateMapExist(idObject, "acr");
					Map acrObject = (Map) idObject.get("acr");

					AuthenticationSelectorContext returnCtx = validateACRValues(acrObject);

					if (returnCtx != null)
					{
						return returnCtx;
					}

				} catch (ResultException ex)
				{
					// The exception supplies the result to use, which is always NotApplicable
					// through the two-argument validateMapExist.
					if (log.isDebugEnabled())
					{
						log.debug(String.format("Issue validating claim: %s. Setting the result to %s.", ex.getClaimName(), ex.getResult()));
					}
					context.setResult(ex.getResult());
					return context;
				}

				context.setResult(RESULT_SCA);
				return context;
			} else
			{
				if (log.isDebugEnabled())
				{
					log.debug("Ignoring. Not a JWT request.");
				}
				context.setResult(RESULT_NONE);
				return context;
			}
		} else
		{

			// The query string is appended so the page gets the full URI, e.g.
			// /as/authorization?x=1.
			String originalRequestUri = req.getRequestURI();
			if (req.getQueryString() != null)
			{
				originalRequestUri = originalRequestUri + "?" + req.getQueryString();
			}

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("resumePath", resumePath);
			params.put("originalRequestUri", originalRequestUri);

			JSONObject jsonPostParams = new JSONObject();

			// Each parameter maps to a JSON array of all its values, so a=1&a=2&b=3 becomes
			// {"a":["1","2"],"b":["3"]}, which the template receives as a string together with the
			// HTTP method.
			Enumeration<String> iterator = req.getParameterNames();

			// The loop condition calls getParameterNames again each time, but only the iterator
			// obtained above moves the loop forward.
			while (req.getParameterNames() != null && iterator.hasMoreElements())
			{
				String parameterName = iterator.nextElement();
				JSONArray valueArr = new JSONArray();

				for (String parameterValue : req.getParameterValues(parameterName))
				{
					valueArr.add(parameterValue);
				}

				jsonPostParams.put(parameterName, valueArr);
			}

			params.put("postParameters", jsonPostParams.toJSONString());
			params.put("method", req.getMethod());

			try
			{
				// The template writes the response itself; a failure is wrapped in an unchecked
				// IllegalStateException that propagates to the caller.
				TemplateRendererUtil.render(req, resp, "system.preserverequesturl.html", params);
			} catch (TemplateRendererUtilException e)
			{
				log.error("Unable to render the page that continues the request.", e);
				throw new IllegalStateException(e);
			}

			// This branch returns no selector result; the rendered page is the response. A
			// rendering failure is logged and thrown above, so no empty page stands as the response.
			return null;
		}
	}

	/**
	 * Decides from the acr "values" list: scaValue present gives SCA, caValue without scaValue
	 * gives CA, neither gives NotApplicable; e.g. [ca, sca] gives SCA and [ca] gives CA. A missing
	 * or non-List "values" gives NotApplicable, and the method never returns null.
	 */
	private AuthenticationSelectorContext validateACRValues(Map acrObject)
	{
		AuthenticationSelectorContext context = new AuthenticationSelectorContext();
		context.setResultType(AuthenticationSelectorContext.ResultType.CONTEXT);

		// A key mapped to null fails the instanceof check and therefore takes the NotApplicable
		// branch.
		if (acrObject.containsKey("values") && acrObject.get("values") instanceof List)
		{
			List acrValues = (List) acrObject.get("values");

			if (acrValues.contains(caValue) || acrValues.contains(scaValue))
			{
				if (acrValues.contains(caValue) && !acrValues.contains(scaValue))
				{
					if (log.isDebugEnabled())
					{
						log.debug("CA ACR value not found. Setting the result to CA.");
					}
					context.setResult(RESULT_CA);
					return context;
				}
				context.setResult(RESULT_SCA);
				return context;
			} else
			{
				if (log.isDebugEnabled())
				{
					log.debug("No valid ACR value found. Setting the result to NotApplicable.");
				}
				context.setResult(RESULT_NONE);
				return context;
			}
		} else
		{
			if (log.isDebugEnabled())
			{
				log.debug("No ACR values found. Setting the result to NotApplicable.");
			}
			context.setResult(RESULT_NONE);
			return context;
		}
	}

	/**
	 * This overload fixes the fallback result at NotApplicable, and it is the only one
	 * selectContext calls.
	 */
	private void validateMapExist(Map parentObject, String claimName) throws ResultException
	{
		validateMapExist(parentObject, claimName, RESULT_NONE);
	}

	/**
	 * Throws when the key is absent or its value is not a Map, null included, carrying the claim
	 * name for logging and the result to apply.
	 */
	private void validateMapExist(Map parentObject, String claimName, String contextResult) throws ResultException
	{
		if (!parentObject.containsKey(claimName) || !(parentObject.get(claimName) instanceof Map))
		{
			throw new ResultException(claimName, contextResult);
		}
	}

	/**
	 * Once redirected back from the authenticators, this function is called.
	 * 
	 * @param req
	 *            http request object
	 * @param resp
	 *            http response object
	 * @param mappedAuthnSourcesNames
	 *            map of authentication sources
	 * @param authnSourceKey
	 *            key of authentication source
	 * @param context
	 *            the result of routing
	 */
	@Override
	public void callback(HttpServletRequest req, HttpServletResponse resp, Map mappedAuthnSourcesNames, AuthenticationSourceKey authnSourceKey, AuthenticationSelectorContext context)
	{

	}

	/**
	 * Small helper method to create a cookie to correlate a request.
	 * 
	 * @param req
	 *            http request object
	 * @param resp
	 *            http response object
	 * @param resumePath
	 *            resume path
	 * @param cfgCookieName
	 *            the cookie name to use
	 * @param cfgRequestHeader
	 *            the header to use
	 */
	private static void createRequestBoundCorrelationCookie(HttpServletRequest req, HttpServletResponse resp, String resumePath, String cfgCookieName, String cfgRequestHeader)
	{

		// getHeader returns null when the header is absent, and that value is passed to the cookie
		// as it stands.
		String requestCorrelationId = req.getHeader(cfgRequestHeader);
		// nameUUIDFromBytes is deterministic, so the same resume path always yields the same name
		// suffix; getBytes uses the platform default charset, and a null resumePath throws
		// NullPointerException.
		String resumePathGUID = UUID.nameUUIDFromBytes(resumePath.getBytes()).toString();

		Cookie newCookie = new Cookie(cfgCookieName + "-" + resumePathGUID, requestCorrelationId);
		// With no max age or path set, the servlet defaults apply, and the secure flag limits the
		// cookie to HTTPS requests.
		newCookie.setSecure(true);

		resp.addCookie(newCookie);
	}

	/**
	 * A checked exception that selectContext catches to end the claim walk early and set the
	 * result it carries; it is a non-static inner class, so each instance is tied to a selector
	 * instance.
	 */
	class ResultException extends Exception
	{

		private static final long serialVersionUID = -6083626748644290280L;
		private final String claimName;
		private final String result;

		ResultException(String claimName, String result)
		{
			super();
			this.claimName = claimName;
			this.result = result;
		}

		public String getClaimName()
		{
			return claimName;
		}

		public String getResult()
		{
			return result;
		}
	}

}
