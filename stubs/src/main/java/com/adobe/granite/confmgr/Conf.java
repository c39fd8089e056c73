// Stand-in for a host API (configuration API: context-aware settings), written from this project's callers.
package com.adobe.granite.confmgr;

public interface Conf {
}
