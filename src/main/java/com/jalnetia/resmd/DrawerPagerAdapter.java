/*
 * Supplies the drawer's ViewPager with two or three ListView pages (studies, series and an
 * optional volumes page), each bound to a display adapter that callers hand in later, and also
 * implements the pager's page-change callbacks. Every position is turned into a page through
 * ResmdDrawerUtil.getPageDescriptor, which then decides the title, the view that is built and what
 * happens when that page is selected. Setting a volume adapter adds the third page, and selecting
 * any other page removes it again. Pages that are already built keep their ListView, so after an
 * adapter is swapped the forceReset methods rebind the ListViews remembered from instantiateItem.
 */
package com.jalnetia.resmd;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.dataloader.DataLoader;
import com.jalnetia.resmd.displayadapter.SeriesListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.StudyListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.VolumeListDisplayAdapter;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.util.ResmdDrawerUtil;

import java.util.HashMap;
import java.util.Map;

public class DrawerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
{
   private final Context                           context;                                 // Needed for the ListViews.
   private final DataLoader                        dataLoader;                              // Where the data is from.
   /**
    * Static, so every instance shares one map, and each constructor overwrites all three entries;
    * the titles therefore follow the configuration and server seen by the most recently built
    * adapter.
    */
   private static final Map<ResmdDrawerUtil.DrawerPage, String> pageTitles = new HashMap<ResmdDrawerUtil.DrawerPage, String>(); // Names of all available pages.
   private StudyListDisplayAdapter                 studyListDisplayAdapter;
   private SeriesListDisplayAdapter                seriesListDisplayAdapter;
   private VolumeListDisplayAdapter                volumeListDisplayAdapter;
   /**
    * Drives getCount: it becomes true only when a non-null volume adapter is set and goes back to
    * false in onPageSelected.
    */
   private boolean                                 volumesPageEnabled = false;
   /**
    * These three fields are filled only in instantiateItem and stay null until the matching page
    * has been built; the forceReset methods read them.
    */
   private ListView                                currentSeriesListView	= null;
   private ListView                                currentVolumeListView	= null;
   private ListView                                currentStudyListView	= null;		// Keep track of the current view so we can reset it

	public DrawerPagerAdapter( Context context, DataLoader dataLoader )
	{
      super();
		this.context     = context;
      this.dataLoader  = dataLoader;
      this.studyListDisplayAdapter    = null;
      this.seriesListDisplayAdapter   = null;
      this.volumeListDisplayAdapter   = null;
      
		// The group-by-exam feature only changes the studies page title here, to "exams" instead
		// of "studies".
		boolean groupByExamEnabled = AppConfiguration.getInstance(context).hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM);
      if(groupByExamEnabled){
         this.pageTitles.put(ResmdDrawerUtil.DrawerPage.StudiesPage, context.getResources().getString(R.string.exams));
      } else {
		   this.pageTitles.put(ResmdDrawerUtil.DrawerPage.StudiesPage, context.getResources().getString(R.string.studies));
      }
      this.pageTitles.put(ResmdDrawerUtil.DrawerPage.SeriesPage, context.getResources().getString(R.string.series));

      // Title the volumes page depending on whether the server supports image stacks
      if(VersionCompatibility.doesServerSupportImageStacks(ResMDApplication.getCurrentServerConnection().getServer()) == true )
      {
         this.pageTitles.put(ResmdDrawerUtil.DrawerPage.VolumesPage, context.getResources().getString(R.string.image_stacks ));
      }
      else
      {
         this.pageTitles.put(ResmdDrawerUtil.DrawerPage.VolumesPage, context.getResources().getString(R.string.volumes));
      }
	}
   
   public DataLoader getDataLoader( )
   {
      return this.dataLoader;
   }
   
   public void setStudyListDisplayAdapter(StudyListDisplayAdapter adapter)
   {
      // A null adapter is ignored, so these setters can replace an adapter but never clear one.
      if(adapter != null)
      {
         this.studyListDisplayAdapter = adapter;
         // PagerAdapter's default getItemPosition keeps pages that already exist, so this updates
         // the page count and titles but does not rebind a ListView that is already built;
         // forceResetStudyListView does that.
         notifyDataSetChanged();
      }
   }

   public StudyListDisplayAdapter getStudyListDisplayAdapter( )
   {
      return this.studyListDisplayAdapter;
   }

   public void setSeriesListDisplayAdapter(SeriesListDisplayAdapter adapter)
   {
      if(adapter != null)
      {
         this.seriesListDisplayAdapter = adapter;
         notifyDataSetChanged();
      }
   }

   public SeriesListDisplayAdapter getSeriesListDisplayAdapter( )
   {
      return this.seriesListDisplayAdapter;
   }
   
   public void setVolumeListDisplayAdapter(VolumeListDisplayAdapter adapter)
   {
      if(adapter != null)
      {
         this.volumeListDisplayAdapter = adapter;
         // Turning the page on raises getCount from 2 to 3 once the pager processes the change.
         this.volumesPageEnabled       = true;
         notifyDataSetChanged();
      }
   }

   public VolumeListDisplayAdapter getVolumeListDisplayAdapter( )
   {
      return this.volumeListDisplayAdapter;
   }

   //************************************************************************************************************************************
   //************************************************************************************************************************************
   // Overrides from PagerAdapter 
   //************************************************************************************************************************************
   //************************************************************************************************************************************
   @Override
	public String getPageTitle(int position)
   {
      // Returns null for a page that has no title entry, since HashMap.get does so for a missing
      // key.
      return pageTitles.get(ResmdDrawerUtil.getPageDescriptor(position));
	}

   @Override
   public int getCount()
	{
      // The volumes page is counted only while volumesPageEnabled is set; otherwise only the
      // studies and series pages exist.
      return this.volumesPageEnabled ? 3 : 2;
	}

   @Override
	public Object instantiateItem(ViewGroup container, int position)
   {
      Object view;

		// Each call builds a fresh ListView, and the display adapter serves both as its data
		// source and as its item-click listener. If the adapter is still null the list stays
		// empty, and a later setter will not reach it until the matching forceReset method runs.
		if ( ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.StudiesPage )
		{
         ListView studyListView = new ListView( context );

			if(studyListDisplayAdapter!=null)
			{
				studyListView.setAdapter(studyListDisplayAdapter);
				studyListView.setOnItemClickListener(studyListDisplayAdapter);
			}

			// The view is inserted at child index position, and is remembered so
			// forceResetStudyListView can rebind it later.
			container.addView( studyListView, position );
			currentStudyListView = studyListView;
			view = studyListView;
		}
		else if ( ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.SeriesPage )
		{
         ListView seriesListView = new ListView( context );

			if(seriesListDisplayAdapter!=null)
			{
				seriesListView.setAdapter(seriesListDisplayAdapter);
				seriesListView.setOnItemClickListener(seriesListDisplayAdapter);
			}

			container.addView( seriesListView, position );
			currentSeriesListView = seriesListView;
			view = seriesListView;
		}
		else if ( ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.VolumesPage )
		{
         ListView volumeListView = new ListView( context );

			if(volumeListDisplayAdapter!=null)
			{
				volumeListView.setAdapter(volumeListDisplayAdapter);
				volumeListView.setOnItemClickListener(volumeListDisplayAdapter);
			}

			container.addView( volumeListView, position );
			currentVolumeListView = volumeListView;
			view = volumeListView;
		}
		else
		{
         // A position that maps to none of the three pages still gets an empty ListView so the
         // pager has a view, but this one is not tracked.
         ListView listView = new ListView( context );
			container.addView( listView, position );
			view = listView;
		}
		return view;
	}

   @Override
   public void destroyItem(ViewGroup container, int position, Object object)
   {
      // Only the view types tested here are detached from the container; any other object is left
      // in place.
      if ( object instanceof ListView )
      {
         container.removeView((ListView) object);
      }
      else if ( object instanceof ExpandableListView )
      {
         container.removeView((ExpandableListView) object);
      }
      else if ( object instanceof ScrollView )
      {
         container.removeView((ScrollView) object);
      }
   }

	@Override
	public boolean isViewFromObject( View view, Object object )
   {
		// instantiateItem returns the view itself as the page key, so equality with the view
		// identifies the page.
		return view.equals(object);
	}

	@Override
	public void finishUpdate( ViewGroup container )
   {
	}

	@Override
	public void startUpdate( ViewGroup container )
   {
	}

   //************************************************************************************************************************************
   //************************************************************************************************************************************
   // OnPageChangeListener Implementation 
   //************************************************************************************************************************************
   //************************************************************************************************************************************
   @Override
	public void onPageScrollStateChanged( int state )
   {
	}

   @Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
   {
	}

   @Override
	public void onPageSelected( int position )
   {
      // Remove the volumes tab if it is no longer needed
      if ((volumesPageEnabled == true) && (ResmdDrawerUtil.getPageDescriptor(position) != ResmdDrawerUtil.DrawerPage.VolumesPage))
      {
         // Remove the volume data
         volumeListDisplayAdapter = null;
         // With three pages, selecting the studies or series page clears the volume adapter and
         // drops the count to 2, so the volumes page disappears until a new volume adapter is set.
         volumesPageEnabled = false;

         this.notifyDataSetChanged();
      }

      // Show the sort order RadioGroup if on the studies tab, hide otherwise
      Activity resmdActivity = (Activity) context;
      // Requires the context to be an Activity whose layout contains the sort radio group; it is
      // looked up again on every page change.
      RadioGroup sortButtonsGroup = (RadioGroup) resmdActivity.findViewById(R.id.drawer_search_sort_radio_group);
      if (ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.StudiesPage)
      {
         sortButtonsGroup.setVisibility(View.VISIBLE);
      }
      else
      {
         sortButtonsGroup.setVisibility(View.GONE);
      }
	}
	
  public void forceResetSeriesListView( )
	{
  
     // Relies on the series page having been instantiated, because currentSeriesListView is set
     // only there; rebinding makes the existing list show the adapter set since it was built.
     currentSeriesListView.setAdapter(this.seriesListDisplayAdapter);
     currentSeriesListView.setOnItemClickListener(this.seriesListDisplayAdapter);
     currentSeriesListView.refreshDrawableState();
	}
  
   public void forceResetVolumeListView( )
   {
     // Same rebinding for the volumes list; the adapter may be null after onPageSelected has
     // cleared it.
     currentVolumeListView.setAdapter(this.volumeListDisplayAdapter);
     currentVolumeListView.setOnItemClickListener(this.volumeListDisplayAdapter);
     currentVolumeListView.refreshDrawableState();
   }
   
   public void forceResetStudyListView( )
   {
	   // The adapter rebuilds its displayable list before it is reattached, so the list shows the
	   // manager's current contents.
	   this.studyListDisplayAdapter.resetDisplayableStudyList();
	   currentStudyListView.setAdapter(this.studyListDisplayAdapter);	
	   currentStudyListView.setOnItemClickListener(this.studyListDisplayAdapter); 
	   currentStudyListView.refreshDrawableState();    
   }
}
