/*
 * Pairs a string value with a boolean flag, exposed as isName(). The flag's setter is setName,
 * which takes a boolean rather than a string.
 */
package com.adobe.dxml.dto;

public class BaselineNameTitleDto {

    private boolean isName;

    private String value;

    public BaselineNameTitleDto(boolean isName, String value) {
        this.isName = isName;
        this.value = value;
    }

    public boolean isName() {
        return isName;
    }

    public void setName(boolean name) {
        isName = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
