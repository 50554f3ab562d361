package de.welreren.rs.workspace.api.resource;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.workspace.api.RSLogicalMaterial;
import de.welreren.rs.workspace.api.resource.supplement.LogicalSupplementPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * logisches Beiblatt tabular up:
 * LS-Material down
 *  LS-Pages down pos up
 *   LS-Components down
 *    Finishing (Tray&Co.) down
 *  default print mode (sim/dup) down
 */
public class LogicalSupplementResourceContent extends SupplementResourceContent implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private RSLogicalMaterial material;
	private List<LogicalSupplementPage> pages;
	private PrintMode printMode;
	/**
	 * Defaults to true, so content that never sets it is treated as starting on a front page.
	 */
	private boolean startsOnFrontPage = true;
	
	/**
	 * flag indicates whether there should be added a supplement sheet (if needed)
	 * in case of a true supplement job starts on a front page
	 */
	public boolean isStartsOnFrontPage() {
		return startsOnFrontPage;
	}
	/**
	 * flag indicates whether there should be added a supplement sheet (if needed)
	 * in case of a true supplement job starts on a front page
	 */
	public void setStartsOnFrontPage(boolean aStartsOnFrontPage) {
		startsOnFrontPage = aStartsOnFrontPage;
	}
	
	/**
	 * A null mode is replaced by DEFAULT and stored on first read, so reading also changes the
	 * field.
	 */
	public PrintMode getPrintMode() {
		if (printMode == null) {
			printMode = PrintMode.DEFAULT;
		}
		return printMode;
	}
	public void setPrintMode(PrintMode aPrintMode) {
		printMode = aPrintMode;
	}
	
	/**
	 * Returns the live list, created empty on first access; changes to it change this content.
	 */
	public List<LogicalSupplementPage> getPages() {
		if (pages == null) {
			pages = new ArrayList<LogicalSupplementPage>();
		}
		return pages;
	}
	public void setPages(List<LogicalSupplementPage> aPages) {
		pages = aPages;
	}
	
	public RSLogicalMaterial getMaterial() {
		return material;
	}
	public void setMaterial(RSLogicalMaterial aMaterial) {
		material = aMaterial;
	}
	
	public LogicalSupplementResourceContent addPage(LogicalSupplementPage aPage) {
		getPages().add(aPage);
		return this;
	}
	
	public LogicalSupplementResourceContent material(RSLogicalMaterial aMaterial) {
		setMaterial(aMaterial);
		return this;
	}
	
	/**
	 * Applies the converter only to pages present now; pages added afterwards do not receive it.
	 */
	public void setFinishingConverterForLSPages(RSCallable<String, Integer> aFinishingConverter) {
		for (LogicalSupplementPage next: getPages()) {
			next.setFinishingConverter(aFinishingConverter);
		}
	}

}
