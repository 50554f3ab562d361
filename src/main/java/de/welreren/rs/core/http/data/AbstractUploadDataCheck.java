package de.welreren.rs.core.http.data;

/**
 * abstract class to create own upload-check-classes
 */
public abstract class AbstractUploadDataCheck {
	/**
	 * check enabled
	 */
	private boolean checkEnabled;

	/**
	 * return true if the check is enabled
	 */
	public boolean isCheckEnabled() {
		// False until setCheckEnabled(true) is called, since the field has no initializer.
		return checkEnabled;
	}

	/**
	 * enable or disable check
	 */
	public void setCheckEnabled(boolean aCheckEnabled) {
		checkEnabled = aCheckEnabled;
	} 
}
