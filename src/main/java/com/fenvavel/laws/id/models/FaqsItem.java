/*
 * Pairs one question with its answer in public fields set by the constructor.
 */
package com.fenvavel.laws.id.models;

public class FaqsItem {
    public String question;
    public String answer;
    public FaqsItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
