/*
 * Supplies a ViewPager with three Ambient Light Test pages: an intro page, a TG18CT image page and
 * a TG18MP image page. Buttons on each page jump straight to another page index. Both image views
 * report their load results back to this adapter through loadComplete. On the last page, the right
 * button asks the validation question. A yes answer runs closeHandler, and a no answer shows a
 * warning whose dismiss button returns to the intro page. Pages read closeHandler when they are
 * built, so setCloseHandler has to be called before the pager instantiates them.
 */
package com.jalnetia.resmd.lighttest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.regulatory.RegulatoryHelpWorkflow;

/**
 * Handles create of and navigation across Ambient Light Test pages
 *
 */
public class LightTestPagerAdapter extends PagerAdapter implements TG18ImageView.LoadListener {
	/**
	 * Page positions used both by the switch in instantiateItem and as navigation targets for page
	 * buttons. NUM_PAGES must stay one past the highest index, so that getCount covers every page.
	 */
	public static final int INTRO_PAGE_IDX = 0;
	public static final int TG18CT_PAGE_IDX = 1;
	public static final int TG18MP_PAGE_IDX = 2;
	public static final int NUM_PAGES = 3;
	
	LayoutInflater inflater;
	ViewPager lightTestPager;
	OnClickListener closeHandler;
	AlertDialog validateDialog;
	AlertDialog warningDialog;
	RegulatoryHelpWorkflow workflow;
	
	/**
	 * Set on the first failed image load and never cleared, so at most one unavailable dialog
	 * appears per adapter, even though two image views report loads.
	 */
	boolean hasLoadFailure = false;
	Activity helpActivity;
	
	public LightTestPagerAdapter(Activity parentActivity, ViewPager pager, RegulatoryHelpWorkflow w) {
		workflow = w;
		lightTestPager = pager;
		helpActivity = parentActivity;
		
		// Build Validation Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(helpActivity);
		// Both dialogs are built once here and reused. setCancelable(false) forces the user to
		// pick a button. Yes is wired to the negative button and no to the positive button.
		builder.setMessage(R.string.ambient_lighttest_validate_question)
		.setCancelable(false)
		.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
               // closeHandler is read at click time, so a handler set after construction still
               // applies here.
               if(closeHandler != null) closeHandler.onClick(null);
            }
         })
         .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
             public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                // Answering no chains into the warning dialog, whose dismiss button sends the
                // pager back to the intro page.
                warningDialog.show();
             }
          });
		validateDialog = builder.create();

		// Build Warning Dialog
		builder = new AlertDialog.Builder(helpActivity);
		builder.setMessage(R.string.ambient_lighttest_warning)
		.setCancelable(false);

		builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
         public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
            lightTestPager.setCurrentItem(LightTestPagerAdapter.INTRO_PAGE_IDX, false);
         }
      });
		warningDialog = builder.create();
	}
	
	/**
	 * Close buttons copy the handler when their page is built. A page created before this call
	 * keeps no close action, although the dialogs still pick up the handler.
	 */
	public void setCloseHandler(OnClickListener handler) {
		closeHandler = handler;
	}
	
   @Override
   public int getCount() {
      return NUM_PAGES;
   }

   /**
    * Setup action of button
    * @param view - parent view
    * @param id - id of button
    * @param toPageNo - page number to navigate to when button tapped
    */
   private void setupButtonForPage(View view, int id, final int toPageNo) {
      Button button = (Button) view.findViewById(id);
      button.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Passing false turns off smooth scrolling, so the pager jumps straight to the target
            // page.
            lightTestPager.setCurrentItem(toPageNo, false);
         }
      });
   }
   
   private void setupButtonWithHandler(View view, int id, OnClickListener handler) {
      // A null handler or a layout without this button leaves the button with no listener instead
      // of failing.
      if(handler != null) {
         Button button = (Button) view.findViewById(id);
         if(button != null)
            button.setOnClickListener(handler);
      }
   }

   /**
    * Create Intro Page of Light Test Workflow
    */
   private View createIntroPage() {
       View view = inflater.inflate(R.layout.lighttest_intro, null);
       setupButtonForPage(view, R.id.lighttest_intro_perform, TG18CT_PAGE_IDX);
       setupButtonWithHandler(view, R.id.lighttest_intro_close, closeHandler);
       return view;
   }

   /**
    * Create Page to display TG18CT image
    */
   private View createTG18CTPage() {
      View view = inflater.inflate(R.layout.lighttest_tg18ct, null);
      TG18ImageView imageView = (TG18ImageView) view.findViewById(R.id.lighttest_tg18ct_view);
      // Passing this adapter as the listener routes the image's download result into loadComplete.
      imageView.setup(TG18ImageView.TG18CT_TYPE, workflow, this);
      setupButtonForPage(view, R.id.lighttest_tg18ct_button_left, INTRO_PAGE_IDX);
      setupButtonForPage(view, R.id.lighttest_tg18ct_button_right, TG18MP_PAGE_IDX);
      return view;
   }

   /**
    * Create Page to display TG18MP image
    */
   private View createTG18MPPage() {
      View view = inflater.inflate(R.layout.lighttest_tg18mp, null);
      TG18ImageView imageView = (TG18ImageView) view.findViewById(R.id.lighttest_tg18mp_view);
      imageView.setup(TG18ImageView.TG18MP_TYPE, workflow, this);
      setupButtonForPage(view, R.id.lighttest_tg18mp_button_left, TG18CT_PAGE_IDX);
      setupButtonWithHandler(view, R.id.lighttest_tg18mp_button_right, closeHandler);
      // setOnClickListener replaces any earlier listener. Because this one is set last, the right
      // button on the last page opens the validation dialog.
      setupButtonWithHandler(view, R.id.lighttest_tg18mp_button_right, new OnClickListener() {
         @Override
         public void onClick(View v) {
            validateDialog.show();
         }
      });
      return view;
   }
   
   /**
    * Create View for given page index
    */
   @Override
   public Object instantiateItem(View collection, int position) {
       View view = null;
       
       ViewPager viewPager = (ViewPager) collection;
       // The inflater is fetched from the pager's context on every call, before the page builders
       // that depend on it run.
       inflater = (LayoutInflater) collection.getContext()
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
       switch (position) {
       case INTRO_PAGE_IDX:
          view = createIntroPage();
          break;

       case TG18CT_PAGE_IDX:
          view = createTG18CTPage();
          break;

       case TG18MP_PAGE_IDX:
          view = createTG18MPPage();
          break;
       }

       // The view itself is returned as the page key, which is why isViewFromObject compares by
       // identity.
       viewPager.addView(view, 0);
       
       return view;
   }

   /**
    * Removes View to free memory
    */
   @Override
   public void destroyItem(View collection, int position, Object view) {
       ((ViewPager) collection).removeView((View) view);
   }

   @Override
   public boolean isViewFromObject(View arg0, Object arg1) {
       return arg0 == (View) arg1;
   }

   @Override
   public Parcelable saveState() {
       // Returns no saved state, so the adapter has nothing to restore.
       return null;
   }

   /**
    * Must implement LoadListener interface for TG18ImageView to know when image
    * load is complete.
    */
   @Override
   public void loadComplete(boolean isSuccess) {
     // Successful loads are ignored. Only the first failure shows the unavailable dialog, and its
     // dismiss button calls closeHandler if one is set.
     if(isSuccess == false && hasLoadFailure == false) {
        hasLoadFailure = true;
        // Handle Load Failure
        AlertDialog.Builder builder = new AlertDialog.Builder(helpActivity);
        builder.setMessage(R.string.ambient_lighttest_unavailable)
        .setCancelable(false);

        builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
              if(closeHandler != null) closeHandler.onClick(null);
           }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
     }
   }
}
