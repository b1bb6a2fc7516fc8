package com.jalnetia.resmd;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnetia.resmd.ResMDView.Mode;
import com.jalnetia.resmd.base.R;

import java.util.ArrayList;

/**
 * {@link Adapter} implementation for displaying the available visualization
 * modes in the action bar spinner.
 *
 */
public class VisualizationModeAdapter extends BaseAdapter 
{
	Context context;
	LayoutInflater layoutInflater;
	private boolean menu2dAvailable;
	private boolean menu3dAvailable;
	private boolean menuMipMprAvailable;
	
	/**
	 * An array of {@link Mode Modes} to be added to the
	 * {@link Spinner} drop down for view mode selection.
	 */
	private ArrayList<Object> menuItems;
	
	/**
	 * Instantiate a new {@link VisualizationModeAdapter} with the
	 * given context.
	 * 
	 * @param context The current {@link Context}.
	 */
	public VisualizationModeAdapter(Context context) 
	{
		this.context = context;
		// Every row is freshly inflated from this inflater, and convertView is never reused.
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menuItems = new ArrayList<Object>();
	}

	@Override
	public int getCount() 
	{
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// A position past the end returns null instead of throwing.
		return position < menuItems.size() ? menuItems.get(position) : null;
	}
	
	public int getItemPosition(Mode mode)
	{
		// Returns -1 when the mode is not currently visible in the menu.
		return menuItems.indexOf(mode);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		View view = createViewFromResource(position, convertView, parent, R.layout.sherlock_spinner_dropdown_item);
		// The padding is 10dp converted to pixels for the current display density.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setPadding(padding, padding, padding, padding);
		
		// Before Honeycomb, the views of unavailable modes are made
		// clickable so that they consume the click themselves.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			final int pos = position;
	        // An unavailable row is made clickable so that the tap stops there and does not select
	        // it; available rows stay non-clickable and pass the tap to the spinner.
	        switch ((Mode) menuItems.get(pos)) 
	        {
	            case Mode2D:
	                view.setClickable(!menu2dAvailable);
	                break;
	            case Mode3D:
	                view.setClickable(menu3dAvailable ? false : true);
	                break;
	            case ModeMIPMPR:
	                view.setClickable(menuMipMprAvailable ? false : true);
	                break;
	            default:
	            	break;
	        }
		}
		
		return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return createViewFromResource(position, convertView, parent, R.layout.sherlock_spinner_item);
	}
	
	private View createViewFromResource(int pos, View convertView, ViewGroup parent, int layoutResource)
	{
		View view = layoutInflater.inflate(layoutResource, null);
		final TextView textView = (TextView) view.findViewById(android.R.id.text1);
		Object item = menuItems.get(pos);
		
        switch ((Mode) item) 
        {
            case Mode2D:
                textView.setText(context.getResources().getString(R.string.layout_2D));
                textView.setEnabled(menu2dAvailable);
                break;
            case Mode3D:
                textView.setText(context.getResources().getString(R.string.layout_3D));
                textView.setEnabled(menu3dAvailable);
                break;
            case ModeMIPMPR:
                textView.setText(context.getResources().getString(R.string.layout_MIPMPR));
                textView.setEnabled(menuMipMprAvailable);
                break;
            default:
            	break;
        }
		return view;
	}
	
	/**
	 * Returns false so the list checks isEnabled for each row, which lets unavailable modes appear
	 * without being selectable.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		boolean enabled = false;
		
		switch ((Mode) menuItems.get(position)) 
        {
            case Mode2D:
            	enabled = menu2dAvailable;
                break;
            case Mode3D:
            	enabled = menu3dAvailable;
                break;
            case ModeMIPMPR:
            	enabled = menuMipMprAvailable;
                break;
            default:
            	break;
        }
		
		return enabled;
	}
	
	/**
	 * Sets which modes are visible in the spinner menu.
	 * 
	 * @param menu2d True if the 2D layout mode should be visible in the menu.
	 * 
	 * @param menu3d True if the 3D layout mode should be visible in the menu.
	 * 
	 * @param menuMIPMPR True if the MPR/MIP layout mode should be visible in
	 * the menu.
	 * 
	 * @param menu2DAvailable True if the 2D layout mode should be available
	 * for selection.
	 * 
	 * @param menu3dAvailable True if the 3D layout mode should be available
	 * for selection.
	 * 
	 * @param menuMprAvailable True if the MPR/MIP layout mode should be available
	 * for selection.
	 */
	public void setModesEnabled(boolean menu2d, boolean menu3d, boolean menuMIPMPR, 
			boolean menu2DAvailable, boolean menu3dAvailable, boolean menuMprAvailable)
	{
		// The list is rebuilt in the fixed order 2D, 3D, MIP/MPR. A mode can be visible but not
		// available, in which case it shows as disabled.
		menuItems.clear();
		
		this.menu2dAvailable = menu2DAvailable;
		this.menu3dAvailable = menu3dAvailable;
		this.menuMipMprAvailable = menuMprAvailable;
		
		if (menu2d)
			menuItems.add(Mode.Mode2D);
		
		if (menu3d)
			menuItems.add(Mode.Mode3D);
		
		if (menuMIPMPR)
			menuItems.add(Mode.ModeMIPMPR);
		
		// Observers are notified after every rebuild so the spinner refreshes its rows.
		notifyDataSetChanged();
	}
}
