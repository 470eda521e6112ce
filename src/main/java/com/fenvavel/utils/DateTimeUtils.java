/*
 * Formats Unix timestamps, given in seconds, for display, and builds a daily key.
 * getSocialMediaTime gives relative text in English, or in Indonesian for language code "in".
 * getShortDateTime picks a format by how close the date is to today. getKeyTimestamp hashes the
 * UTC date through HashUtils.SHA1, and displayDuration splits seconds into weeks, days, hours,
 * minutes and seconds. The methods share no state.
 */
package com.fenvavel.utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for Date and Time utils
 *
 */

public class DateTimeUtils {
	public static String getSocialMediaTime(long unixTime, String lang) {
		String res = "";
		
		long currentTimestamp = System.currentTimeMillis()/1000;
		
		// A future timestamp gives a negative delta and an empty string. Each stage divides delta
		// into the next unit and moves on when it is too large: 5400 becomes 90 minutes, then 1
		// hour, giving "1 hours ago".
		long delta = (currentTimestamp-unixTime);
		if (delta<0)
			res = "";
		else if (delta<60)
			res = String.valueOf(delta)+(lang.equals("in")?" detik yg lalu":" seconds ago");
		else {
			delta /= 60;
			if (delta<60)
				res = String.valueOf(delta)+(lang.equals("in")?" menit yg lalu":" minutes ago");
			else {
				delta /= 60;
				if (delta<24)
					res = String.valueOf(delta)+(lang.equals("in")?" jam yg lalu":" hours ago");
				else {
					delta /= 24;
					// Exact counts of 1, 7, 14 and 21 days get words; other counts under 30 print
					// as a number, so 8 days reads "8 days ago".
					if (delta==1)
						res = (lang.equals("in")?" kemarin":"yesterday");
					else if (delta==7)
						res = (lang.equals("in")?" seminggu lalu":"a week ago");
					else if (delta==14)
						res = (lang.equals("in")?" 2 minggu lalu":"2 weeks ago");
					else if (delta==21)
						res = (lang.equals("in")?" 3 minggu lalu":"3 weeks ago");
					else if (delta<30)
						res = String.valueOf(delta)+(lang.equals("in")?" hari lalu":" days ago");
					else {
						// From 30 days on, an absolute date is shown, with the year added only
						// when it differs from the current year in the default time zone.
						Date dt = new Date(unixTime*1000);
                        Date dtCurrent = new Date(System.currentTimeMillis());
                        SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
                        int year = Integer.parseInt(format.format(dt));
                        int yearCurrent = Integer.parseInt(format.format(dtCurrent));
                        if ( year == yearCurrent )
                            res = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(dt);
                        else
                            res = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(dt);
					}
				}
			}
		}

		return res;
	}

    public static String getShortDateTime(long unixTime) {
        String res = "";

        Date dt = new Date(unixTime*1000);
        Date dtCurrent = new Date(System.currentTimeMillis());
        int year = Integer.parseInt( new SimpleDateFormat("yyyy", Locale.US).format(dt) );
        int yearCurrent = Integer.parseInt( new SimpleDateFormat("yyyy", Locale.US).format(dtCurrent) );
        // Compares year, then month, then day in the default time zone. Another year shows "MMM
        // dd, yyyy", another month or day of this year shows "MMM dd", and today shows only
        // "HH:mm".
        if ( year != yearCurrent )
            res = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(dt);
        else {
            int month = Integer.parseInt(new SimpleDateFormat("MM", Locale.US).format(dt));
            int monthCurrent = Integer.parseInt(new SimpleDateFormat("MM", Locale.US).format(dtCurrent));
            if (month != monthCurrent)
                res = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(dt);
            else {
                int day = Integer.parseInt(new SimpleDateFormat("dd", Locale.US).format(dt));
                int dayCurrent = Integer.parseInt(new SimpleDateFormat("dd", Locale.US).format(dtCurrent));
                if (day != dayCurrent)
                    res = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(dt);
                else
                    res = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(dt);
            }
        }

        return res;
    }
	
	public static String getKeyTimestamp() {

		SimpleDateFormat sdfTimestampKey = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// UTC makes the key the same on every device for the same calendar day, whatever its local
		// zone.
		sdfTimestampKey.setTimeZone(TimeZone.getTimeZone("UTC"));
    	String st = sdfTimestampKey.format(new Date());

    	String hashValue = "";
    	try {
			// A hashing failure is only printed, and an empty string is returned.
			hashValue = HashUtils.SHA1(st);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	return hashValue;
	}

	public static String displayDuration(long inSeconds) {
		String res = "";
		
		// Values beyond the int range wrap when cast.
		int duration = (int) inSeconds;
		int bSeconds = duration % 60;
		int bMinutes = (duration / 60) % 60;
		int bHours = (duration / (60*60)) % 24;
		// Days are taken modulo 7 because whole weeks are reported on their own; for example,
		// 694861 seconds gives "1w 1d 1h 1m 1s".
		int bDays = (duration / (60*60*24)) % 7;
		int bWeeks = (duration / (60*60*24*7));
		
		if ( bWeeks>0 )
			res += bWeeks + "w";
		if ( bDays>0 )
			res += " " + bDays + "d";
		if ( bHours>0 )
			res += " " + bHours + "h";
		if ( bMinutes>0 )
			res += " " + bMinutes + "m";
		if ( bSeconds>0 )
			res += " " + bSeconds + "s";


		// Zero parts are skipped and the regex collapses runs of spaces into one. A result without
		// weeks keeps one leading space, so 3600 gives " 1h", and 0 gives an empty string.
		return res.replaceAll("( )+", " ");
	}
}
