package com.fenvavel.laws.id.models;

/**
 * One entry of the "searches" node: a searched word and how often it was searched.
 */
public class SearchStats {
    private String word;
    /**
     * Stays 0 when the mapped entry has no count.
     */
    private long wordCount = 0;

    /**
     * Needed by the database mapping.
     */
    public SearchStats() {
    }

    public SearchStats(String word, long wordCount) {
        this.word = word;
        this.wordCount = wordCount;
    }

    public String getWord() {
        return word;
    }

    public long getWordCount() {
        return wordCount;
    }

    /**
     * Only the count can change after construction.
     */
    public void setWordCount(long wordCount) {
        this.wordCount = wordCount;
    }
}
