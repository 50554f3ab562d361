package com.welreren.oms.invoker.service.rest;

/**
 * Holder for the single root element read by EOMSWrapperConverter.
 */
public class EOMSWrapper {
	private Object content;

	public void setContent(Object aContent) {
		this.content = aContent;
	}
	
	public Object getContent() {
		return this.content;
	}
}
