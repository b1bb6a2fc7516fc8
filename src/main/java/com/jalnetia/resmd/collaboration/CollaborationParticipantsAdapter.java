package com.jalnetia.resmd.collaboration;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnetia.resmd.base.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.CollaborationManager;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.StringUtil;
import calrinor.xml.XmlUtility;

/**
 * Provides a ListAdapter for the view of the list of participants and hosts in a collaboration.
 * Displays the list of participants and hosts with controls specific to them.
 * 
 */
public class CollaborationParticipantsAdapter extends BaseAdapter {
	
	/**
	 * Used both to inflate rows and to look up display strings.
	 */
	private final Activity context;
	private final CollaborationManager collaborationManager;
	private final boolean isParticipant;
	
	/**
	 * Initializes a new instance of the ParticipantsAdapter class.
	 * @param activity The context activity.
	 * @param collaborationManager The collaboration manager.
	 * @param isParticipant Specifies whether the items are intended to display participants.
	 */
	public CollaborationParticipantsAdapter(final Activity activity, final CollaborationManager collaborationManager, final boolean isParticipant)
	{
		this.context = activity;
		this.collaborationManager = collaborationManager;
		this.isParticipant = isParticipant;
		
		// Rebuilds the ordered list on every session change so positions stay in step with the
		// manager before the view is refreshed.
		this.collaborationManager.addSessionsChangedHandler(new EventHandler<EmptyArgs>() {
			public void invoke(Object sender, EmptyArgs args)
			{
				buildOrderedParticipantList();
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Keeps the owner plus every session whose user info carries a non-empty "name"; unnamed
	 * non-owner sessions are left out of the list.
	 */
	protected void buildOrderedParticipantList()
	{
		List<UUID> sessions = collaborationManager.getActiveSessions();
		
		// We are going to order the sessions like so:
		//		-	owner
		//		-	join time, ascending
		
		// Get the owner session ID.
		UUID ownerSession = collaborationManager.getOwnerSession();
		
		participants.clear();
		for(int i=0; i < sessions.size(); i++)
		{
			ParticipantListEntry entry = new ParticipantListEntry();
			entry.id = sessions.get(i);
			// A null owner ID gives false here rather than an exception, since equals is called on
			// the session ID.
			entry.isOwner = entry.id.equals(ownerSession);
			
			// Get the join time.
			Element userInfo = collaborationManager.getSessionUserInfo(sessions.get(i));
			String personName = null;
			if(userInfo != null)
			{
				String joinTime = XmlUtility.getText(userInfo, "jointime");
				if(joinTime != null)
				{
					// A session without "jointime" keeps 0.0 and so sorts before timed sessions
					// after the owner; malformed text throws NumberFormatException.
					entry.joinTime = Double.parseDouble(joinTime);
				}
				personName = XmlUtility.getText(userInfo, "name");
			}
			
			// We only want to add the user if it is the owner, or if 
			// it has a valid "name" string in the user info.
			if(entry.isOwner || !StringUtil.isNullOrEmpty(personName))
			{
				participants.add(entry);
			}
		}
		
		// Orders the owner first, then ascending join time; ties keep their relative order because
		// the sort is stable.
		Collections.sort(participants);
	}
	
	ArrayList<ParticipantListEntry> participants = new ArrayList<ParticipantListEntry>();
	private class ParticipantListEntry implements Comparable<ParticipantListEntry>
	{
		public UUID id;
		public double joinTime;
		public boolean isOwner;
		/**
		 * Two owner entries compare equal, so the ordering stays consistent if the owner check
		 * matches more than one entry.
		 */
		public int compareTo(ParticipantListEntry other)  {
			 if (isOwner && other.isOwner)
			 {
				 return 0;
			 }
		     if (other.isOwner) return 1;
		     if (isOwner) return -1;
		     
			 if (joinTime < other.joinTime)
			 {
				return -1;
			 }
			 else if (joinTime > other.joinTime)
			 {
				 return 1;
			 }
			 else
			 {
				 return 0;
			 }
		}
	}

	/**
	 * An empty list is rebuilt on each call, so a collaboration that filters to nobody queries the
	 * manager every time the count is read.
	 */
	@Override
	public int getCount() {
		// Make sure we have a list initialized.
		if (participants.isEmpty())
			buildOrderedParticipantList();
		
		return participants.size();
	}

	@Override
	public Object getItem(int position) {
		return participants.get(position).id;
	}

	/**
	 * The position doubles as the ID, so IDs are not stable across rebuilds.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Ensure a view is created for the session.
		final UUID currentId = (UUID)getItem(position);
		final Element userInfoElement = collaborationManager.getSessionUserInfo(currentId);
		final boolean isHost = currentId.equals(collaborationManager.getOwnerSession());
		// A fresh row is inflated on every call and convertView is ignored, so listeners never
		// carry over from an earlier session.
		View v = context.getLayoutInflater().inflate(isParticipant ? R.layout.collaboration_participant_list_row : R.layout.collaboration_host_list_row, null);

		// Populate the TextView with the session information.
		final TextView nameText = (TextView)v.findViewById(R.id.ParticipantName);
		// Each control is tagged with its session ID so the shared listener code can find the
		// session from the view it receives.
		nameText.setTag(currentId);
		if(isHost)
		{
			nameText.setText(R.string.collaboration_list_host);
		}
		else
		{
			String name = null;
			if(userInfoElement != null)
			{
				name = XmlUtility.getText(userInfoElement, "name");
			}
			if(StringUtil.isNullOrEmpty(name))
			{
				name = context.getString(R.string.collaboration_list_participant);
			}
			nameText.setText(name);
		}
		
		// Initialize the canInteract toggle.
		final ToggleButton canInteractButton = (ToggleButton)v.findViewById(R.id.CanInteractButton);
		canInteractButton.setTag(currentId);
		
		// Initialize the cursorVisible toggle.
		final ToggleButton cursorVisibleButton = (ToggleButton)v.findViewById(R.id.CursorVisibleButton);
		cursorVisibleButton.setTag(currentId);
		
		final View colorIndicator = v.findViewById(R.id.ColorIndicator);
		CalriNorColor color = collaborationManager.getSessionDefaultColor(currentId);
		colorIndicator.setBackgroundColor(color.toArgb());
		
		// In the participant list only the local session's own row shows its toggles; other rows
		// hide them.
		if(isParticipant)
		{
			if(currentId.equals(collaborationManager.getSessionId()))
			{
				canInteractButton.setChecked(CollaborationManagerHelper.getCollaborationSessionCanInteract(collaborationManager, currentId));
				cursorVisibleButton.setChecked(collaborationManager.getMarkupVisible(currentId));
			}
			else
			{
				canInteractButton.setVisibility(View.GONE);
				cursorVisibleButton.setVisibility(View.GONE);
			}
		}
		else
		{
			// If this is the owner's cell in the host list, then email address
			// is not required.
			final TextView emailText = (TextView)v.findViewById(R.id.ParticipantEmail);
			emailText.setTag(currentId);
			String emailString = null;
			if(userInfoElement != null)
			{
				emailString = XmlUtility.getText(userInfoElement, "email");
				emailText.setText(emailString);
			}
			// The host's row hides the interaction toggle and email, so the host's interaction
			// flag cannot be edited from this list.
			if(isHost)
			{
				canInteractButton.setVisibility(View.GONE);
				emailText.setVisibility(View.GONE);
				v.requestLayout();
			}
			else
			{
				v.setLongClickable(true);
				emailText.setVisibility(StringUtil.isNullOrEmpty(emailString) ? View.GONE : View.VISIBLE);
				v.requestLayout();
				
				canInteractButton.setChecked(CollaborationManagerHelper.getCollaborationSessionCanInteract(collaborationManager, currentId));
				// Listener is attached after setChecked, so restoring the current state does not
				// write it back to the manager.
				canInteractButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						UUID sessionId = (UUID)buttonView.getTag();
						CollaborationManagerHelper.setCollaborationSessionCanInteract(collaborationManager, sessionId, isChecked);
					}
				});
			}
			
			cursorVisibleButton.setChecked(collaborationManager.getMarkupVisible(currentId));
			cursorVisibleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) { 
					UUID sessionId = (UUID)buttonView.getTag(); 
					collaborationManager.setMarkupVisible(sessionId, isChecked); 
				}
			});
		}
		
		return v;
	}
	
	/**
	 * Marks the session for removal through its user info; the list changes only once the manager
	 * reports a sessions change.
	 */
	public void removeParticipant(int position)
	{
		UUID sessionId = (UUID)getItem(position);
		
		CollaborationManagerHelper.removeCollaborationSession(collaborationManager, sessionId);
	}
}
