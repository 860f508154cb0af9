package com.hp.ods.taxo;

import com.hp.ods.util.LocaleUtil;
import com.hp.ods.util.PMRelations;

import java.util.Collection;
import java.util.Locale;

/**
 * Utility class used to create native SQL queries.
 *
 */
public class NativeQueryUtil {

    /**
     * Helper method to set the PM OIDs in the query.
     * 
     * @param query query (with @OIDs@ placeholder).
     * @param oids collection of PM OIDs which we want to use
     * @return copy of query (with no placeholders).
     */
    public static String setOIDs(final String query, final Collection<Integer> oids) {
        // OIDs are joined with ", ", so [3, 8, 15] gives "3, 8, 15", and a null element is written
        // as null. An empty collection replaces the placeholder with nothing. Every occurrence of
        // @OIDs@ is replaced.
        StringBuilder sb = new StringBuilder();
        int c = 0;
        for (Integer oid : oids) {
            if (c++ > 0) {
                sb.append(", ");
            }
            sb.append(oid);
        }
        return query.replaceAll("@OIDs@", sb.toString());
    }

    /**
     * Construct a level clause to be inserted into a query.
     *  
     * Level 0 means any level, KM levels are {1,..,7}
     * 
     * @param level ODS taxonomy level
     * @param belowLevel if true, extend search to all lower levels as well (level .. 7)
     * @param locale language + country
     * @return SQL code to be inserted in query.
     */
    public static CharSequence constructLevelClause(final int level, final boolean belowLevel,
                                              final Locale locale) {
        StringBuilder clause = new StringBuilder();
        
        // level==0 means any level -> optimization: belowLevel == true
        int lvl = level;
        boolean below = belowLevel;
        if (lvl == 0) {
            lvl = 1;
            below = true;
        }
        
        // Level 7 ignores both belowLevel and the locale.
        if (lvl == 7) {  // Level 7 is special
            clause.append(" a.pm_level=7 ");
        } else if (below) {
            // Level 4 with belowLevel gives pm_level IN (4,5,6) with the locale filter, OR
            // pm_level = 7 without it. The loop stops before 7, so level 7 is never
            // locale-filtered.
            clause.append(" ( (a.pm_level IN (");
            clause.append(lvl);
            for (int i = lvl + 1; i < 7; ++i) {
                clause.append("," + String.valueOf(i));
            }
            clause.append(")");
            clause.append(" AND a.iso_language_code='");
            clause.append(locale.getLanguage());
            clause.append("'");
            clause.append(" AND a.iso_country_code='");
            clause.append(LocaleUtil.getSupportedCountry(locale));
            clause.append("'");
            clause.append(") OR (a.pm_level = 7)");  // Level 7 is special
            clause.append(" ) ");
        } else {
            // This matches the exact level only, with the locale filter.
            clause.append(" a.pm_level=");
            clause.append(lvl);
            clause.append(" AND a.iso_language_code='");
            clause.append(locale.getLanguage());
            clause.append("'");
            clause.append(" AND a.iso_country_code='");
            clause.append(LocaleUtil.getSupportedCountry(locale));
            clause.append("'");
        }
        
        return clause.toString();
    }
 
    /**
     * Set the RELATION Materialized View for query.
     *  
     * @param query to be modified
     * @param pmRel Enum value specifying individual PM Relation
     * @return modified query
     */
    public static String setRelMView(final String query, final PMRelations pmRel) {
        // PM_ALL, and any value without a case, use the full relation view. Every @REL_MVIEW@
        // occurrence is replaced.
        String mview = "MV_PM_NODES_RELATIONS";
        switch (pmRel) {
            case PM_PHP:
                mview = "MV_PM_NODES_PHP_RELATIONS";
                break;
            case PM_GTS:
                mview = "MV_PM_NODES_GTS_RELATIONS";
                break;
            case PM_SUPPORT_COMMERCIAL:
                mview = "MV_PM_NODES_COMM_RELATIONS";
                break;
            case PM_SUPPORT_BASELINE:
                mview = "MV_PM_NODES_SUPPBASE_RELATIONS";
                break;
            case PM_SUPPORT_BASELINE_EXTERNAL:
                mview = "MV_PM_NODES_SUPPBASE_EXT_RELNS";
                break;
            case PM_ALL:
                mview = "MV_PM_NODES_RELATIONS";
                break;
            default:
                mview = "MV_PM_NODES_RELATIONS";
                break;
        }
        
        return query.replaceAll("@REL_MVIEW@", mview);
    }
    
}
