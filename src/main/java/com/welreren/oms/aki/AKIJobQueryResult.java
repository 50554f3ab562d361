package com.welreren.oms.aki;

import java.io.Serializable;

/**
 * Result of the call to the AKI.
 *
 */
public class AKIJobQueryResult implements Serializable {
	  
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
	   * @see net|xoms programmers guide
	   */
	  private int jobStateCode;
	  
	  /**
	   * net|xom is able to differentiate between 
	   * different classes of errors. Class 0 is
	   * reserved for the case where no error 
	   * occurred. 
	   * 
	   * @see net|xoms programmers guide
	   */
	  private int classCode;
	  
	  /**
	   * net|xom is able to differentiate between 
	   * different areas. The area code is zero if the
	   * job state code is 2. The area number can be used
	   * to retrieve error messages from the programmers
	   * guide.
	   * 
	   * @see net|xoms programmers guide
	   */
	  private int areaCode;
	  
	  /**
	   * net|xoms result code is set to zero if 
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
	   * The approximate number of jobs before the
	   * job.
	   */
	  private int queuePosition;
	  
	  /**
	   * The number of pages already printed.
	   */
	  private int printedPages;
	  
	  /**
	   * The actual time estimate for the job, 
	   * as a string.
	   */
	  private String timeExpectation;
	  
	  /**
	   * Based on the previous parameters, generate a meaningful
	   * text message.
	   */
	  private String message;

	  
	  /**
	   * @return the ntSpoolID
	   */
	  public String getNtSpoolID() {
	    return this.ntSpoolID;
	  }
	  
	  /**
	   * Use this method to set the net|xom job id.
	   * @param aNtSpoolID the net|xom job id
	   */
	  public void setNtSpoolID(String aNtSpoolID) {
	    // Stored as given; null or an empty id is not rejected.
	    this.ntSpoolID = aNtSpoolID;
	  }
	  
	  /**
	   * Getter for the version and revision of the 
	   * submission command, separated by a dash.
	   * 
	   * @return the version
	   */
	  public String getVersion() {
	    return this.version;
	  }
	  
	  /**
	   * Setter for the version and revision of the 
	   * submission command, separated by a dash.
	   * @param aVersion the version
	   */
	  public void setVersion(String aVersion) {
	    // The dash-separated version and revision form is a convention only; the string is stored
	    // without parsing or checking.
	    this.version = aVersion;
	  }
	  
		/**
		 * @return the jobStateCode
		 */
		public int getJobStateCode() {
			return this.jobStateCode;
		}

		/**
		 * @param aJobStateCode the jobStateCode to set
		 */
		public void setJobStateCode(int aJobStateCode) {
			this.jobStateCode = aJobStateCode;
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
			// Class 0 means no error and is also the default of an unset int, so a result built
			// without calling this reads as error-free.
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
			// Area 0 is paired with job state 2 by the field comment, but the two setters are
			// independent and do not enforce it.
			this.areaCode = aAreaCode;
		}

		/**
		 * @return the resultCode
		 */
		public int getResultCode() {
			return this.resultCode;
		}

		/**
		 * @param aResultCode the resultCode to set
		 */
		public void setResultCode(int aResultCode) {
			// Negative values are errors looked up by area code, non-negative ones are updates; no
			// range or sign check is made.
			this.resultCode = aResultCode;
		}

		/**
		 * @return the queuePosition
		 */
		public int getQueuePosition() {
			return this.queuePosition;
		}

		/**
		 * @param aQueuePosition the queuePosition to set
		 */
		public void setQueuePosition(int aQueuePosition) {
			// Only an approximation of the jobs ahead; any int, including a negative one, is
			// accepted.
			this.queuePosition = aQueuePosition;
		}

		/**
		 * @return the printedPages
		 */
		public int getPrintedPages() {
			return this.printedPages;
		}

		/**
		 * @param aPrintedPages the printedPages to set
		 */
		public void setPrintedPages(int aPrintedPages) {
			// No check ties this to a page total; 0 is both the default and a valid count.
			this.printedPages = aPrintedPages;
		}

		/**
		 * @return the timeExpectation
		 */
		public String getTimeExpectation() {
			return this.timeExpectation;
		}

		/**
		 * @param aTimeExpectation the timeExpectation to set
		 */
		public void setTimeExpectation(String aTimeExpectation) {
			// Kept as text and never parsed here, so its format is whatever the caller supplies.
			this.timeExpectation = aTimeExpectation;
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
