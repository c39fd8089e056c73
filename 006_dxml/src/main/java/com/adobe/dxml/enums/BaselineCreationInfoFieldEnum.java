/*
 * Numbers the baseline creation info fields 0 to 3; getEnum does a linear search over values() and
 * throws IllegalArgumentException when no constant holds the given number.
 */
package com.adobe.dxml.enums;

public enum BaselineCreationInfoFieldEnum {

    BASELINE_NAME(0),
    BASELINE_USER(1),
    BASELINE_TYPE(2),
    BASELINE_LABELS(3);

    private int value;

    private BaselineCreationInfoFieldEnum(int value) {
        this.value = value;
    }


    public int getValue(){
        return this.value;
    }

    public static BaselineCreationInfoFieldEnum getEnum(int value){
        for(BaselineCreationInfoFieldEnum v : values())
            if(v.getValue() == value) return v;
              throw new IllegalArgumentException();
           }

}
