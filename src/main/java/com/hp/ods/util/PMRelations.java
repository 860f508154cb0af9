package com.hp.ods.util;

/**
 * What kind of relations of objects should be taken into account respectively
 * filtered out
 */
public enum PMRelations {
	/**
	 * Reordering constants changes ordinal(); renaming one changes name() and what valueOf()
	 * accepts.
	 */
	PM_ALL,
	PM_SUPPORT_BASELINE,
	PM_SUPPORT_BASELINE_EXTERNAL,
	PM_SUPPORT_PUBLIC,
	PM_SUPPORT_COMMERCIAL,
	PM_PHP,
	PM_GTS
}
