/*
 * Decides whether a request needs CA, SCA or no step-up ("NotApplicable"), and reports that as a
 * completed authentication. lookupAuthN runs in two passes. On the first pass it renders a page
 * that carries the original request's URI, method and parameters. When a request carries
 * CONTINUE=TRUE, it reads the signed request claims, checks the OAuth scope against the configured
 * MFA scopes, then checks the id_token acr values. Every decision goes through
 * returnAuthnResponse, which puts the result in both the username and the caValue attribute.
 * configure must run before a CONTINUE pass, because isMFAScope reads mfaScopeList, which stays
 * null until then.
 */
package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.sourceid.oauth20.domain.ParamValues;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class CDRAdapterSelector implements IdpAuthenticationAdapterV2 {
     
	/**
	 * Defaults for scaValue and caValue; configure overwrites both with the configured field
	 * values.
	 */
	private static final String DEFAULT_SCA_VALUE = "urn:cds.au:cdr:2";
	
	private static final String DEFAULT_CA_VALUE = "urn:cds.au:cdr:1";
	
    /**
     * Attribute key that carries the decision (CA, SCA or NotApplicable) in every successful
     * response.
     */
    private static final String RETURNATTR_USERKEY = "caValue";
    
    private static final String REQPARAM_CONTINUE = "CONTINUE";
    
    private static final String RESULT_CA = "CA";
    
    private static final String RESULT_SCA = "SCA";
    
    private static final String RESULT_NONE = "NotApplicable";
    
    // Form fields
    private static final String CONFIG_CA_VALUE = "CA Value";
    
    private static final String CONFIG_SCA_VALUE = "SCA Value";
    
    private static final String CONFIG_LOA2_SCOPES = "LOA2 Scopes";
    
    private static final String RETURNATTR_CLAIMS_USERINFO = "claims_userinfo";
    
    private static final String RETURNATTR_CLAIMS_IDTOKEN = "claims_idtoken";
   
    private final Log log = LogFactory.getLog(this.getClass());

    private final IdpAuthnAdapterDescriptor descriptor;
    
    private String caValue = DEFAULT_CA_VALUE;
    
    private String scaValue = DEFAULT_SCA_VALUE;
    
    /**
     * Stays null until configure runs; afterwards it is never null, even when no scopes are
     * configured.
     */
    private List<String> mfaScopeList = null;

    /**
     * Builds the admin form with two required ACR fields and an optional advanced scope field. The
     * contract names the three attributes that returnAuthnResponse puts in every response.
     */
    public CDRAdapterSelector() {
        AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("CDR Adapter Selector Configuration");
        RequiredFieldValidator requiredField = new RequiredFieldValidator();
        TextFieldDescriptor caValueConf = new TextFieldDescriptor(CONFIG_CA_VALUE, "ACR value used where MFA is not required");
        caValueConf.setDefaultValue(DEFAULT_CA_VALUE);
        caValueConf.addValidator(requiredField);
        
        TextFieldDescriptor scaValueConf = new TextFieldDescriptor(CONFIG_SCA_VALUE, "ACR value used where MFA is required");
        scaValueConf.setDefaultValue(DEFAULT_SCA_VALUE);
        scaValueConf.addValidator(requiredField);
        
        TextFieldDescriptor loa2Scopes = new TextFieldDescriptor(CONFIG_LOA2_SCOPES, "Comma delimited string of scopes which require step up authentication");
        
        guiDescriptor.addField(caValueConf);
        guiDescriptor.addField(scaValueConf);
        guiDescriptor.addAdvancedField(loa2Scopes);
        
        Set<String> contract = new HashSet<>();
        contract.add(RETURNATTR_USERKEY);
        contract.add(RETURNATTR_CLAIMS_USERINFO);
        contract.add(RETURNATTR_CLAIMS_IDTOKEN);

        descriptor = new IdpAuthnAdapterDescriptor(this, "CDR Selector Adapter Adapter", contract, true, guiDescriptor, false);
    }

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return descriptor; // return the descriptor
    }

    /**
     * Does no work and always reports success.
     */
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException, IOException {
       return true;
    }
    

    public void configure(Configuration configuration) {
    	caValue = configuration.getFieldValue(CONFIG_CA_VALUE);
    	
    	scaValue =  configuration.getFieldValue(CONFIG_SCA_VALUE);
    	
    	// A missing or empty value gives an empty list, so isMFAScope then returns false for every
    	// scope.
    	String mfaScopes =  configuration.getFieldValue(CONFIG_LOA2_SCOPES);
    	if (mfaScopes != null && !mfaScopes.isEmpty()) {
    		// "a, b" becomes ["a", "b"], with whitespace around entries dropped. Arrays.asList gives
    		// a fixed-size list, which is only ever read.
    		mfaScopeList = Arrays.asList(mfaScopes.trim().split("\\s*,\\s*"));
    	} else {
    		mfaScopeList = new ArrayList<String>();
    	}
    	
    }
    
    /**
     * Returns null; no adapter info is supplied.
     */
    public Map<String, Object> getAdapterInfo() {
    	return null;
    }
  
    /**
     * The response built here is returned only from the first-pass branch, with status
     * IN_PROGRESS. Every CONTINUE-pass return builds a new SUCCESS response instead.
     */
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
    	AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    	authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
    	
    	// Create the request bound correlation id cookie
        String resumePath = String.valueOf(inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
        String cookieName = "PF_TRACKING";
        String commonHeader = "X-CorrelationId";
        // Runs before the branch, so both passes set the correlation cookie.
        createRequestBoundCorrelationCookie(req, resp, resumePath, cookieName, commonHeader);
        
    	String continueFlag = req.getParameter(REQPARAM_CONTINUE);
    	
    	// The match is case-sensitive: "true" or "True" is handled as a first pass and renders the
    	// page again.
    	if (continueFlag != null && continueFlag.equals("TRUE")) {
			/* get all request objects from inParameters */
	    	Object jwtClaims = inParameters.get("com.teltatec.adapter.input.parameter.signed.request.claims");
			
			// The instanceof test is already false for null, so any non-Map value is handled as a
			// non-JWT request.
			if(jwtClaims != null && jwtClaims instanceof Map) {
				try {
			    	// Extract the requested claims 
			    	Map<String, Object> jwtObject = (Map)jwtClaims;
					
					// A missing or non-Map "claims" or "id_token" throws ResultException with
					// NotApplicable, which is handled by the catch below.
					validateMapExist(jwtObject, "claims");
					
					Map claimsObject = (Map)jwtObject.get("claims");
					
					validateMapExist(claimsObject, "id_token");

					// Retrieve the userinfo claims
					Map userInfoObject = (Map)claimsObject.get("userinfo");
					// If userinfo is absent this is null, and the caValue response then carries a
					// null userinfo attribute.
					List<String> claimsUserInfo = getClaims(userInfoObject);
					
					// Retrieve the id_token claims
					Map idObject = (Map)claimsObject.get("id_token");
					List<String> claimsIdToken = getClaims(idObject);

   					
					// Check for multi factor based on Scope
					if (isMFAScope(inParameters.get("com.teltatec.adapter.input.parameter.oauth.scope"))) {
						if(log.isDebugEnabled()) {
							log.debug("Requested scope(s) requires MFA");
						}
						return returnAuthnResponse(RESULT_SCA, claimsUserInfo, claimsIdToken);
					}
   					
		    		// A missing acr object ends in the catch below with NotApplicable. That path
		    		// drops the claim lists that were already gathered.
		    		validateMapExist(idObject, "acr");
		    		
		    		Map acrObject = (Map)idObject.get("acr");
		    		AuthnAdapterResponse returnCtx = validateACRValues(acrObject, claimsUserInfo, claimsIdToken);
		    		if (returnCtx != null) {
		    			return returnCtx;
		    		}
				}
				catch(ResultException exp)
				{
					if(log.isDebugEnabled()) {
						log.debug(String.format("Issue validating claim: %s. Setting the result to %s.", exp.getClaimName(), exp.getResult()));
					}
					// Passes null for both claim lists, so no claims reach the response on this
					// path.
					return returnAuthnResponse(exp.getResult(), null, null);
				}
			} else {
				if(log.isDebugEnabled()) {
					log.debug("Ignoring. Not a JWT request.");	
				}
				return returnAuthnResponse(RESULT_NONE, null, null);
			}
			
			// This is to make sure if we have not returned from elsewhere, SCA is the default
			return returnAuthnResponse(RESULT_SCA, null, null);
    	} else {
    		// Rebuilds the request URI with its query string, e.g. "/as/authorization.oauth2" plus
    		// "?a=1".
    		String originalRequestUri = req.getRequestURI();
			if (req.getQueryString() != null) {
				originalRequestUri = originalRequestUri + "?" + req.getQueryString();
    		}
    		
    		Map<String, Object> params = new HashMap<String, Object>();
        	params.put("resumePath", resumePath);
        	params.put("originalRequestUri", originalRequestUri);
        	
        	JSONObject jsonPostParams = new JSONObject();
  
        	// Each parameter becomes a JSON array of all its values, so "a=1&a=2" gives
        	// {"a":["1","2"]}. Single-valued parameters are still arrays.
        	for (Enumeration<String> iterator = req.getParameterNames(); req.getParameterNames() != null && iterator.hasMoreElements();) {
        		String parameterName = iterator.nextElement();
        		JSONArray valueArr = new JSONArray();
	            for (String parameterValue : req.getParameterValues(parameterName)) {
	      			  valueArr.add(parameterValue);	            	  
	            }
	            jsonPostParams.put(parameterName, valueArr);        		
        	}
        	
        	params.put("postParameters", jsonPostParams.toJSONString());    
        	
        	params.put("method", req.getMethod());
        	
        	// As with resumePath, a missing client id becomes the text "null".
        	String clientId = String.valueOf(inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id"));
        	params.put(Parameters.CLIENT_ID, clientId);
        	
        	String orgName = "";
        	try {
        		// Takes the first element of the client's "org_name" extended parameter. Any
        		// failure, such as an unknown client, a missing parameter or an empty list, is
        		// caught and leaves the empty string.
        		orgName = (String)((ParamValues) MgmtFactory.getClientManager().getClient(clientId).getExtendedParams().get("org_name")).getElements().get(0);
        	} catch (Exception e) {
        		// Do nothing
        	}
        	
        	
        	params.put("adr", orgName);
        	try {
    			// Writes the page to the response. A rendering failure is logged and rethrown as
    			// AuthnAdapterException.
    			TemplateRendererUtil.render(req, resp, "system.preserverequesturl.html", params);
    		} catch (TemplateRendererUtilException e) {
    			log.error("Unable to render the page that continues the request.", e);
    			throw new AuthnAdapterException(e);
    		}
        	
        	return authnAdapterResponse;
    	}
    	
	}
    
    /**
     * With config "x, y" the list is ["x","y"]. Then scope "openid y" gives true and "openid Y"
     * gives false, because matching is exact and case-sensitive. A null scope gives false before
     * any split.
     */
    private boolean isMFAScope(Object scopeObj) {
    	if (scopeObj ==null) {
    		return false;
    	}
    	String scopeStr = String.valueOf(scopeObj);
		// Scopes are split on single spaces and compared exactly against the comma-split config.
		String[] scopeSplit = scopeStr.split(" ");
		for (String currentScope : scopeSplit) {
			if (mfaScopeList.contains(currentScope)) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * Decision table over the requested acr values: neither configured value gives NotApplicable,
     * only caValue gives CA, and any list containing scaValue gives SCA. This method never returns
     * null, and a missing or non-List "values" entry gives NotApplicable.
     */
    private AuthnAdapterResponse validateACRValues(Map acrObject, List<String> claimsUserInfo, List<String> claimsIdToken) {
    	
		// Process the values of the acr claim
		if(acrObject.containsKey("values") && acrObject.get("values") instanceof List) {
			List acrValues = (List)acrObject.get("values");

			if (!acrValues.contains(caValue) && !acrValues.contains(scaValue)) {
				if(log.isDebugEnabled()) {
					log.debug("No valid ACR value found. Setting the result to " + RESULT_NONE + ".");
				}
				return returnAuthnResponse(RESULT_NONE, claimsUserInfo, claimsIdToken);
			}
			
			if (acrValues.contains(caValue) && !acrValues.contains(scaValue)) {
				if(log.isDebugEnabled()) {
					log.debug("CA ACR value not found. Setting the result to " + RESULT_CA + ".");	
				}
				return returnAuthnResponse(RESULT_CA, claimsUserInfo, claimsIdToken);
			}
			
			// This is to make sure if we have not returned from elsewhere, SCA is the default
			return returnAuthnResponse(RESULT_SCA, claimsUserInfo, claimsIdToken);
			
		} else {
			if(log.isDebugEnabled()) {
				log.debug("No ACR values found. Setting the result to " + RESULT_NONE + ".");
			}
			return returnAuthnResponse(RESULT_NONE, claimsUserInfo, claimsIdToken);
		}
    }
    
    /**
     * Each decision path ends here with SUCCESS status. The result string is used as the username
     * and as the caValue attribute. The claim lists may be null.
     */
    private AuthnAdapterResponse returnAuthnResponse(String result, List<String> claimsUserInfo, List<String> claimsIdToken) {
    	AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
    	Map<String, Object> attrs = new HashMap<String, Object>();
    	attrs.put(RETURNATTR_USERKEY, result);
    	attrs.put(RETURNATTR_CLAIMS_IDTOKEN, claimsIdToken);
    	attrs.put(RETURNATTR_CLAIMS_USERINFO,  claimsUserInfo);
		authnAdapterResponse.setAttributeMap(attrs);
		authnAdapterResponse.setUsername(result);
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
		return authnAdapterResponse;
    }
    
    /**
     * Carries both the claim that failed validation and the result to report, so the catch in
     * lookupAuthN can return that result directly.
     */
    class ResultException extends Exception {
    	
    	private static final long serialVersionUID = -6083626748644290280L;
    	
    	private final String claimName;
    	private final String result;

    	ResultException(String claimName, String result) {
    		this.claimName = claimName;
    		this.result = result;
    	}
    	
    	public String getClaimName() {
    		return claimName;
    	}
    	
    	public String getResult() {
    		return result;
    	}
     }

    
    /**
     * Uses NotApplicable as the result when the claim is missing.
     */
    private void validateMapExist(Map<String, Object> parentObject, String claimName) throws ResultException {
    	validateMapExist(parentObject, claimName, RESULT_NONE);
    }
    
    private void validateMapExist(Map<String, Object> parentObject, String claimName, String contextResult) throws ResultException {
    	// Throws if the key is missing, or if its value is null or not a Map. parentObject itself
    	// must be non-null, which the callers ensure by checking each parent first.
    	if (!parentObject.containsKey(claimName) || !(parentObject.get(claimName) instanceof Map)) {
			throw new ResultException(claimName, contextResult);
		}
    }
    
    /**
     * Returns only the requested claim names, in the map's own key order; the per-claim request
     * details are ignored. For example {"email":{"essential":true},"name":null} gives the names
     * "email" and "name".
     */
    private List<String> getClaims(Map<String, Object> parentObject) throws ResultException {
    	if(parentObject == null){
    		// Not expecting any claims so return null
    		return null;
    	}
    	List<String> returnClaims = new ArrayList<String>();
    	for (String claim : parentObject.keySet()) {
    		returnClaims.add(claim);
    	}
    	
    	return returnClaims;
    }
    
	/**
	 * The older lookupAuthN signature is not supported and always throws
	 * UnsupportedOperationException.
	 */
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The cookie name is the prefix plus a name-based UUID of the resume path, so every request in
	 * the same flow maps to the same cookie name. The value is the X-CorrelationId header, which
	 * is null when the header is absent. getBytes uses the platform default charset.
	 */
	private static void createRequestBoundCorrelationCookie(HttpServletRequest req, HttpServletResponse resp, String resumePath, String cfgCookieName, String cfgRequestHeader) {
		
		// Get the correlation id from the configured header
		String requestCorrelationId = req.getHeader(cfgRequestHeader);
		
		// Get a hash value on the resume path
		String resumePathGUID = UUID.nameUUIDFromBytes(resumePath.getBytes()).toString();
		
		// Create a cookie name using the cookie name as prefix
		Cookie newCookie = new Cookie(cfgCookieName + "-" + resumePathGUID, requestCorrelationId);
		// A secure cookie is sent back only over HTTPS.
		newCookie.setSecure(true);
		resp.addCookie(newCookie);
    	
	}
	

}
