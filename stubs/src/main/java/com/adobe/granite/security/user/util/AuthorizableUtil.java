// Stand-in for a host API (user API: helpers for users and groups), written from this project's callers.
package com.adobe.granite.security.user.util;

public class AuthorizableUtil {
}
