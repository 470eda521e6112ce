/*
 * Pairs a name with a count of matches; numFound starts at 0 with the no-argument constructor, and
 * both fields can be changed through the setters.
 */
package com.fenvavel.laws.id.models;

public class SearchResult {
    private String name;
    private long numFound = 0;

    public SearchResult() {
    }

    public SearchResult(String name,long numFound) {
        this.name = name;
        this.numFound = numFound;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNumFound() {
        return numFound;
    }

    public void setNumFound(long numFound) {
        this.numFound = numFound;
    }

}
