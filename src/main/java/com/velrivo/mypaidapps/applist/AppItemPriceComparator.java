package com.velrivo.mypaidapps.applist;

import com.velrivo.mypaidapps.db.App;

import java.util.Comparator;

public class AppItemPriceComparator implements Comparator<App> {
	@Override
	public int compare(App lhs, App rhs) {
		// Highest local price first: the arguments are swapped relative to natural order. Items
		// without a local price go last.
		if (lhs.priceLocal == null || rhs.priceLocal == null)
			return (lhs.priceLocal == null ? 1 : 0) - (rhs.priceLocal == null ? 1 : 0);
		return rhs.priceLocal.compareTo(lhs.priceLocal);
		}
}
