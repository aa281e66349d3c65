package com.velrivo.mypaidapps.applist;

import com.velrivo.mypaidapps.db.App;

import java.util.Comparator;

public class AppItemPriceComparator implements Comparator<App> {
	@Override
	public int compare(App lhs, App rhs) {
		// Highest local price first: the arguments are swapped relative to natural order.
		return rhs.priceLocal.compareTo(lhs.priceLocal);
		}
}
