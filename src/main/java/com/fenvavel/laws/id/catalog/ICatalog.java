package com.fenvavel.laws.id.catalog;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface ICatalog {
    /**
     * Implemented by the host activity to receive catalog events; kitab is the law's name.
     */
    void onButtonClickedSearch();
    void onButtonClickedDownloadAll();
    void onItemClicked(String kitab);
    /**
     * May be called repeatedly for the same name.
     */
    void onUndownloadedFound(String kitab);
    void onLawStatusChanged(String kitab);
}
