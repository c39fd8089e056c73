package com.adobe.fmdita.profiles;

import org.apache.xerces.util.XMLGrammarPoolImpl;

/**
 * The grammar pool of a validating parser: DTDs and schemas read once are kept for the later
 * documents that parser reads.
 */
public class XMLGrammarPoolImplUtils extends XMLGrammarPoolImpl {
}
