/*
 * Tests the descriptor of OpenBankingSelector and what selectContext does. decide() configures CA
 * ca1 and SCA sca1 and puts the request-object claims under the signedRequest extra parameter on a
 * CONTINUE=TRUE request. It returns the result string. The first-pass test omits CONTINUE and
 * checks three things: the null context, the tracking cookie, and a page that resubmits the
 * original query.
 */
package com.teltatec.selector;

import static com.teltatec.MockExchange.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.MockExchange;
import com.teltatec.sdk.AuthenticationSelectorDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;

class OpenBankingSelectorTest
{
	private final OpenBankingSelector selector = new OpenBankingSelector();

	@Test
	void describesTwoRequiredFieldsAndThreeResults()
	{
		AuthenticationSelectorDescriptor descriptor = (AuthenticationSelectorDescriptor) selector.getPluginDescriptor();
		assertEquals("OpenBanking Selector", descriptor.getType());
		List<TextFieldDescriptor> fields = descriptor.getGuiConfigDescriptor().getFields();
		assertEquals(List.of("CA Value", "SCA Value"), fields.stream().map(TextFieldDescriptor::getName).toList());
		// Each field carries exactly one validator.
		fields.forEach(field -> assertEquals(1, field.getValidators().size()));
		assertEquals(Set.of("CA", "SCA", "NotApplicable"), descriptor.getResults());
		assertTrue(descriptor.isSupportsExtendedResults());
	}

	private String decide(Object signedRequestClaims) throws Exception
	{
		selector.configure(new Configuration(Map.of("CA Value", "ca1", "SCA Value", "sca1")));
		MockExchange exchange = new MockExchange("CONTINUE=TRUE", "corr-1");
		Map<String, Object> extraParameters = new HashMap<String, Object>();
		extraParameters.put("com.teltatec.sdk.AdapterSelector.signedRequest", signedRequestClaims);
		// The map of mapped authentication source names is empty; only extraParameters carries the
		// request object.
		return selector.selectContext(exchange.req, exchange.resp, new HashMap<>(), extraParameters, "/resume/1").getResult();
	}

	@Test
	void decidesFromTheConfiguredAcrValues() throws Exception
	{
		// ca1 alone gives CA, and asking for both ca1 and sca1 gives SCA.
		assertEquals("CA", decide(json("{'claims':{'id_token':{'acr':{'values':['ca1']}}}}")));
		assertEquals("SCA", decide(json("{'claims':{'id_token':{'acr':{'values':['ca1','sca1']}}}}")));
		// the default CA value is no longer one of the configured values
		assertEquals("NotApplicable", decide(json("{'claims':{'id_token':{'acr':{'values':['urn:openbanking:psd2:ca']}}}}")));
	}

	@Test
	void noValuesListRequestObjectOrClaimsLevelIsNotApplicable() throws Exception
	{
		// An acr entry with no values list cannot match, so it is NotApplicable.
		assertEquals("NotApplicable", decide(json("{'claims':{'id_token':{'acr':{'essential':true}}}}")));
		assertEquals("NotApplicable", decide(null));
		// Claims with only a userinfo section have no id_token acr to read.
		assertEquals("NotApplicable", decide(json("{'claims':{'userinfo':{}}}")));
	}

	@Test
	void firstPassSetsTheCorrelationCookieAndRendersThePageThatContinues() throws Exception
	{
		// The repeated x checks that every value of a name reaches the page.
		MockExchange exchange = new MockExchange("scope=openid&x=1&x=2", "corr-1");
		// A null context means no decision was made yet and the page was written instead.
		assertNull(selector.selectContext(exchange.req, exchange.resp, new HashMap<>(), new HashMap<>(), "/resume/1"));

		Cookie cookie = exchange.cookie();
		// nameUUIDFromBytes gives a name-based MD5 UUID, so the same resume path always yields the
		// same cookie name. The value is the X-CorrelationId header.
		assertEquals("PF_TRACKING-" + UUID.nameUUIDFromBytes("/resume/1".getBytes()), cookie.getName());
		assertEquals("corr-1", cookie.getValue());
		assertTrue(cookie.getSecure());

		String page = exchange.page();
		// The form action repeats the query string verbatim, repeated x included.
		assertTrue(page.contains("<form id=\"resume\" method=\"GET\" action=\"/as/authorization.oauth2?scope=openid&x=1&x=2\">"), page);
		// Values are emitted as a JSON object of name to value array, in query order.
		assertTrue(page.contains("var parameters = {\"scope\":[\"openid\"],\"x\":[\"1\",\"2\"]};"), page);
		// The resubmitted form carries CONTINUE=TRUE, which makes it the second pass that decide()
		// imitates.
		assertTrue(page.contains("name=\"CONTINUE\" value=\"TRUE\""), page);
	}
}
