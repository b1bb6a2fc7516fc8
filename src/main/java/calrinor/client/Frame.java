/*
 * Catalog entry for one cine frame, with timing, encoding and the bytes once they arrive.
 */
package calrinor.client;

/**
 * One frame of a cine catalog; its data is filled in when the frame arrives.
 */
class Frame {
	/**
	 * Position within the catalog.
	 */
	final int index;
	final String id;
	/**
	 * Not final, so it can be replaced when the frame arrives.
	 */
	String mimeType;
	final int encodingQuality;
	final double deltaT;
	/**
	 * Null until the frame's data arrives.
	 */
	byte[] frameData;

	Frame(int index, String id, String mimeType, int encodingQuality, double deltaT) {
		this.index = index;
		this.id = id;
		this.mimeType = mimeType;
		this.encodingQuality = encodingQuality;
		this.deltaT = deltaT;
	}
}
