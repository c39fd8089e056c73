// Stand-in for a host API (UI API: whether a component renders), written from this project's callers.
package com.adobe.granite.ui.components.rendercondition;

public interface RenderCondition {
}
