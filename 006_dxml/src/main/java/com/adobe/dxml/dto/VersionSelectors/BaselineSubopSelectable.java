/*
 * Lets a selector produce a sub-operation from no argument, from a label, or from a label and a
 * fail flag.
 */
package com.adobe.dxml.dto.VersionSelectors;

public interface BaselineSubopSelectable {
    public BaselineSubopSelectable getSelectorObject(String label, boolean fail);
    public BaselineSubopSelectable getSelectorObject();
    public BaselineSubopSelectable getSelectorObject(String label);
}
