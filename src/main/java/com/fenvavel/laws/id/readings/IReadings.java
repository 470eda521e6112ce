/*
 * Callbacks the host of ReadingsFragment must implement; the fragment passes row ids to the copy,
 * share and report methods.
 */
package com.fenvavel.laws.id.readings;

public interface IReadings {
    void onClickCopy(long id);
    void onClickShare(long id);
    void onItemClicked(String subTitle);
    void onLawStatusChanged(String status);
    void onClickReportTypo(long id);
    void onClickReportBroken(long id);
}
