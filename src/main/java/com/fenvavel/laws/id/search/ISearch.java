package com.fenvavel.laws.id.search;

/**
 * Callbacks a host activity must implement to hold the search fragments.
 */
public interface ISearch {
    /**
     * A top search word was tapped.
     */
    void onWordSearchClicked(String word);
    /**
     * A search result was tapped; name is the law's name.
     */
    void onClickSearchDetail(String name);
}
