/*
 * Bundles a total occurrence count, a string-to-string results map and an int counter for a
 * Replace All pass, and any of the three can be set through a constructor.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.Map;

public class ReplaceAllFilesResultDao {

    private long totalOccurences = 0;
    private Map<String, String> allresults;
    /**
     * Stays at zero when the two-argument or no-argument constructor is used.
     */
    private int counter = 0;

    public ReplaceAllFilesResultDao()
    {

    }

    public ReplaceAllFilesResultDao(long totalOccurences, Map<String,String> allresults)
    {
        this.setTotalOccurences(totalOccurences);
        this.setAllresults(allresults);

    }

    public ReplaceAllFilesResultDao(long totalOccurences, Map<String,String> allresults, int counter)
    {
        this.setTotalOccurences(totalOccurences);
        this.setAllresults(allresults);
        this.setCounter(counter);

    }
    public long getTotalOccurences() {
        return totalOccurences;
    }

    public void setTotalOccurences(long totalOccurences) {
        this.totalOccurences = totalOccurences;
    }

    public Map<String, String> getAllresults() {
        return allresults;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show here.
     */
    public void setAllresults(Map<String, String> allresults) {
        this.allresults = allresults;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

}
