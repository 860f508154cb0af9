/*
 * Abstract base for taxonomy nodes keyed by an integer oid, holding a level, per-locale own and
 * k/m level display names, and parent and child links as oid lists. Equality and hash code use
 * only the oid, so a node's oid should not change while it sits in a hashed collection. Name
 * lookups by locale go through bestMatch, which falls back step by step to other locales and
 * finally to "n/a".
 */
package com.hp.ods.taxo;

import com.hp.ods.util.LocaleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base Taxonomy class
 */
public abstract class TaxoNode implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	protected int oid;  /* unique oid across the whole product master */
	
	protected final int level;
	/**
	 * Keys are exact Locale objects; lookups that miss fall back through bestMatch.
	 */
	protected final Map<Locale, String> oidDisplayNames = new HashMap<Locale, String>();  // own display name for this node with locale key
	protected final Map<Locale, String> kmLevelDisplayNames = new HashMap<Locale, String>();  // inherited display name of the level CV node in the k/m taxonomy
	protected final String kmLevelMetaDataName; 
	
	protected final List<Integer> children = new ArrayList<Integer>();
	protected final List<Integer> parents = new ArrayList<Integer>();

	public TaxoNode(int oid, int level, String kmLevelMetaDataName) {
		this.oid = oid;
		this.level = level;
		this.kmLevelMetaDataName = kmLevelMetaDataName;
	}
	
	public TaxoNode(int oid, int level, String kmLevelMetaDataName, List<Integer> children, List<Integer> parents) {
		this(oid, level, kmLevelMetaDataName);
		this.children.addAll(children);
		this.parents.addAll(parents);
	}
	
	public int getOid() {
		return oid;
	}
	
	public void setOid(int oid) {
		this.oid = oid;
	}

	public Map<Locale, String> getOidDisplayNames() {
		return oidDisplayNames;
	}
	
	public String getOidDisplayName(Locale locale) {
		return bestMatch(oidDisplayNames, locale);
	}
	
	public String getOidDisplayName() {
		return getOidDisplayName(Locale.ENGLISH);  // english is default locale
	}
	
	public void setOidDisplayName(String oidDisplayName, Locale locale) {
		oidDisplayNames.put(locale, oidDisplayName);
	}

	public int getLevel() {
		return level;
	}
	
	public Map<Locale, String> getKmLevelDisplayNames() {
		return kmLevelDisplayNames;
	}
	
	public String getKmLevelDisplayName(Locale locale) {
		return bestMatch(kmLevelDisplayNames, locale);
	}
	
	public String getKmLevelDisplayName() {
		// Exact lookup only, so this returns null when there is no Locale.ENGLISH entry, whereas
		// getOidDisplayName() goes through bestMatch and never returns null.
		return kmLevelDisplayNames.get(Locale.ENGLISH);   // english is default locale
	}
	
	public void setKmLevelDisplayName(String kmLevelDisplayName, Locale locale) {
		kmLevelDisplayNames.put(locale, kmLevelDisplayName);
	}

	public void setKmLevelDisplayNames(Map<Locale, String> kmLevelDisplayNames) {
		// Merges into the existing map: keys already present are overwritten, others are kept.
		this.kmLevelDisplayNames.putAll(kmLevelDisplayNames);
	}	
	
	public String getKmLevelMetaDataName() {
		return kmLevelMetaDataName;
	}

    public List<Integer> getChildren() {
    	return children;
    }
	
	/**
	 * The bulk add methods do not check for duplicates, unlike addChild and addParent.
	 */
	public void addChildren(List<Integer> childrenList) {
		children.addAll(childrenList);
	}
	
	/**
	 * A null array is ignored; null elements inside it are added as they are.
	 */
	public void addChildren(Integer[] children) {
		if (children == null)
			return;
		for (Integer i : children) {
			this.children.add(i);
		}
	}
    
    public void addChild(Integer child) {
    	// contains is a linear scan, so each add costs time in proportion to the number of
    	// existing links.
    	if (!children.contains(child))
    		children.add(child);
    }
	
    public List<Integer> getParents() {
    	return parents;
    }
    
	public void addParents(List<Integer> parentsList) {
		parents.addAll(parentsList);
	}
	
	public void addParents(Integer[] parents) {
		if (parents == null)
			return;	
		for (Integer i : parents) {
			this.parents.add(i);
		}
	}
    
    public void addParent(Integer parent) {
    	if (!parents.contains(parent))
    		parents.add(parent);
    }
    
    public boolean hasParent(Integer oid) {
    	for (Integer p : parents) {
    		if (p.equals(oid))
    			return true;
    	}
    	return false;
    }
    
    public boolean hasChild(Integer oid) {
    	for (Integer c : children) {
    		if (c.equals(oid))
    			return true;
    	}
    	return false;
    }
    
	/**
	 * Technique for finding a name for the requested locale without default needs for ZH
	 */
    protected String bestMatch(Map<Locale,String> nameMap, Locale locale) {
		// Tries in order: the exact locale, the first entry LocaleUtil.sameLanguageAndCountry
		// accepts, then the first entry sameLanguage accepts, then Locale.US, then Locale.ENGLISH.
		// HashMap order is unspecified, so when several entries match a step, which one wins is
		// not fixed.
		String name = nameMap.get(locale);
		if (name != null)
			return name;
		for (Map.Entry<Locale,String> entry : nameMap.entrySet()) {  // first try to find same language and same country
			if (LocaleUtil.sameLanguageAndCountry(entry.getKey(), locale))
				return entry.getValue();
		}
		// A zh request skips the language-only step and drops straight to the US and English
		// names, so it never gets another zh variant matched by language alone.
		if (!"zh".equals(locale.getLanguage())) {
			for (Map.Entry<Locale,String> entry : nameMap.entrySet()) {  // then as fallback look for same language, but of course not for ZH
				if (LocaleUtil.sameLanguage(entry.getKey(), locale))
					return entry.getValue();
			}
		}
		name = nameMap.get(Locale.US);
		if (name != null)
			return name;
		name = nameMap.get(Locale.ENGLISH);
		if (name != null)
			return name;
		// A literal placeholder, so callers never get null from this method.
		return "n/a";
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the same children, parents and name collections as the
		// original, so changes through one show in the other.
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof TaxoNode) {
			TaxoNode node = (TaxoNode) o;
			// Compares only oids, so any two TaxoNode instances, even of different subclasses or
			// levels, are equal when their oids match.
			return this.oid == node.getOid();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Returns the oid, which keeps hashing consistent with equals.
		return oid;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		// A node with oid 42 at level 3 prints as, e.g., PMNode[42, l=3].
		sb.append("["); sb.append(oid); sb.append(", l="); sb.append(level); sb.append("]");
		return sb.toString();
	}
}
