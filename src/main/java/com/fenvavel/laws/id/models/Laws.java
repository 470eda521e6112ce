package com.fenvavel.laws.id.models;

/**
 * One entry of the "laws" node: its code and its name.
 */
public class Laws {
    /**
     * Only the database mapping fills these fields, since there are no setters.
     */
    private String code;
    private String name;

    /**
     * Needed by the database mapping.
     */
    public Laws() {
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
