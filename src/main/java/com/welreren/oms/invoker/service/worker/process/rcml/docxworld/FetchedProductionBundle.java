/*
 * Serializable holder for the outcome of one production bundle fetch. It keeps the contract,
 * schema name and version, bundle ID, bundle home folder, a result code and a message. Only
 * getMessage does more than store and return a field.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import java.io.File;
import java.io.Serializable;

public class FetchedProductionBundle implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Possible result codes; a new instance starts with FETCHED.
	 */
	public static Integer FETCHED = new Integer(0);
	public static Integer CACHE_HIT = new Integer(4);
	public static Integer ERROR = new Integer(8);
	
	private String docxworldContract;
	private String schemaName;
	private String schemaVersion;
	
	private String productionBundleID;
	
	private File productionBundleHome;
	
	private Integer resultCode = FetchedProductionBundle.FETCHED;
	private String message;

	public String getMessage() {
		// A null message is replaced by an empty string and stored, so this getter never returns
		// null, even after setMessage(null).
		if(message == null) message = "";
		return message;
	}
	public void setMessage(String aMessage){
		message = aMessage;
	}

	public String getDocxworldContract(){
		return docxworldContract;
	}
	public void setDocxworldContract(String aDocxworldContract){
		docxworldContract = aDocxworldContract;
	}
	
	public String getProductionBundleID(){
		return productionBundleID;
	}
	public void setProductionBundleID(String aProductionBundleID){
		productionBundleID = aProductionBundleID;
	}
	
	public String getSchemaName(){
		return schemaName;
	}
	public void setSchemaName(String aSchemaName){
		schemaName = aSchemaName;
	}
	
	public String getSchemaVersion(){
		return schemaVersion;
	}
	public void setSchemaVersion(String aSchemaVersion){
		schemaVersion = aSchemaVersion;
	}
	
	public File getProductionBundleHome(){
		return productionBundleHome;
	}
	public void setProductionBundleHome(File aProductionBundleHome){
		productionBundleHome = aProductionBundleHome;
	}
	
	public Integer getResultCode() {
		return resultCode;
	}
	public void setResultCode(Integer aResultCode) {
		resultCode = aResultCode;
	}
}
