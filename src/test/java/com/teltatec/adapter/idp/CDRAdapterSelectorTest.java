/*
 * Tests the descriptor of CDRAdapterSelector and the decisions lookupAuthN makes. decide()
 * configures CA ca1, SCA sca1 and two LOA2 scopes, then runs a CONTINUE=TRUE pass with a scope and
 * request-object claims. The tests check the username, the caValue attribute and the claim-name
 * lists. firstPassPage() runs a pass without CONTINUE and returns the rendered page. Its client
 * registry is static, so clients added in one test stay for the rest of the run.
 */
package com.teltatec.adapter.idp;

import static com.teltatec.MockExchange.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.MockExchange;
import com.teltatec.sdk.AuthnAdapterResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.oauth20.domain.ParamValues;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

class CDRAdapterSelectorTest
{
	/**
	 * Prefix of every key in the map given to lookupAuthN. The adapter reads the resume path,
	 * request claims, scope and client id under it.
	 */
	private static final String IN = "com.teltatec.adapter.input.parameter.";

	/**
	 * JUnit Jupiter makes a new test instance per method by default, so each test gets its own
	 * adapter.
	 */
	private final CDRAdapterSelector adapter = new CDRAdapterSelector();

	@Test
	void describesFieldsWithDefaultsAndTheContract()
	{
		IdpAuthnAdapterDescriptor descriptor = adapter.getAdapterDescriptor();
		assertEquals("CDR Selector Adapter Adapter", descriptor.getName());
		List<TextFieldDescriptor> fields = descriptor.getGuiDescriptor().getFields();
		assertEquals(List.of("CA Value", "SCA Value"), fields.stream().map(TextFieldDescriptor::getName).toList());
		assertEquals(List.of("urn:cds.au:cdr:1", "urn:cds.au:cdr:2"), fields.stream().map(TextFieldDescriptor::getDefaultValue).toList());
		// Each of the two fields carries exactly one validator.
		fields.forEach(field -> assertEquals(1, field.getValidators().size()));
		assertEquals("LOA2 Scopes", descriptor.getGuiDescriptor().getAdvancedFields().get(0).getName());
		assertEquals(Set.of("caValue", "claims_userinfo", "claims_idtoken"), descriptor.getAttributeContract());
	}

	private AuthnAdapterResponse decide(String scope, Object signedRequestClaims) throws Exception
	{
		// The adapter is configured again on every call. The step-up test relies on bank:accounts
		// being in the LOA2 Scopes list.
		adapter.configure(new Configuration(Map.of("CA Value", "ca1", "SCA Value", "sca1", "LOA2 Scopes", "bank:payments, bank:accounts")));
		// CONTINUE=TRUE makes this a second pass, which returns SUCCESS with a decision.
		// firstPassPage shows that a pass without it returns IN_PROGRESS.
		MockExchange exchange = new MockExchange("CONTINUE=TRUE", "corr-1");
		Map<String, Object> inParameters = new HashMap<String, Object>();
		inParameters.put(IN + "resume.path", "/resume/1");
		inParameters.put(IN + "signed.request.claims", signedRequestClaims);
		inParameters.put(IN + "oauth.scope", scope);
		return adapter.lookupAuthN(exchange.req, exchange.resp, inParameters);
	}

	@Test
	void requestedLoa2ScopeStepsUpAndNamesTheRequestedClaims() throws Exception
	{
		// bank:accounts is an LOA2 scope, so the result is SCA although acr asks only for ca1, the
		// CA value. The claim lists are the keys under id_token (acr) and userinfo (given_name).
		AuthnAdapterResponse response = decide("openid bank:accounts", json("{'claims':{'id_token':{'acr':{'values':['ca1']}},'userinfo':{'given_name':null}}}"));
		assertEquals(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS, response.getAuthnStatus());
		assertEquals("SCA", response.getUsername());
		assertEquals("SCA", response.getAttributeMap().get("caValue"));
		assertEquals(List.of("acr"), response.getAttributeMap().get("claims_idtoken"));
		assertEquals(List.of("given_name"), response.getAttributeMap().get("claims_userinfo"));
	}

	@Test
	void withoutLoa2ScopeTheAcrValuesDecide() throws Exception
	{
		assertEquals("CA", decide("openid", json("{'claims':{'id_token':{'acr':{'values':['ca1']}}}}")).getUsername());
		// With no scope and both ca1 and sca1 requested, SCA wins over CA.
		assertEquals("SCA", decide(null, json("{'claims':{'id_token':{'acr':{'values':['ca1','sca1']}}}}")).getUsername());
		// urn:cds.au:cdr:1 is only the default CA value, and ca1 replaces it, so it matches
		// neither configured value.
		AuthnAdapterResponse neither = decide("openid", json("{'claims':{'id_token':{'acr':{'values':['urn:cds.au:cdr:1']}}}}"));
		assertEquals("NotApplicable", neither.getUsername());
		// An acr that matches nothing still yields the id_token claim list. With no userinfo
		// section, that list is null.
		assertEquals(List.of("acr"), neither.getAttributeMap().get("claims_idtoken"));
		assertNull(neither.getAttributeMap().get("claims_userinfo"));
		// An acr entry with no values list is also NotApplicable.
		assertEquals("NotApplicable", decide("openid", json("{'claims':{'id_token':{'acr':{'essential':true}}}}")).getUsername());
	}

	@Test
	void structuralFailureIsNotApplicableWithoutClaimLists() throws Exception
	{
		// Three cases: no request object, claims without id_token, and id_token without acr.
		// Unlike an unmatched acr, each of them drops both claim lists.
		for (Object claims : new Object[] { null, json("{'claims':{'userinfo':{'name':null}}}"), json("{'claims':{'id_token':{'name':null}}}") })
		{
			AuthnAdapterResponse response = decide("openid", claims);
			assertEquals("NotApplicable", response.getAttributeMap().get("caValue"));
			assertNull(response.getAttributeMap().get("claims_idtoken"));
			assertNull(response.getAttributeMap().get("claims_userinfo"));
		}
	}

	private String firstPassPage(String clientId) throws Exception
	{
		// No CONTINUE parameter, so this is a first pass, and no X-CorrelationId header is sent.
		MockExchange exchange = new MockExchange("client_id=" + clientId, null);
		Map<String, Object> inParameters = new HashMap<String, Object>();
		inParameters.put(IN + "resume.path", "/resume/1");
		inParameters.put(IN + "oauth.client.id", clientId);
		assertEquals(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS, adapter.lookupAuthN(exchange.req, exchange.resp, inParameters).getAuthnStatus());
		// Even without the header, exactly one cookie is added, with a null value.
		assertNull(exchange.cookie().getValue());
		return exchange.page();
	}

	@Test
	void firstPassNamesTheClientsOrganisationOnThePage() throws Exception
	{
		MgmtFactory.Client client = new MgmtFactory.Client();
		client.getExtendedParams().put("org_name", new ParamValues(List.of("Example Recipient")));
		// The client manager is static, so c1 stays registered for any later test in the same JVM.
		MgmtFactory.getClientManager().addClient("c1", client);

		assertTrue(firstPassPage("c1").contains("<p>Data recipient: Example Recipient</p>"));
		String unknownClientPage = firstPassPage("c2");
		// c2 is never registered. The form still posts back with the original query, and the Data
		// recipient line is left out. The page is passed as the failure message.
		assertTrue(unknownClientPage.contains("action=\"/as/authorization.oauth2?client_id=c2\""), unknownClientPage);
		assertFalse(unknownClientPage.contains("Data recipient"), unknownClientPage);
	}
}
