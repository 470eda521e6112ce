/*
 * Holds one law text entry as seven public strings, kitab down to ayat, whose names match the
 * columns ReadingsFragment reads from the laws provider; the constructor takes them in that order.
 */
package com.fenvavel.laws.id.models;

public class LawItem {
    public String kitab;
    public String buku;
    public String bab;
    public String bagian;
    public String paragraf;
    public String pasal;
    public String ayat;

    public LawItem(String kitab, String buku, String bab, String bagian, String paragraf, String pasal, String ayat) {
        this.kitab = kitab;
        this.buku = buku;
        this.bab = bab;
        this.bagian = bagian;
        this.paragraf = paragraf;
        this.pasal = pasal;
        this.ayat = ayat;
    }
}
