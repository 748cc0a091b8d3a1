// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk;

public class AuthenticationSelectorContext
{
	public enum ResultType
	{
		CONTEXT
	}

	private ResultType resultType;
	private String result;

	public ResultType getResultType()
	{
		return resultType;
	}

	public void setResultType(ResultType resultType)
	{
		this.resultType = resultType;
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}
}
