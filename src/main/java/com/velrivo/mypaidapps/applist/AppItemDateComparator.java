/*
 * Orders App items by their date with the newest first, because the second argument is compared
 * against the first.
 */
package com.velrivo.mypaidapps.applist;

import com.velrivo.mypaidapps.db.App;

import java.util.Comparator;

public class AppItemDateComparator implements Comparator<App> {
	@Override
	public int compare(App lhs, App rhs) {
		return rhs.date.compareTo(lhs.date);
	}
}
