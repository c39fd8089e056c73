/*
 * Receives a JSON response whose result holds a single category. The accessors use different names
 * from the field.
 */
package com.adobe.guides.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CategoryObjectDto {

    @JsonProperty("result")
    private CategoryDto categoryDto;

    public CategoryDto getCategoryDtoObject() {
        return categoryDto;
    }

    public void setCategoryDtoObject(CategoryDto categoryDtoObject) {
        this.categoryDto = categoryDtoObject;

    }
}
