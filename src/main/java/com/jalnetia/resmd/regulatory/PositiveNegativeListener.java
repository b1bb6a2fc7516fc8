package com.jalnetia.resmd.regulatory;

/**
 * This interface defines methods that are called when the user clicks on the 
 * positive or negative button on the dialog box. See {@link RegulatoryHelpWorkflow} for an example of this being used.
 */
public interface PositiveNegativeListener {
	/** 
	 * Called when the user clicks on the positive button in a dialog box.
	 */
	public void doPositiveClick();

	/** 
	  * Called when the user clicks on the negative button in a dialog box.
	  */
	public void doNegativeClick();
}
