package de.welreren.rs.server.http.data;

import java.io.Serializable;

/**
 * Container für alle FlashVars, wie sie in als HTML-Parameter an die SWF-Anwendung übergeben werden.
 */
public class FlashVarsContainer implements Serializable {
	/**
	 * Die generierte serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * JS-Upload oder Flash-Upload verwenden. Setzt die FlashVar <code>useJSUpload</code> für die swf-Datei.
	 */
	private boolean useJSUpload;
	/**
	 * Statisches Background verwenden. Setzt die FlashVar <code>staticBackground</code> für die swf-Datei.
	 */
	private boolean staticBackground;

	/**
	 * @return the useJSUpload
	 */
	public boolean isUseJSUpload() {
		// Written into the flash vars template as "true" or "false"; defaults to false when never
		// set.
		return this.useJSUpload;
	}

	/**
	 * @param aUseJSUpload
	 *        the useJSUpload to set
	 */
	public void setUseJSUpload(boolean aUseJSUpload) {
		this.useJSUpload = aUseJSUpload;
	}

	/**
	 * @return the staticBackground
	 */
	public boolean isStaticBackground() {
		// Written into the flash vars template as "true" or "false"; defaults to false when never
		// set.
		return this.staticBackground;
	}

	/**
	 * @param aStaticBackground
	 *        the staticBackground to set
	 */
	public void setStaticBackground(boolean aStaticBackground) {
		this.staticBackground = aStaticBackground;
	}

}
