// Stand-in for a host API (user API: reads user profiles), written from this project's callers.
package com.adobe.granite.security.user;

public interface UserPropertiesManager {
}
