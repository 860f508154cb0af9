/*
 * Local view of the taxonomy service, adding nothing to Taxonomy.
 */
package com.hp.ods.taxo;

public interface TaxonomyLocal extends Taxonomy {

}
