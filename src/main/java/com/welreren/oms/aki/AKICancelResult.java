package com.welreren.oms.aki;

import java.io.Serializable;

/**
 * <p>Title: AKICancelResult</p>
 *
 * <p>Description: Result for the cancellation of a print job.</p>
 *
 *
 */
public class AKICancelResult implements Serializable
{

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

    /**
     * The NTspool id.
     */
    private String ntSpoolID;

    /**
     * The net|xom version of the call.
     */
	private String version;
	
	/**
	 * The Job-State-Code.
	 * 
	 * @see netXOM Programmers Guide
	 */
	private int jobStateCode;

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
	 * The netXOM result code is set to zero if 
	 * everything went well. <br/>
	 * For codes < 0, you can find details in the 
	 * programmers guide by looking at the error 
	 * area corresponding to the area code. <br/>
	 * Non-negative values map to net|xom updates. For
	 * details, please see the net|xom programmers guide.
	 * 
	 * @see net|xoms programmers guide
	 */
	private int resultCode;
	
	/**
	 * Based on the previous parameters, generate a meaningful
	 * text message.
	 */
	private String message;

	/**
	 * Getter for property ntSpoolID.
	 * @return the value of the property
	 */
	public String getNtSpoolID() {
		return this.ntSpoolID;
	}

	/**
	 * Setter for property ntSpoolID.
	 * @param aNtSpoolID value to be assigned to the property
	 */
	public void setNtSpoolID(String aNtSpoolID) {
		// Stored as given, with no check for null or an empty id.
		this.ntSpoolID = aNtSpoolID;
	}

	/**
	 * Getter for property version.
	 * @return the value of the property
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Setter for property version.
	 * @param aVersion value to be assigned to the property
	 */
	public void setVersion(String aVersion) {
		this.version = aVersion;
	}

	/**
	 * Getter for property jobStateCode.
	 * @return the value of the property
	 */
	public int getJobStateCode() {
		return this.jobStateCode;
	}

	/**
	 * Setter for property jobStateCode.
	 * @param aJobStateCode value to be assigned to the property
	 */
	public void setJobStateCode(int aJobStateCode) {
		// Stored unchecked. An int field that is never set stays 0, so a missing job state and a
		// reported state 0 look the same.
		this.jobStateCode = aJobStateCode;
	}

	/**
	 * Getter for property classCode.
	 * @return the value of the property
	 */
	public int getClassCode() {
		return this.classCode;
	}

	/**
	 * Setter for property classCode.
	 * @param aClassCode value to be assigned to the property
	 */
	public void setClassCode(int aClassCode) {
		// Class 0 means no error, and 0 is also the default of an unset field, so a result whose
		// class code is never set reads as error-free.
		this.classCode = aClassCode;
	}

	/**
	 * Getter for property areaCode.
	 * @return the value of the property
	 */
	public int getAreaCode() {
		return this.areaCode;
	}

	/**
	 * Setter for property areaCode.
	 * @param aAreaCode value to be assigned to the property
	 */
	public void setAreaCode(int aAreaCode) {
		// The field comment pairs area 0 with job state 2, but the two are set independently and
		// nothing here enforces that pairing.
		this.areaCode = aAreaCode;
	}

	/**
	 * Getter for property resultCode.
	 * @return the value of the property
	 */
	public int getResultCode() {
		return this.resultCode;
	}

	/**
	 * Setter for property resultCode.
	 * @param aResultCode value to be assigned to the property
	 */
	public void setResultCode(int aResultCode) {
		// Negative codes are errors to be read together with the area code; non-negative ones are
		// updates. The sign is not checked here.
		this.resultCode = aResultCode;
	}

	/**
	 * Getter for property message.
	 * @return the value of the property
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * Setter for property message.
	 * @param aMessage value to be assigned to the property
	 */
	public void setMessage(String aMessage) {
		// Set separately from the codes, so nothing here keeps the text in step with them.
		this.message = aMessage;
	}
	
}
