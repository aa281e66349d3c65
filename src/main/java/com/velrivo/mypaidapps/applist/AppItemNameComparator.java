/*
 * Orders App items alphabetically by name, ignoring case by lower-casing both names before
 * comparing.
 */
package com.velrivo.mypaidapps.applist;

import com.velrivo.mypaidapps.db.App;

import java.util.Comparator;

public class AppItemNameComparator implements Comparator<App> {
	@Override
	public int compare(App lhs, App rhs) {
		return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
	}
}
