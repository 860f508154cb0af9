package com.hp.ods.util;

import com.hp.ods.data.IChildParent;

import java.util.ArrayList;
import java.util.List;

/**
 * The ChildParentList is a special purpose list
 * that places a parent before any of its children
 * that were added to the list earlier.
 */
public class ChildParentList {
	
	private ArrayList<IChildParent> list = new ArrayList<IChildParent>();
	
	public ChildParentList() {
	}
	
	/**
	 * Inserts ipc before the first earlier element whose parent id equals ipc's id, else appends.
	 * Only direct children are checked, so adding C (parent B), A, then B yields B, C, A.
	 */
	public void add( IChildParent ipc) {
		boolean added = false;
		for (int ii = 0; ii<list.size(); ii++) {
			IChildParent ipc_x = list.get(ii);
			// if the id of the node == parent id of some prior
			// element, then insert the node before that element
			if (ipc.getId().equals(ipc_x.getParentId())) {
				list.add(ii, ipc);
				added = true;
				break;
			}
		}
		if (added == false) {
			list.add(ipc);
		} 
	}

    public void clear() {
        list.clear();
    }
	
	/**
	 * Returns the live backing list, so changes made through it bypass the ordering kept by add.
	 */
	public List<IChildParent> getList() { return list; }
	
	public String toString() { 
		return list.toString();
	}
	

}
