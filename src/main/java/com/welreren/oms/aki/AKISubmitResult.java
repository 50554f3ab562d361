package com.welreren.oms.aki;

import java.io.Serializable;

/**
 * AkiSubmitResult
 * 
 */
public class AKISubmitResult implements Serializable {
	
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * The net|xom version of the call.
	 */
	private String version;
	
	/**
	 * netXOM is able to differentiate between 
	 * different classes of errors. Class 0 is
	 * reserved for the case where no error 
	 * occurred. 
	 * 
	 * @see netXOM's programmers guide for details
	 */
	private int classCode;
	
	/**
	 * netXOM is able to differentiate between 
	 * different areas. The area code is zero if the
	 * job state code is 2. 
	 * 
     * @see netXOM's programmers guide for details
	 */
	private int areaCode;
	
	/**
	 * Unique id of the spool job.
	 */
	private String ntSpoolID;
	
	/**
	 * Based on the previous parameters, generate a meaningful
	 * text message.
	 */
	private String message;

	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * @param aVersion the version to set
	 */
	public void setVersion(String aVersion) {
		this.version = aVersion;
	}

	/**
	 * @return the classCode
	 */
	public int getClassCode() {
		return this.classCode;
	}

	/**
	 * @param aClassCode the classCode to set
	 */
	public void setClassCode(int aClassCode) {
		// Unlike the query and cancel results, a submit result has no job state or result code, so
		// class 0, also the default of an unset field, is the only sign of success.
		this.classCode = aClassCode;
	}

	/**
	 * @return the areaCode
	 */
	public int getAreaCode() {
		return this.areaCode;
	}

	/**
	 * @param aAreaCode the areaCode to set
	 */
	public void setAreaCode(int aAreaCode) {
		this.areaCode = aAreaCode;
	}

	/**
	 * @return the ntSpoolID
	 */
	public String getNtSpoolID() {
		return this.ntSpoolID;
	}

	/**
	 * @param aNtSpoolID the ntSpoolID to set
	 */
	public void setNtSpoolID(String aNtSpoolID) {
		// Null until set; nothing here ties it to the class code.
		this.ntSpoolID = aNtSpoolID;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * @param aMessage the message to set
	 */
	public void setMessage(String aMessage) {
		this.message = aMessage;
	}
	
		
}
