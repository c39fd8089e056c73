// Stand-in for a host API (references API: one reference between resources), written from this project's callers.
package com.adobe.granite.references;

public class Reference {
}
