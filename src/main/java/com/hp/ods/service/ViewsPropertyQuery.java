/*
 * A query object holds a views threshold and a sort order that defaults to DESC; it hands
 * PropertyQuery an empty string and keeps both values changeable through setters.
 */
package com.hp.ods.service;

public final class ViewsPropertyQuery extends PropertyQuery {
	private static final long serialVersionUID = 1L;

	private Integer threshold;

	public enum Order {
		ASC, DESC;
	}

	/**
	 * Package-visible default of DESC, kept when the one-argument constructor is used.
	 */
	Order order = Order.DESC;

	public ViewsPropertyQuery(Integer threshold) {
		super("");
		this.threshold = threshold;
	}

	public ViewsPropertyQuery(Integer threshold, Order order) {
		this(threshold);
		this.order = order;
	}

	public Integer getThreshold() {
		return threshold;
	}

	public void setThreshold(Integer threshold) {
		this.threshold = threshold;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}
}
