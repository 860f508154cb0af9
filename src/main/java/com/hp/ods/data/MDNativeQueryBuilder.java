/*
 * Builds a native SQL query over the md table from an array of property filters, optional OID
 * lists and an update timestamp, binding every value as a numbered positional parameter. propKey
 * turns property names into prop_ky values through a static cache that it fills from the named
 * query findAllPropertyDescriptions when the cache is empty. build appends one clause per filter,
 * growing the placeholder counter pc and the params list together, so placeholder ?N always refers
 * to the Nth list element. It then creates the query and binds the list in order starting at 1.
 */
package com.hp.ods.data;

import com.hp.ods.service.CvExistsQuery;
import com.hp.ods.service.CvPropertyQuery;
import com.hp.ods.service.DatePropertyQuery;
import com.hp.ods.service.PropertyQuery;
import com.hp.ods.service.TextPropertyQuery;
import com.hp.ods.service.ViewsPropertyQuery;
import com.hp.ods.util.PMRelations;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MDNativeQueryBuilder 
{
	/**
	 * Shared logger for the generated SQL, the bound parameters and unsupported filter types.
	 */
	static Log log = LogFactory.getLog(MDNativeQueryBuilder.class);
	/**
	 * Name-to-key cache shared by all callers; propKey is synchronized, so the first load happens
	 * at most once at a time.
	 */
	static final Map<String, Integer> propMap = new ConcurrentHashMap<String, Integer>(); 
	
	/**
	 * Map property name to its key value, loading all property descriptions
	 * on first use.
	 * @param name property name
	 * @param em entity manager used to load the property descriptions
	 * @return the property key, or null if the name is unknown
	 */
	static synchronized Integer propKey(String name, EntityManager em)
	{
		// Emptiness is the only 'not loaded' signal, so if the named query returns no rows, the
		// load runs again on the next call.
		if(propMap.isEmpty())
		{
			Query query = em.createNamedQuery("findAllPropertyDescriptions");
			List<Property> l = query.getResultList();
			// A repeated name keeps the key of the last row read, and a null name or key makes
			// ConcurrentHashMap.put throw NullPointerException.
			for(Property property: l)
				propMap.put(property.getName(), property.getKey());
		}
		
		// An unknown name yields null, which build adds to params as the prop_ky value unchanged.
		return propMap.get(name);
	}	
		
	/**
	 * pqs is iterated directly and must be non-null; descendants picks pm_path over pm_tgt for the
	 * OID subquery, and mapMD picks an entity-mapped result over raw rows.
	 */
	public static Query build(EntityManager em, PropertyQuery[] pqs, Integer[] oids, 
			boolean descendants, Integer[] ancestorOids, Date updateTimestamp, 	PMRelations pmRel, 
			boolean mapMD)
	{
		List<Object> params = new ArrayList<Object>();
		// A null array and an empty array are treated alike: that restriction is not added.
		boolean hasOIDs = (oids != null && oids.length > 0);
		boolean ancestors = (ancestorOids != null && ancestorOids.length > 0);
		
		// First pass only finds whether any views filter exists and takes its order; with several,
		// the last one's order wins.
		boolean hasViews = false;
		ViewsPropertyQuery.Order viewsOrder = null;
		for (PropertyQuery propertyQuery : pqs) 
		{
			if (propertyQuery instanceof ViewsPropertyQuery)
			{
				hasViews = true;  	
				viewsOrder = ((ViewsPropertyQuery) propertyQuery).getOrder();
			}
		}
		
		StringBuilder q = new StringBuilder();
		q.append("select distinct m.MD_DOC_KY, m.DOC_ID, m.LAST_MAINT_TS, m.LAST_TCH_TS, m.STAT_CD, m.IS_INDX_FG"); 
		if(hasViews)
			q.append(", v.c ");
		q.append(" from md m ");
		// mv_views is added to the from list without a join condition; the ViewsPropertyQuery
		// branch below supplies it, and hasViews is only true when such a filter is in pqs.
		if(hasViews)
			q.append(", mv_views v ");
		
		//	-- Note: The initial param count MUST be 1 for query builder to work
		int pc = 1;
		q.append(" where m.STAT_CD = 'AVAILABLE' ");
		for (PropertyQuery propertyQuery : pqs) 
		{
			if (propertyQuery instanceof CvPropertyQuery)
			{
				CvPropertyQuery x = (CvPropertyQuery) propertyQuery;
				      
				q.append(" and "); 
				// Example with pc = 1, a property whose key is 7 and values {3, 5}: this emits
				// cv.prop_ky = ?1 ... in (?2, ?3)) and params becomes [7, 3, 5].
				q.append("EXISTS (select 1 from md_prop cv where cv.md_doc_ky = m.md_doc_ky and cv.prop_ky = ?");
				q.append(pc++);
				// Each value is added right after its placeholder is written, which keeps list
				// position equal to placeholder number.
				params.add(propKey(x.getName(), em));
				q.append(" and cv.ctrl_vcblry_node_ky in (");
				Integer[] vals = x.getValues();
				for (int i = 0; i < vals.length; i++)
				{
					if(i > 0)
						q.append(", ");
					q.append("?");
					q.append(pc++);
					params.add(vals[i]);
				}
				
				q.append("))");
			}
			else
			  if (propertyQuery instanceof CvExistsQuery)
			  {
				  CvExistsQuery x = (CvExistsQuery) propertyQuery;
				  
			  	  q.append(" and "); 
			  	  // Only requires that the document has some row for the property, whatever its
			  	  // value.
			  	  q.append("EXISTS (select 1 from md_prop cv where cv.md_doc_ky = m.md_doc_ky and cv.prop_ky = ?");
			  	  q.append(pc++);
			  	  q.append(")");
			  	  params.add(propKey(x.getName(), em));
			  }
			  else
				if (propertyQuery instanceof ViewsPropertyQuery)
				{
					ViewsPropertyQuery x = (ViewsPropertyQuery) propertyQuery;

					q.append(" and "); 
					q.append("m.md_doc_ky = v.md_doc_ky ");
					// Without a threshold the filter only joins the views rows, which still drops
					// documents with no row in mv_views.
					if (x.getThreshold() != null)
					{
						q.append(" and v.c >= ?");
						q.append(pc++);
						params.add(x.getThreshold());
					}
				}	
				else
				if (propertyQuery instanceof TextPropertyQuery)
				{
					TextPropertyQuery x = (TextPropertyQuery) propertyQuery;
				
					q.append(" and ");
					q.append("EXISTS (select 1 from md_prop tx where tx.md_doc_ky = m.md_doc_ky and tx.prop_ky = ?");
					q.append(pc++);
					params.add(propKey(x.getName(), em));
					q.append(" and (");
					String[] vals = x.getValues();
					// Alternatives are or-ed inside one EXISTS, so any single matching value row
					// is enough.
					for (int i = 0; i < vals.length; i++)
					{
						if(i > 0)
							q.append(" or ");
						q.append("tx.PROP_VALU_TX ");
					
						// A value containing % or ? is compared with like, any other with =; for
						// example "abc" gives = and "ab%" gives like. The value itself is bound,
						// so a ? inside it does not become a placeholder.
						if (!(vals[i].contains("%") || vals[i].contains("?")))
						  q.append("=");
						else
						  q.append("like");
					
						q.append(" ?");
						q.append(pc++);
						params.add(vals[i]);
					}
				
					q.append("))");
				}	
				else
				if (propertyQuery instanceof DatePropertyQuery)
				{
					DatePropertyQuery x = (DatePropertyQuery) propertyQuery;
				
					q.append(" and ");
					q.append("EXISTS (select 1 from md_prop dt where dt.md_doc_ky = m.md_doc_ky and dt.prop_ky = ?");
					q.append(pc++);
					params.add(propKey(x.getName(), em));
				
					Date dtStart = x.getStartDate();
					Date dtEnd = x.getEndDate();
					// The assertion runs only with assertions enabled; otherwise both dates null
					// leaves a plain existence check.
					assert (dtStart != null || dtEnd != null) : "Start or end date must be present for " + propertyQuery.getClass().getName();
					if(dtStart != null)
					{
						// Start is inclusive and end exclusive, giving the half-open range [start,
						// end).
						q.append(" and dt.PROP_VALU_TS >= ?");
						q.append(pc++);
						params.add(dtStart);					
					}
				
					if(dtEnd != null)
					{
						q.append(" and dt.PROP_VALU_TS < ?");
						q.append(pc++);
						params.add(dtEnd);							
					}
					
					q.append(")");	
				}
				else
				{
					// With assertions disabled, an unknown filter is only logged and the query is
					// built without it.
					log.error("Unsupported PropertyQuery type " + propertyQuery.getClass().getName() + ": " + propertyQuery.toString());
					assert (false) : "Unsupported PropertyQuery type " + propertyQuery.getClass().getName();
				}	  
		}

		if(updateTimestamp != null)
		{
			q.append(" and m.LAST_MAINT_TS >= ?");
			q.append(pc++);
			params.add(updateTimestamp);			
		}

		if(hasOIDs)
		{
			// Restricts results to documents linked to the OIDs; ancestor OIDs are used only
			// inside this block, so they are ignored when oids is empty.
			q.append(" and m.md_doc_ky in ( ");
		  	q.append(" select distinct p1.md_doc_ky from ");
		  	if(descendants)
		  		q.append("pm_path");
		  	else
		  		q.append("pm_tgt");
		  	q.append(" p1 where p1.pm_oid in (");
		  	for(int i = 0; i < oids.length; i++)
		  	{
		  		if(i > 0)
		  			q.append(", ");
				q.append("?");
				q.append(pc++);
				params.add(oids[i]);
		  	}
		  	q.append(") ");
		  	
		  	if(ancestors)
		  	{
		  		// Ancestor OIDs always match through pm_tgt, whatever descendants says, and their
		  		// documents are unioned with the first set.
		  		q.append(" union select distinct p2.md_doc_ky from pm_tgt p2 where p2.pm_oid in (");
		  		for(int i = 0; i < ancestorOids.length; i++)
		  		{
		  			if(i > 0)
		  				q.append(", ");
		  			q.append("?");
		  			q.append(pc++);
		  			params.add(ancestorOids[i]);
		  		}
		  		q.append(") ");			  		
		  	}
			q.append(" ) ");
		}
				
		if(hasViews)
			q.append(viewsOrder == ViewsPropertyQuery.Order.ASC ? " order by v.c asc " : " order by v.c desc ");
		
		log.debug("SQL: " + q.toString());
		Query query = null;
		// Without an entity class, each result row comes back as an Object[] of the selected
		// columns.
		if(mapMD)
			query = em.createNativeQuery(q.toString(), MD.class);
		else
			query = em.createNativeQuery(q.toString());
		// c replays the numbering used while building, so parameter c receives the cth value added
		// to params.
		int c = 1;
		StringBuilder ps = new StringBuilder();
		for(Object param: params)
		{
			if(ps.length() > 0)
				ps.append(", ");
			ps.append(c);
			ps.append(" = ");
			ps.append(param);
			query.setParameter(c++, param);
		}
		
		log.debug("Parameters: " + ps.toString());
		
		return query;
	}	
}
