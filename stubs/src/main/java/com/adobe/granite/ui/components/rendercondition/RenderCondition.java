// Stand-in for a host API (UI API: whether a component renders), written from this project's callers.
package com.adobe.granite.ui.components.rendercondition;

import javax.servlet.ServletException;

public interface RenderCondition {

    boolean check() throws ServletException;
}
