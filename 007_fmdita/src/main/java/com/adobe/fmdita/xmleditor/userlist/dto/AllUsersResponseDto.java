/*
 * Collects the users for a response together with a limit and a current page, both of which start
 * at 0. The add and set methods return this for chaining.
 */
package com.adobe.fmdita.xmleditor.userlist.dto;

import java.util.ArrayList;
import java.util.List;

public class AllUsersResponseDto {

    private List<GuidesUserDto> allUsers;
    private int limit = 0;
    private int currentPage = 0;

    public AllUsersResponseDto(){
        allUsers = new ArrayList<>();
    }

    public AllUsersResponseDto addToListOfUsers(GuidesUserDto guidesUserDto){
        allUsers.add(guidesUserDto);
        return this;
    }

    /**
     * Returns the live list, not a copy, so any change the caller makes alters this response.
     */
    public List<GuidesUserDto> getAllUsers(){
        return allUsers;
    }

    public int getLimit() {
        return limit;
    }

    public AllUsersResponseDto setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public AllUsersResponseDto setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        return this;
    }

}
