package com.jalnetia.resmd.collaboration;

import android.graphics.PointF;

import java.util.UUID;

import org.jdom.Element;

import calrinor.client.CollaborationManager;
import calrinor.util.StringUtil;
import calrinor.xml.XmlUtility;

/**
 * Helper class for {@link CollaborationManager} operations
 * involving additional user information supported by the app.
 */
public class CollaborationManagerHelper {
	
	/**
	 * Reports false when the session has no user info or no "interact" element; otherwise the text
	 * is parsed by StringUtil.parseBoolean.
	 */
	public static boolean getCollaborationSessionCanInteract(CollaborationManager collaborationManager, UUID sessionId)
	{
		// Get the user info element for the specified session.
		Element userInfo = collaborationManager.getSessionUserInfo(sessionId);
		
		// If the user info element exists, get the text for the "interact" element 
		// and use it to get the appropriate boolean value.
		boolean result = false;
		if(userInfo != null)
		{
			String value = XmlUtility.getText(userInfo, "interact");
			if(value != null)
			{
				result = StringUtil.parseBoolean(value);
			}
		}
		
		// Return the appropriate user info value.
		return result;
	}
	
	/**
	 * Stores the flag as "1" or "0" and writes the whole user info element back, so other fields
	 * already in it are kept.
	 */
	public static void setCollaborationSessionCanInteract(CollaborationManager collaborationManager, UUID sessionId, boolean value)
	{
		// Get the user info element for the specified session, and create it if it did not already exist.
		Element userInfo = collaborationManager.getSessionUserInfo(sessionId);
		if(userInfo == null)
		{
			userInfo = new Element("UserInfo");
		}
		
		// Set the value for the "interact" element.
		XmlUtility.setText(userInfo, "interact", value ? "1" : "0");
		
		// Set the appropriate user info element.
		collaborationManager.setSessionUserInfo(sessionId, userInfo);
	}
	
	/**
	 * Returns null when the session has no user info, and (0, 0) when either dimension is missing
	 * or empty; a non-numeric value makes Float.parseFloat throw.
	 */
	public static PointF getCollaborationSessionViewSize(CollaborationManager collaborationManager, UUID sessionId)
	{
		// Get the user info element for the specified session.  If the user info element exists,
		// get the appropriate "viewsize/width" and "viewsize/height" values.
		PointF result = null;
		Element userInfo = collaborationManager.getSessionUserInfo(sessionId);
		if(userInfo != null)
		{
			String width = XmlUtility.getText(userInfo, "viewsize/width");
			String height = XmlUtility.getText(userInfo, "viewsize/height");
			if(!StringUtil.isNullOrEmpty(width) && !StringUtil.isNullOrEmpty(height))
			{
				result = new PointF(
					Float.parseFloat(width),
					Float.parseFloat(height)
				);
			}
			else
			{
				result = new PointF(0, 0);
			}
		}
		return result;
	}
	
	/**
	 * value must not be null, since both coordinates are read from it.
	 */
	public static void setCollaborationSessionViewSize(CollaborationManager collaborationManager, UUID sessionId, PointF value)
	{
		// Get the user info element for the specified session, and create it if it did not already exist.
		Element userInfo = collaborationManager.getSessionUserInfo(sessionId);
		if(userInfo == null)
		{
			userInfo = new Element("UserInfo");
		}
		
		// Set the new values for the "viewsize/width" and "viewsize/height" elements.
		XmlUtility.setText(userInfo, "viewsize/width", String.valueOf(value.x));
		XmlUtility.setText(userInfo, "viewsize/height", String.valueOf(value.y));
		
		// Set the appropriate user info element.
		collaborationManager.setSessionUserInfo(sessionId, userInfo);
	}
	
	/**
	 * Removal only sets a "remove" flag in the user info; nothing here drops the session itself.
	 */
	public static void removeCollaborationSession(CollaborationManager collaborationManager, UUID sessionId)
	{
		// Get the user info element for the specified session, and create it if it did not already exist.
		Element userInfo = collaborationManager.getSessionUserInfo(sessionId);
		if(userInfo == null)
		{
			userInfo = new Element("UserInfo");
		}
		
		// Set the value for the "remove" element.
		XmlUtility.setText(userInfo, "remove", "true");
		
		// Set the appropriate user info element.
		collaborationManager.setSessionUserInfo(sessionId, userInfo);
	}
	
	/**
	 * Reports false unless user info exists and its "remove" text parses as true.
	 */
	public static boolean getCollaborationSessionRemove(CollaborationManager collaborationManager, UUID sessionId)
	{
		// Get the user info element for the specified session.
		Element userInfo = collaborationManager.getSessionUserInfo(sessionId);
		
		// If the user info element exists, get the text for the "remove" element 
		// and use it to get the appropriate boolean value.
		boolean result = false;
		if(userInfo != null)
		{
			String value = XmlUtility.getText(userInfo, "remove");
			if(value != null)
				result = StringUtil.parseBoolean(value);
		}
		return result;
	}
}
