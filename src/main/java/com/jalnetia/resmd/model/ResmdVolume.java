/*
 * Reads one Volume element into plain fields when it is built, and keeps the user's chosen slice
 * subset as strings. The thumbnail is decoded into a Bitmap only when asked for. clone gives the
 * copy its own subset fields, so setting a clone's subset leaves the original's unchanged.
 */
package com.jalnetia.resmd.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.jdom.Element;

/**
 * A volume (image stack) of a loaded series, from a Volume element of the app state: Name (sent
 * back in SelectData), Label (shown when the server has image stacks), Depth (number of slices)
 * and Thumbnail (an image, base64). The subset is the slice range to load, 0 to 4096 (all) until
 * the user picks one.
 */
public class ResmdVolume implements Cloneable {

	private String name;
	private String label;
	private int depth;
	private String thumbnail;
	private String subsetStart = "0";
	private String subsetEnd = "4096";

	ResmdVolume(Element volume) {
		name = volume.getChildText("Name");
		label = volume.getChildText("Label");
		// The text is trimmed, so " 12 " reads as 12. A missing or empty Depth reads as 0, and
		// text that is not a whole number makes parseInt throw NumberFormatException out of the
		// constructor.
		String depthText = volume.getChildTextTrim("Depth");
		depth = (depthText == null || depthText.length() == 0) ? 0 : Integer.parseInt(depthText);
		thumbnail = volume.getChildTextTrim("Thumbnail");
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getDepth() {
		return depth;
	}

	public String getSubsetStart() {
		return subsetStart;
	}

	public void setSubsetStart(String subsetStart) {
		this.subsetStart = subsetStart;
	}

	public String getSubsetEnd() {
		return subsetEnd;
	}

	public void setSubsetEnd(String subsetEnd) {
		this.subsetEnd = subsetEnd;
	}

	/**
	 * Decoded on each call; null when the volume has no thumbnail.
	 */
	public Bitmap getThumbnailBitmap() {
		if (thumbnail == null || thumbnail.length() == 0) {
			return null;
		}
		// Base64.DEFAULT accepts line breaks in the text, and decodeByteArray returns null when
		// the bytes are not in an image format it knows.
		byte[] image = Base64.decode(thumbnail, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies every field; since the class is Cloneable, the catch is reached
			// only if that stops being true.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
