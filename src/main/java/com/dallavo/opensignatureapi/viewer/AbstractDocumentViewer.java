package com.dallavo.opensignatureapi.viewer;

/**
 * Shows a document on a signing device. Runs on the device's executor.
 */
public abstract class AbstractDocumentViewer implements Runnable {

	/**
	 * Ends the document view.
	 */
	public abstract void stopViewing();

	/**
	 * Ends the document view but leaves the pad ready for signing in the document. Does nothing
	 * when the viewer is not running.
	 */
	public abstract void stopViewingSoftly();

}
