// Stand-in for the SSO server's plug-in SDK, written from the plug-ins' calls; not the real SDK.
package com.teltatec.sdk;

public class AuthenticationSourceKey
{
}
