// Stand-in for a host API (references API: list of references), written from this project's callers.
package com.adobe.granite.references;

public class ReferenceList extends java.util.ArrayList<Reference> {
}
