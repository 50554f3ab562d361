/*
 * Generic single-value envelope whose content EOMSWrapperConverter fills in.
 */
package com.welreren.oms.invoker.service.rest;

public class EOMSWrapper<T> {
	private T content;

	public void setContent(T aContent) {
		this.content = aContent;
	}
	
	public T getContent() {
		return this.content;
	}
}
