/*
 * Builds a Mockito GET of the authorization endpoint and a response whose cookie and written page
 * the tests can read back. The constructor parses the query into a name-to-values map that answers
 * all three parameter getters. A test constructs the exchange, hands req and resp to a plug-in,
 * and then calls cookie() and page(). json() turns single-quoted literals into parsed JSON.
 */
package com.teltatec;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.mockito.ArgumentCaptor;

/**
 * A mocked GET of /as/authorization.oauth2, and the cookie and page that a plug-in writes in
 * answer.
 */
public class MockExchange
{
	public final HttpServletRequest req = mock(HttpServletRequest.class);
	public final HttpServletResponse resp = mock(HttpServletResponse.class);
	private final StringWriter page = new StringWriter();

	public MockExchange(String query, String correlationId) throws IOException
	{
		// Insertion order is kept, so parameter names come back in query order, and a repeated
		// name collects every value: x=1&x=2 gives x -> ["1","2"].
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		for (String pair : query.split("&"))
		{
			// The limit of 2 keeps any later '=' inside the value. A pair without '=' throws
			// ArrayIndexOutOfBoundsException, so every pair, and the query itself, must contain
			// one.
			String[] nameValue = pair.split("=", 2);
			params.computeIfAbsent(nameValue[0], name -> new ArrayList<String>()).add(nameValue[1]);
		}
		when(req.getMethod()).thenReturn("GET");
		when(req.getRequestURI()).thenReturn("/as/authorization.oauth2");
		when(req.getQueryString()).thenReturn(query);
		when(req.getHeader("X-CorrelationId")).thenReturn(correlationId);
		// thenAnswer builds a fresh enumeration on each call, so the names can be read more than
		// once.
		when(req.getParameterNames()).thenAnswer(call -> Collections.enumeration(params.keySet()));
		// A name absent from the query throws NullPointerException here instead of returning null.
		when(req.getParameterValues(anyString())).thenAnswer(call -> params.get(call.getArgument(0)).toArray(new String[0]));
		when(req.getParameter(anyString())).thenAnswer(call -> params.containsKey(call.getArgument(0)) ? params.get(call.getArgument(0)).get(0) : null);
		// One PrintWriter is returned on every call, so everything written lands in page.
		when(resp.getWriter()).thenReturn(new PrintWriter(page));
	}

	public Cookie cookie()
	{
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		// Fails unless addCookie was called exactly once.
		verify(resp).addCookie(cookie.capture());
		return cookie.getValue();
	}

	public String page()
	{
		return page.toString();
	}

	/** Parses JSON written with single quotes, as the host parses a request object. */
	public static Object json(String singleQuoted) throws ParseException
	{
		// Every single quote becomes a double quote, so no value may contain an apostrophe.
		return new JSONParser().parse(singleQuoted.replace('\'', '"'));
	}
}
