/*
 * Activity whose methods query, insert, update and delete rows under the "products" path of a
 * content provider. The provider's authority comes from a string resource. The query, update and
 * delete calls filter rows by binding a value to the "_name" column.
 */
package com.fenvavel.libs.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.fenvavel.laws.id.R;

public class CursorHandling extends AppCompatActivity {
	public void queryN() {
		String key = "x";

		String url = "content://" + getResources().getString(R.string.content_provider_authority) + "/products";

		Uri uri = Uri.parse(url);
		// Only the num_searched column is projected, and key is bound to the "?" in "_name=?". The
		// resolver may return null, so the cursor is checked before use.
		Cursor c = getContentResolver().query(uri, new String[] {"num_searched"}, "_name=?", new String[] {key}, "");

		if (c != null) {
			if (c.getCount() != 0) {
				while (!c.isAfterLast()) {
					c.moveToNext();
				}
			}
			// The cursor is closed only when one was returned, which releases it on both the empty
			// and non-empty paths.
			c.close();
		}
	}

	public void query1() {
		String key = "x";

		String url = "content://" + getResources().getString(R.string.content_provider_authority) + "/products";

		Uri uri = Uri.parse(url);
		Cursor c = getContentResolver().query(uri, new String[] {"num_searched"}, "_name=?", new String[] {key}, "");

		if (c != null) {
			// The count is checked first, and moveToFirst then places the cursor on the first row.
			if ((c.getCount() != 0) && (c.moveToFirst())) {
			}
			c.close();
		}
	}

	public void insertSQL() {
		String createdBy = "";
		String updatedBy = "";

		ContentValues values = new ContentValues();
		String url = "content://" + getResources().getString(R.string.content_provider_authority) + "/products";
		Uri uri = Uri.parse(url);
		// The timestamp is stored in seconds by dividing milliseconds by 1000. For example,
		// 1700000123456 ms becomes 1700000123.
		values.put("timestamp_create", System.currentTimeMillis() / 1000);
		values.put("created_by", createdBy);
		values.put("updated_by", updatedBy);

		getContentResolver().insert(uri, values);
	}

	public void updateSQL() {
		String name = "a";

		String table = "products";
		long rowId = 0;
		String url = "content://" + getResources().getString(R.string.content_provider_authority) + "/" + table + "/" + rowId;
		Uri uri = Uri.parse(url);

		ContentValues values = new ContentValues();
		values.put("timestamp_update", System.currentTimeMillis() / 1000);

		getContentResolver().update(uri, values, "_name=?", new String[]{name});
	}

	public void deleteSQL() {
		String name = "a";

		long rowId = 0;
		// This builds the same row URI shape as updateSQL, with the "_name" filter passed
		// alongside it.
		String url = "content://" + getResources().getString(R.string.content_provider_authority) + "/products/" + rowId;
		Uri uri = Uri.parse(url);
		getContentResolver().delete(uri, "_name=?", new String[] {name});
	}
}
