// Stand-in for a host API (user API: profile properties of a user), written from this project's callers.
package com.adobe.granite.security.user;

public interface UserProperties {
}
