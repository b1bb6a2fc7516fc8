/*
 * Lists one study's reports, DICOM series and non-DICOM data as rows in a drawer list, and turns
 * taps on those rows into selection callbacks and local broadcasts. The constructor merges the two
 * incoming lists into one displayable list and inserts section header items into it. getView and
 * onItemClick both index into that same list by position. getView picks a row renderer by the
 * item's runtime type. Rows show split-view buttons in "Split" layout mode; their clicks reach
 * onClick through a position tag set while rendering. Every selection path that closes the drawer
 * ends in closeDrawer, which sends a synchronous SwitchSeriesList broadcast and then runs
 * VolumeSelectionCompleteBroadcaster.
 */
package com.jalnetia.resmd.displayadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnetia.resmd.DicomUtilities;
import com.jalnetia.resmd.DrawerPagerAdapter;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.dataloader.DataLoader;
import com.jalnetia.resmd.dataloader.NonDicomDataSelectionHandler;
import com.jalnetia.resmd.dataloader.ReportSelectionHandler;
import com.jalnetia.resmd.dataloader.SeriesSelectionHandler;
import com.jalnetia.resmd.dataloader.VolumeSelectionCompleteBroadcaster;
import com.jalnetia.resmd.dataloader.VolumeSelectionHandler;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.OtherDataHeader;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.ReportHeader;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.SeriesHeader;
import com.jalnetia.resmd.util.AndroidCompatibilityUtil;
import com.jalnetia.resmd.util.LayoutUtil;
import com.jalnetia.resmd.util.ResmdDrawerUtil;
import com.jalnetia.resmd.util.ResmdUtil;
import com.jalnetia.resmd.util.StudyContentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import calrinor.util.StringUtil;

public class SeriesListDisplayAdapter extends BaseAdapter implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "SeriesListDisplayAdapter";
	/**
	 * Cast to Activity in onItemClick when a series has two or more volumes, so on that path it
	 * must be an Activity whose layout has R.id.drawer_viewpager.
	 */
	private final Context context;
	private final LayoutInflater inflater;

	private ResMDFramework framework;
	private ResMDLayoutView layoutView;
	private DataLoader dataLoader;
	
	/**
	 * Kept as the caller's list reference; it is what getSeriesList returns and what
	 * broadcastSwitchSelectedSeriesList sends, with no header items in it.
	 */
	private ArrayList<Series> seriesList;
	private ArrayList<NonDicomData> nonDicomDataList;
	private String identifierForStudy;
	/**
	 * Used only when building the SwitchSeriesList broadcast; this adapter never reads its
	 * contents.
	 */
	private Set<String> koReferencedInstances;
	/**
	 * The list every position-based method indexes: seriesList items, then nonDicomDataList items,
	 * with header items inserted by addSectionHeaders. It is built once in the constructor, so
	 * later changes to the source lists are not reflected in it.
	 */
	private ArrayList<Series> displayableStudyContentList;
	
	/**
	 * One handler per item kind; each is created once in the constructor and its callbacks are
	 * fetched on every click.
	 */
	private ReportSelectionHandler reportSelectionHandler;
	private SeriesSelectionHandler seriesSelectionHandler;
	private VolumeSelectionHandler volumeSelectionHandler;
	private NonDicomDataSelectionHandler nonDicomDataSelectionHandler;
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById. The text fields are
	 * null-checked before use, but KOReferenceIcon, VolumeIcon and splitViewImageButtons are
	 * dereferenced directly in some paths, so the row layout has to provide them.
	 */
	public static class ResmdSeriesViewHolder {
	    public ImageView icon;
	    public ImageView KOReferenceIcon;
	    public ImageView VolumeIcon;
	    public ImageButton left_top;
		public ImageButton right_bottom;
		public RelativeLayout splitViewImageButtons;
		public TextView seriesDateTime;
		public TextView institutionName;
		public TextView seriesDescription;
		public TextView numberOfInstances;
		public TextView seriesModality;
	 }
	
	/**
	 * Decoded once per adapter and shared by every row, so getView never loads drawables itself.
	 */
	private final Bitmap pdfIconBitmap, 
						 reportIconBitmap, 
						 risReportIconBitmap, 
						 koIconBitmap, 
						 koThumbnailBitmap, 
						 volumeIconBitmap, 
						 jpgIconBitmap, 
						 pngIconBitmap,
						 tiffIconBitmap, 
						 mpgIconBitmap, 
						 unsupportedIconBitmap, 
						 stackIconBitmap;
	
	public SeriesListDisplayAdapter(Context context, 
									String identifierForStudy,
									ArrayList<Series> resmdSeriesList, 
									ArrayList<NonDicomData> nonDicomDataList,
									Set<String> koReferencedInstances,
									ResMDFramework framework,
									ResMDLayoutView layoutView,
									DataLoader dataLoader) {
		this.context = context;
		// The inflater comes from the same context, so rows take its theme.
		this.inflater = LayoutInflater.from(context);
		this.framework = framework;
		this.layoutView = layoutView;
		this.dataLoader = dataLoader;

		seriesList = resmdSeriesList;
		this.nonDicomDataList = nonDicomDataList;
		this.identifierForStudy = identifierForStudy;
		this.koReferencedInstances = koReferencedInstances;
		displayableStudyContentList = new ArrayList<Series>();
		
		// The three data handlers share dataLoader and layoutView; the report handler only needs
		// the context.
		reportSelectionHandler = new ReportSelectionHandler(context);
		seriesSelectionHandler = new SeriesSelectionHandler(dataLoader, layoutView);
		volumeSelectionHandler = new VolumeSelectionHandler(dataLoader, layoutView);
		nonDicomDataSelectionHandler = new NonDicomDataSelectionHandler(dataLoader, layoutView);
		
		// Each cast to BitmapDrawable assumes the resource is a plain bitmap drawable; any other
		// drawable type would throw ClassCastException here.
		BitmapDrawable bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.pdf_icon);
		pdfIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.report_icon);
		reportIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ris_report_icon);
		risReportIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ko_icon);
		koIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ko_thumbnail);
		koThumbnailBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_arrow_right);
		volumeIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.jpg_icon);
		jpgIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.png_icon);
		pngIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.tiff_icon);
		tiffIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mpg_icon);
		mpgIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unsupported_icon);
		unsupportedIconBitmap = bmd.getBitmap();
		bmd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.stack_icon);
		stackIconBitmap = bmd.getBitmap();
		
		// Has to run last, after seriesList and nonDicomDataList are assigned, because it copies
		// both.
		createDisplayableStudyContentList();
	}
	
	/**
	 * Returns the field itself, so callers see and can change the adapter's own list.
	 */
	public ArrayList<Series> getSeriesList() {
		return seriesList;
	}
	public ArrayList<NonDicomData> getNonDicomDataList() {
		return nonDicomDataList;
	}
	
	/**
	 * Series come before non-DICOM data. addSectionHeaders relies on this order when it searches
	 * for the first non-DICOM item after the series header. A null or empty source list adds
	 * nothing.
	 */
	private void createDisplayableStudyContentList(){		
		
		if(seriesList != null && seriesList.size() != 0)
			displayableStudyContentList.addAll(seriesList);
		if(nonDicomDataList != null && nonDicomDataList.size() != 0)
			displayableStudyContentList.addAll(nonDicomDataList);
		addSectionHeaders();
	}
	
	/**
	 * Inserts up to three header items in place. Worked example: [Report r, Series s1, Series s2,
	 * NonDicom n] becomes [ReportHeader, r, SeriesHeader, s1, s2, OtherDataHeader, n]. An empty
	 * list gets no headers.
	 */
	private void addSectionHeaders(){
		Series originalItem;
		
		if(displayableStudyContentList != null && !displayableStudyContentList.isEmpty()){
			
			// A list that already starts with a header was processed before, so returning here
			// keeps headers from being inserted twice.
			if(displayableStudyContentList.get(0) instanceof ReportHeader)
				return;

			if(displayableStudyContentList.get(0) instanceof SeriesHeader)
				return;
			
			// Captured before any insert; every header copies its study UID, repository and
			// patient name from this first real item.
			originalItem = displayableStudyContentList.get(0);
			int startIndex = 0;
			// A report header is added only when the very first item is a Report. startIndex then
			// moves past the inserted header so the next search does not see it.
			if(originalItem instanceof Report){
				ReportHeader header = new ReportHeader();
				header.setLabel("Reports");
				header.setStudyInstanceUID(originalItem.getStudyInstanceUID());
				header.setRepositoryName(originalItem.getRepositoryName());
				header.setPatientName(originalItem.getPatientName());
				displayableStudyContentList.add(0, header);
				startIndex = 1;
			}
			
			// Searches from just after the report header. In the example, index 1 holds r (a
			// Report, skipped) and index 2 holds s1, so the series header is inserted at 2 and
			// pushes s1 to 3.
			int firstSeriesIndex = findFirstDicomSeries(startIndex);
			if(firstSeriesIndex != -1){
				SeriesHeader header = new SeriesHeader();
				header.setLabel("Series");
				header.setStudyInstanceUID(originalItem.getStudyInstanceUID());
				header.setRepositoryName(originalItem.getRepositoryName());
				header.setPatientName(originalItem.getPatientName());
				displayableStudyContentList.add(firstSeriesIndex, header);
				startIndex = firstSeriesIndex + 1;	
			}
			
			// Starts after the series header so the search cannot land before it. In the example,
			// n sits at index 5 and the OtherDataHeader goes there.
			int firstNonDicomIndex = findFirstNonDicomData(startIndex);
			if(firstNonDicomIndex != -1){
				OtherDataHeader header = new OtherDataHeader();
				header.setLabel("Other Data");
				header.setStudyInstanceUID(originalItem.getStudyInstanceUID());
				header.setRepositoryName(originalItem.getRepositoryName());
				header.setPatientName(originalItem.getPatientName());
				displayableStudyContentList.add(firstNonDicomIndex, header);					
			}
		}
	}
	
	/**
	 * Returns the first index at or after startIndex whose item is not a Report. All items are
	 * Series, so NonDicomData items match too. Returns -1 when seriesList is null or nothing
	 * matches.
	 */
	private int findFirstDicomSeries(int startIndex){
		if(seriesList != null){
			for(int i = startIndex; i < displayableStudyContentList.size(); i++){
				Series item = displayableStudyContentList.get(i);
				if(item instanceof Series && !(item instanceof Report))
					return i;
			}
			return -1;
		}
		return -1;
	}
	/**
	 * Returns the first NonDicomData index at or after startIndex, or -1 when nonDicomDataList is
	 * null or none is found.
	 */
	private int findFirstNonDicomData(int startIndex){
		if(nonDicomDataList != null){
			for(int i = startIndex; i < displayableStudyContentList.size(); i++){
				if(displayableStudyContentList.get(i) instanceof NonDicomData)
					return i;
			}
			return -1;
		}
		return -1;
	}
	
	@Override
	public int getCount() {
		return displayableStudyContentList.size();
	}

	@Override
	public Object getItem(int index) {
		return displayableStudyContentList.get(index);
	}

	/**
	 * Every row reports id 0; onItemClick looks items up by position and ignores this id.
	 */
	@Override
	public long getItemId(int index) {
		return 0;
	}
	
	/**
	 * Dispatches on runtime type. The header classes are checked first, then Report, then
	 * NonDicomData, and only what remains is drawn as a DICOM series. Report and NonDicomData are
	 * Series subtypes too, so this order decides which renderer a row gets.
	 */
	public View getView(int childPosition, final View convertView, ViewGroup parent) {
		View childView;
		ResmdSeriesViewHolder viewHolder = null;
		Series currentSeries = displayableStudyContentList.get(childPosition);
		
		if(currentSeries instanceof ReportHeader || currentSeries instanceof SeriesHeader || currentSeries instanceof OtherDataHeader)
			childView = getHeaderView(currentSeries, convertView, childPosition, parent);
		else {
			
			if(currentSeries instanceof Report){
				childView = getReportView((Report)currentSeries, convertView, childPosition, parent);
			} else if(currentSeries instanceof NonDicomData) {
				childView = getNonDicomDataView((NonDicomData)currentSeries, convertView, childPosition, parent);
			} else {
				childView = getSeriesView(currentSeries, convertView, childPosition, parent);
			}
			viewHolder = (ResmdSeriesViewHolder) childView.getTag();
		}
		
		return childView;
	}
	
	/**
	 * Reuses the series row layout for patient data. The date/time field gets the formatted
	 * patient name, institution gets the patient ID, description gets the accession number,
	 * modality gets the birth date, and the instance count gets the gender.
	 */
	private View getReportView(Report report, View convertView, int childPosition, ViewGroup parent) {
		
		View view = convertView;
		ResmdSeriesViewHolder viewHolder;
		
		// Header views are created without a tag, so a recycled header is never reused as a data
		// row; a fresh row is inflated instead.
		if(view == null)
			view = createSeriesChildView(report, childPosition, parent);
		else if(view.getTag() == null)
			view = createSeriesChildView(report, childPosition, parent);
		
		viewHolder = (ResmdSeriesViewHolder) view.getTag();

		if (viewHolder.seriesDateTime != null)
			viewHolder.seriesDateTime.setText(DicomUtilities.formatNameString(report.getPatientName()));
		
		if (viewHolder.institutionName != null) {
			String patientIDString = String.format("%s %s", 
					context.getResources().getString(R.string.patient_id_label), 
					report.getPatientID());
			viewHolder.institutionName.setText(patientIDString);
		}

		if (viewHolder.seriesDescription != null) {
			viewHolder.seriesDescription.setText(String.format("%s %s", 
					context.getResources().getString(R.string.accession_label), 
					 (report.getAccessionNumber() == null ? "" : report.getAccessionNumber())));
		}
		
		if (viewHolder.seriesModality != null) {
			String dateOfBirthString = String.format("%s %s", 
					context.getResources().getString(R.string.date_of_birth_label), 
					DicomUtilities.formatDateString(context.getApplicationContext(), report.getPatientBirthDate()));
			viewHolder.seriesModality.setText(dateOfBirthString);
		}

		if (viewHolder.numberOfInstances != null) {
			// Gender falls back to "O" when the patient sex is null or empty.
			String gender = "O";
			if(!StringUtil.isNullOrEmpty(report.getPatientSex()))
				gender = report.getPatientSex();
			viewHolder.numberOfInstances.setText(String.format("%s %s", 
					context.getResources().getString(R.string.gender_label), 
					gender));
			
			
		}
		
		// A recycled series row may still show the KO icon, split buttons or volume arrow, so
		// these are hidden on every report render.
		viewHolder.KOReferenceIcon.setVisibility(View.GONE);
		
		if (viewHolder.icon != null ) {
			if(report.isRISReport())
				viewHolder.icon.setImageBitmap(risReportIconBitmap);
			else
				viewHolder.icon.setImageBitmap(reportIconBitmap);
			viewHolder.icon.setVisibility(View.VISIBLE);
		}
			
		viewHolder.splitViewImageButtons.setVisibility(View.GONE);
		
		viewHolder.VolumeIcon.setVisibility(View.GONE);
			
		return view;
	}
	
	/**
	 * Fills a DICOM series row. Each field is reset on every call, including the cases that show
	 * blank text, so values from a recycled row never carry over.
	 */
	private View getSeriesView(Series series,
			final View convertView, int childPosition, ViewGroup parent) {

		View view = convertView;
		ResmdSeriesViewHolder viewHolder;

		if(view == null)
			view = createSeriesChildView(series, childPosition, parent);
		else if(view.getTag() == null)
			view = createSeriesChildView(series, childPosition, parent);
		
		viewHolder = (ResmdSeriesViewHolder) view.getTag();
		
		// Shows "date time" from the formatted series date and time, or an empty string when both
		// format to null or empty.
		if (viewHolder.seriesDateTime != null) {
			String seriesDate = DicomUtilities.formatDateString(context.getApplicationContext(), series.getSeriesDate());
			String seriesTime = DicomUtilities.formatTimeString(context.getApplicationContext(), series.getSeriesTime());
			
			if ( (StringUtil.isNullOrEmpty(seriesDate)) && (StringUtil.isNullOrEmpty(seriesTime)) )
				viewHolder.seriesDateTime.setText("");
			else {				
				viewHolder.seriesDateTime.setText(String.format("%1$s %2$s", seriesDate, seriesTime));				
			}
		}
		
		if (viewHolder.institutionName != null) {
			
			if (StringUtil.isNullOrEmpty(series.getInstitutionName()))
				viewHolder.institutionName.setText("");
			else {			
				viewHolder.institutionName.setText(series.getInstitutionName());		
			}
		}

		if (viewHolder.seriesDescription != null) {
			String description = "";
			// A formatted series number such as "3" becomes the prefix "3: "; a null number adds
			// no prefix.
			String seriesNumber = series.getFormattedSeriesNumber();
			if(seriesNumber != null)
				seriesNumber += ": ";
			else
				seriesNumber = "";
			
			description = series.getSeriesDescription();
			// When the description is empty it falls back in this order: modality "KO" gives the
			// key-images label, a SeriesInstanceUID ending in "studystack" gives the all-images
			// label, and anything else gives either "" or the no-description label, as ResmdUtil
			// decides.
			if(StringUtil.isNullOrEmpty(description)){
				if(series.getModality().equals("KO"))
					description = context.getResources().getString(R.string.key_images);
				else if(series.getSeriesInstanceUID().endsWith("studystack"))
					description = context.getResources().getString(R.string.all_images);
				else
					if(ResmdUtil.useEmptyLabelForNoDescription(context))
						description = "";
					else
						description = context.getResources().getString(R.string.series_no_description);
			}
			viewHolder.seriesDescription.setText(seriesNumber + description);
		}
		
		if (viewHolder.seriesModality != null) {
			if (series.getModality() == null) 
				viewHolder.seriesModality.setText("");
			else
				viewHolder.seriesModality.setText(series.getModality());
		}

		// Shows a count such as "(12)"; a null count or the string "0" leaves the field blank.
		if (viewHolder.numberOfInstances != null) {
			String numberOfInstances = "";
			if (series.getNumberOfSeriesRelatedInstances() != null && 
					!series.getNumberOfSeriesRelatedInstances().equals("0"))
				numberOfInstances = String.format("(%1$s)", series.getNumberOfSeriesRelatedInstances());
			viewHolder.numberOfInstances.setText(numberOfInstances);
		}
		
		// The KO marker appears only when the series reports a KO instance and is hidden
		// otherwise.
		if (viewHolder.KOReferenceIcon != null) {
			if (series.HasKOInstance()) {
				viewHolder.KOReferenceIcon.setImageBitmap(koIconBitmap);
				viewHolder.KOReferenceIcon.setVisibility(View.VISIBLE);
			}			
			else {
				viewHolder.KOReferenceIcon.setVisibility(View.GONE);
			}			
		}
		
		// Icon priority: an Instance gets the PDF icon, then KO modality (case-insensitive) gets
		// the KO thumbnail, then a "studystack" UID gets the stack icon, then the first volume's
		// own thumbnail is used when volumes exist.
		if (viewHolder.icon != null ) {
			
			if(series instanceof Instance){
				viewHolder.icon.setImageBitmap(pdfIconBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}
			else if(series.getModality().equalsIgnoreCase("KO")){
				viewHolder.icon.setImageBitmap(koThumbnailBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}
			else if(series.getSeriesInstanceUID().endsWith("studystack")){
				viewHolder.icon.setImageBitmap(stackIconBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}
			else if(series.getResmdVolumeArrayList().size() > 0){
				viewHolder.icon.setImageBitmap(series.getResmdVolumeArrayList().get(0).getThumbnailBitmap());
				viewHolder.icon.setVisibility(View.VISIBLE);
			}
			else{
				// INVISIBLE rather than GONE keeps the icon's space, so text columns stay aligned
				// with rows that do have an icon.
				viewHolder.icon.setVisibility(View.INVISIBLE);
			}
		}
		
		// Both helpers re-read the holder from the view's tag, so they must run after the tag is
		// set on creation.
		showHideSplitViewButtonsAndHighlightSelected(series, view, childPosition);
		showHideVolumeIcon(series, view);
		
		return view;
	}
	
	/**
	 * Fills a row for non-DICOM data. The name goes into the institution field and the MIME type
	 * into the modality field. The item always counts as one instance.
	 */
	private View getNonDicomDataView(NonDicomData nonDicomData,
			final View convertView, int childPosition, ViewGroup parent) {

		View view = convertView;
		ResmdSeriesViewHolder viewHolder;

		if(view == null)
			view = createSeriesChildView(nonDicomData, childPosition, parent);
		else if(view.getTag() == null)
			view = createSeriesChildView(nonDicomData, childPosition, parent);
		
		viewHolder = (ResmdSeriesViewHolder) view.getTag();
		
		if (viewHolder.seriesDateTime != null) {
			String seriesDate = DicomUtilities.formatDateString(context.getApplicationContext(), nonDicomData.getDate());
			String seriesTime = DicomUtilities.formatTimeString(context.getApplicationContext(), nonDicomData.getTime());
			
			if ( (StringUtil.isNullOrEmpty(seriesDate)) && (StringUtil.isNullOrEmpty(seriesTime)) )
				viewHolder.seriesDateTime.setText("");
			else {				
				viewHolder.seriesDateTime.setText(String.format("%1$s %2$s", seriesDate, seriesTime));				
			}
		}
		
		if (viewHolder.institutionName != null) {
			
			if (StringUtil.isNullOrEmpty(nonDicomData.getName()))
				viewHolder.institutionName.setText("");
			else {			
				viewHolder.institutionName.setText(nonDicomData.getName());		
			}
		}

		if (viewHolder.seriesDescription != null) {
			String description = "";
			
			description = nonDicomData.getDescription();
			if(StringUtil.isNullOrEmpty(description)){
				viewHolder.seriesDescription.setText("");
			} else {
				viewHolder.seriesDescription.setText(description);
			}
		}
		
		if (viewHolder.seriesModality != null) {
			if (nonDicomData.getMimeType() == null) 
				viewHolder.seriesModality.setText("");
			else
				viewHolder.seriesModality.setText(nonDicomData.getMimeType());
		}

		if (viewHolder.numberOfInstances != null) {			
				viewHolder.numberOfInstances.setText("(1)");
		}
		
		// Non-DICOM rows never show the KO marker or the volume arrow, and both are reset here
		// because the view may be recycled.
		viewHolder.KOReferenceIcon.setVisibility(View.GONE);
		
		if (viewHolder.icon != null ) {
			
			// MIME types are compared case-insensitively. "image/jpg" and "image/jpeg" share one
			// icon, as do "image/tif" and "image/tiff"; "video/mp4" gets the video icon, and every
			// other type gets the unsupported icon.
			if(nonDicomData.getMimeType().equalsIgnoreCase("image/png")){
				viewHolder.icon.setImageBitmap(pngIconBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}
			else if(nonDicomData.getMimeType().equalsIgnoreCase("image/jpg") || nonDicomData.getMimeType().equalsIgnoreCase("image/jpeg")){
				viewHolder.icon.setImageBitmap(jpgIconBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}
			else if(nonDicomData.getMimeType().equalsIgnoreCase("image/tif") ||nonDicomData.getMimeType().equalsIgnoreCase("image/tiff")){
				viewHolder.icon.setImageBitmap(tiffIconBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}
			else if(nonDicomData.getMimeType().equalsIgnoreCase("video/mp4")){
				viewHolder.icon.setImageBitmap(mpgIconBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}			
			else{
				viewHolder.icon.setImageBitmap(unsupportedIconBitmap);
				viewHolder.icon.setVisibility(View.VISIBLE);				
			}			
			
		}
		
		viewHolder.VolumeIcon.setVisibility(View.GONE);
		
		showHideSplitViewButtonsForNonDicomViewAndHighlightSelected(nonDicomData, view, childPosition);
		
		return view;
	}
	
	/**
	 * Uses the recycled view only when it is a TextView, because the label is set through a
	 * TextView cast. Any other convertView is replaced by a freshly inflated header.
	 */
	private View getHeaderView(Series series, final View convertView,  int childPosition, ViewGroup parent) {
		View view = convertView;
		if (view == null || !(view instanceof TextView)) {
			view = inflater.inflate(R.layout.sectional_list_header, null);
		}

		// The label comes from string resources by header type, not from the label stored in
		// addSectionHeaders.
		if(series instanceof ReportHeader)
			((TextView) view).setText(R.string.reports);
		else if (series instanceof SeriesHeader)
			((TextView) view).setText(R.string.series);
		else if (series instanceof OtherDataHeader)
			((TextView) view).setText(R.string.other_data);
		else
			((TextView) view).setText("");
			
		return view;
	}
	
	/**
	 * Inflates a data row and stores a filled view holder as its tag. The renderers treat a
	 * non-null tag as the sign that a convertView is a reusable data row.
	 */
	private View createSeriesChildView(Series series, int childPosition,
			ViewGroup parent) {
		
		View view = inflater.inflate(R.layout.drawer_series_list_row, null);

		ResmdSeriesViewHolder viewHolder = new ResmdSeriesViewHolder();
		viewHolder.seriesDateTime = (TextView) view.findViewById(R.id.series_date_time);
		viewHolder.institutionName = (TextView) view.findViewById(R.id.institution_name); 
	    viewHolder.seriesDescription = (TextView) view.findViewById(R.id.series_description);
	    viewHolder.numberOfInstances = (TextView) view.findViewById(R.id.series_instance_count);
	    viewHolder.seriesModality = (TextView) view.findViewById(R.id.series_modality);
	    viewHolder.icon = (ImageView) view.findViewById(R.id.rowicon);
	    viewHolder.KOReferenceIcon = (ImageView) view.findViewById(R.id.koicon);
	    viewHolder.VolumeIcon = (ImageView) view.findViewById(R.id.volumeicon);
	    viewHolder.splitViewImageButtons = (RelativeLayout) view.findViewById(R.id.series_split_view_image_btns);
	    viewHolder.left_top = (ImageButton) view.findViewById(R.id.series_split_left_top_image_btn);
	    viewHolder.right_bottom = (ImageButton) view.findViewById(R.id.series_split_right_bottom_image_btn);
	    
		// Set before returning so getTag in the renderers and helper methods always finds the
		// holder.
		view.setTag(viewHolder);
		
		return view;
	}
	
	/**
	 * Handles a tap on the whole row. closeDrawer starts true and selectedLayoutCell starts at -1,
	 * so a report tap closes the drawer with cell -1.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Series s = displayableStudyContentList.get(position);
		boolean closeDrawer = true;
		int selectedLayoutCell = -1;
		
		// Header rows are not selectable, so a tap on one does nothing.
		if( s instanceof ReportHeader || s instanceof SeriesHeader || s instanceof OtherDataHeader)
			return;
		
		if (s instanceof Report) {
			reportSelectionHandler.getReportSelectedCallback().execute(s);
		}
		else if (s instanceof NonDicomData) {
			// Non-DICOM data always opens in cell 0. The visualization-mode buttons are turned off
			// only for MIME types StudyContentUtil reports as supported.
			selectedLayoutCell = 0;
			nonDicomDataSelectionHandler.getNonDicomDataSelectedCallback().execute((NonDicomData)s);
			if(StudyContentUtil.isSupportedNonDicomDataType(((NonDicomData)s).getMimeType()))
				broadcastDisableVisualizationMode();
		}
		else if (s.getResmdVolumeArrayList().size() == 0) {
			// in split layout mode the drawer stays open
			if(LayoutUtil.getLayoutMode(framework).equals("Split")) {
				// Selection then happens through the split buttons, which onClick handles with an
				// explicit cell.
				closeDrawer = false;
			}
			else{
				selectedLayoutCell = 0;
				// A series with no volumes is passed whole to the series callback, which decides
				// how to load it.
				seriesSelectionHandler.getSeriesSelectedCallback().execute(s);
			}
		}
		else if (s.getResmdVolumeArrayList().size() < 2) {
			// in split layout mode the drawer stays open
			if(LayoutUtil.getLayoutMode(framework).equals("Split")) {
				closeDrawer = false;
			}
			else {			
				selectedLayoutCell = 0;
				// With exactly one volume, the volume, study UID and repository name are passed to
				// the volume callback in a map under these exact keys.
				ResmdVolume vol = s.getResmdVolumeArrayList().get(0);
				Map<String, Object> volumeSelectionParams = new HashMap<String, Object>();
				volumeSelectionParams.put("resmdvolume", vol);
				volumeSelectionParams.put("StudyInstanceUID", s.getStudyInstanceUID());
				volumeSelectionParams.put("RepositoryName", s.getRepositoryName());
				volumeSelectionHandler.getVolumeSelectedCallback().execute(volumeSelectionParams);
			}	
		}
		else {

			// Two or more volumes open a second list: a VolumeListDisplayAdapter for this series
			// is handed to the drawer pager, and the pager switches to the volumes page while the
			// drawer stays open.
			VolumeListDisplayAdapter volumeListDisplayAdapter = new VolumeListDisplayAdapter(context, 
											identifierForStudy,
											s,
											framework, 
											layoutView, 
											dataLoader);
			Activity resmdActivity = ((Activity)context);
			ViewPager drawerViewPager = (ViewPager) resmdActivity.findViewById(R.id.drawer_viewpager);
			// Assumes the pager's adapter is a DrawerPagerAdapter; any other adapter type throws
			// ClassCastException.
			DrawerPagerAdapter drawerPagerAdapter = (DrawerPagerAdapter) drawerViewPager.getAdapter();
			
			drawerPagerAdapter.setVolumeListDisplayAdapter(volumeListDisplayAdapter);
			// Runs after the new adapter is set, so the reset volume list shows this series'
			// volumes.
			drawerPagerAdapter.forceResetVolumeListView();
			drawerViewPager.setCurrentItem(ResmdDrawerUtil.DrawerPage.VolumesPage.getPageNumber());		
			closeDrawer = false;
		}			
				
		if (closeDrawer) {
			closeDrawer(selectedLayoutCell);
		}
	}
	
	/**
	 * Handles the split-view buttons only. left_top maps to cell 0 and right_bottom to cell 1; any
	 * other view keeps -1.
	 */
	@Override
	public void onClick(View view) {
		int selectedLayoutCell = -1;
		
		if (view.getId() == R.id.series_split_left_top_image_btn) {
			selectedLayoutCell = 0;
		}
		else if (view.getId() == R.id.series_split_right_bottom_image_btn) {
			selectedLayoutCell = 1;
		}

		// The position tag is written in the showHide helpers together with the click listener, so
		// every button that reaches here carries one. It indexes displayableStudyContentList,
		// header slots included.
		Integer position = (Integer) view.getTag(R.id.position_in_adapterview_list);
		Series s = displayableStudyContentList.get(position);
		Map<String, Object> params = new HashMap<String, Object>();
		
		if (s instanceof NonDicomData) {
			params.put("nonDicomData", s);
			params.put("layoutCell", selectedLayoutCell);
			params.put("identifierForStudy", identifierForStudy);
			nonDicomDataSelectionHandler.getSplitViewNonDicomDataSelectedCallback().execute(params);
			// Visualization modes are turned off only for a supported MIME type opened in cell 0;
			// opening it in cell 1 leaves them alone.
			if(StudyContentUtil.isSupportedNonDicomDataType(((NonDicomData)s).getMimeType()) && selectedLayoutCell == 0)
				broadcastDisableVisualizationMode();
		}
		else {
			// Series rows pass the whole series, its target cell and the study identifier under
			// these keys to the split-view series callback.
			params.put("series", s);
			params.put("layoutCell", selectedLayoutCell);
			params.put("identifierForStudy", identifierForStudy);
			seriesSelectionHandler.getSplitViewSeriesSelectedCallback().execute(params);
		}
		// The drawer always closes after a split-button click, unlike onItemClick in Split mode.
		closeDrawer(selectedLayoutCell);
	}
	
	/**
	 * Does not close anything itself. It announces the selected lists and cell, then signals
	 * completion through VolumeSelectionCompleteBroadcaster.
	 */
	private void closeDrawer(int selectedLayoutCell) {

		// sendBroadcastSync runs the receivers before returning, so they have handled
		// SwitchSeriesList before the completion broadcaster runs.
		broadcastSwitchSelectedSeriesList(selectedLayoutCell);
		new VolumeSelectionCompleteBroadcaster(context).execute(null);
	}
	
	private void broadcastDisableVisualizationMode(){
		Intent disableModes = new Intent("TurnOffVisualizationModeButtons");
		LocalBroadcastManager.getInstance(context).sendBroadcast(disableModes);
	}
	
	/**
	 * Sends the original source lists, not the displayable list, so receivers get no header items.
	 * Null or empty lists are left out of the intent rather than sent as empty extras.
	 */
	private void broadcastSwitchSelectedSeriesList(int selectedLayoutCell) {
		Intent switchSeries = new Intent("SwitchSeriesList");		
		switchSeries.putExtra("UniqueHashForStudy", identifierForStudy);
		// putParcelableArrayListExtra accepts only lists of Parcelable elements, so Series and
		// NonDicomData must be Parcelable for this to compile.
		if(seriesList != null && !seriesList.isEmpty())
			switchSeries.putParcelableArrayListExtra("SeriesList", seriesList);
		if(nonDicomDataList != null && !nonDicomDataList.isEmpty())
			switchSeries.putParcelableArrayListExtra("NonDicomDataList", nonDicomDataList);
		if(koReferencedInstances != null && !koReferencedInstances.isEmpty()){
			// The set is copied into an ArrayList because Intent only takes a list for string
			// collections.
			ArrayList<String> refList = new ArrayList<String>(koReferencedInstances);			
			switchSeries.putStringArrayListExtra("KOReferenceInstanceList", refList);
		}		
		// -1 reaches receivers when the selection came from a report tap.
		switchSeries.putExtra("LayoutCell", selectedLayoutCell);
		
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(switchSeries);		
	}
		
	/**
	 * The arrow is set on every call and shown only for more than one volume, the same threshold
	 * at which onItemClick opens the volume list instead of loading directly.
	 */
	private void showHideVolumeIcon(Series series, View view) {
		ResmdSeriesViewHolder viewHolder = (ResmdSeriesViewHolder) view.getTag();
		viewHolder.VolumeIcon.setImageBitmap(volumeIconBitmap);
		
		viewHolder.VolumeIcon.setVisibility(View.GONE);
		if (series.getResmdVolumeArrayList().size() > 1) {
			viewHolder.VolumeIcon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets the row background and hides the split buttons first, because a recycled row may
	 * still carry another item's highlight or buttons.
	 */
	private void showHideSplitViewButtonsAndHighlightSelected(Series series, View view, int positionInDisplayableList) {

		ResmdSeriesViewHolder viewHolder = (ResmdSeriesViewHolder) view.getTag();
		view.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
		viewHolder.splitViewImageButtons.setVisibility(View.GONE);
		
		// highlight series if at least one of its volumes is selected 
		for (int i = 0; i < series.getResmdVolumeArrayList().size(); i++) {
			// One loaded volume is enough to give the whole row the selected border, so the loop
			// stops at the first match.
			ResmdVolume volume = series.getResmdVolumeArrayList().get(i);
			if (StudyContentUtil.isLoadedVolume(framework, layoutView, volume.getName()) != StudyContentUtil.VolumeLocation.NotSelected) {
				AndroidCompatibilityUtil.setBackground(view,
						context.getResources().getDrawable(R.drawable.selected_volume_border));
				break;
			}
		}
		
		// Split buttons are offered only for series with zero or one volume; series with more
		// volumes go through the volume list instead.
		if ((series.getResmdVolumeArrayList().size() <= 1)) {
			StudyContentUtil.VolumeLocation viewWithVolume = StudyContentUtil.VolumeLocation.NotSelected;		
			if (series.getResmdVolumeArrayList().size() > 0) {
				ResmdVolume resmdVolume = series.getResmdVolumeArrayList().get(0);
				viewWithVolume = StudyContentUtil.isLoadedVolume(framework, layoutView, resmdVolume.getName());
			}
			// Outside "Split" layout mode the buttons stay hidden from the reset above.
			if (LayoutUtil.getLayoutMode(framework).equals("Split")) {
				viewHolder.splitViewImageButtons.setVisibility(View.VISIBLE);
				// Landscape shows side-by-side icons and every other orientation shows stacked
				// icons, matching how the two cells are laid out.
				if (isLandscapeOrientation()) {
					viewHolder.left_top.setImageResource(R.drawable.side_by_side_left);
					viewHolder.right_bottom.setImageResource(R.drawable.side_by_side_right);
				}
				else { // portrait
					viewHolder.left_top.setImageResource(R.drawable.stacked_top);
					viewHolder.right_bottom.setImageResource(R.drawable.stacked_bottom);	
				}
				// The tags and listener are rewritten on every render, so a recycled button always
				// points at its current position.
				viewHolder.left_top.setTag(R.id.selection_type, context.getResources().getString(R.string.series_selection));
				viewHolder.left_top.setTag(R.id.position_in_adapterview_list, positionInDisplayableList);
				viewHolder.left_top.setOnClickListener(this);				
				viewHolder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
				AndroidCompatibilityUtil.setBackground(viewHolder.left_top, null);
				viewHolder.right_bottom.setTag(R.id.selection_type, context.getResources().getString(R.string.series_selection));
				viewHolder.right_bottom.setTag(R.id.position_in_adapterview_list, positionInDisplayableList);
				viewHolder.right_bottom.setOnClickListener(this);				
				viewHolder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
				AndroidCompatibilityUtil.setBackground(viewHolder.right_bottom, null);
				// The cell holding the volume gets the pressed gradient and the other cell gets
				// the selected colour; BothSides marks both buttons.
				if (viewWithVolume != StudyContentUtil.VolumeLocation.NotSelected) {
					switch (viewWithVolume) {
					case LeftOrTop:
						AndroidCompatibilityUtil.setBackground(viewHolder.left_top,
								context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						viewHolder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
						break;
					case RightOrBottom:	
						viewHolder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
						AndroidCompatibilityUtil.setBackground(viewHolder.right_bottom,
								context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						break;
					case BothSides:
						AndroidCompatibilityUtil.setBackground(viewHolder.left_top,
								context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						AndroidCompatibilityUtil.setBackground(viewHolder.right_bottom,
								context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						break;
					default:	
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the series version for non-DICOM data. Selection is looked up by the item's URL
	 * instead of by volume name, and the buttons are shown in Split mode whatever the item holds.
	 */
	private void showHideSplitViewButtonsForNonDicomViewAndHighlightSelected(NonDicomData nonDicomData, View view, int positionInDisplayableList) {
		ResmdSeriesViewHolder viewHolder = (ResmdSeriesViewHolder) view.getTag();
		StudyContentUtil.VolumeLocation viewWithNonDicomData;

		view.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
		viewHolder.splitViewImageButtons.setVisibility(View.GONE);
		// Any location other than NotSelected gives the row the selected border, same as a loaded
		// volume does for a series.
		viewWithNonDicomData = StudyContentUtil.isSelectedNonDicomData(framework, layoutView, nonDicomData.getUrl());
		
		if (viewWithNonDicomData != StudyContentUtil.VolumeLocation.NotSelected ){
			view.setBackground(
					context.getResources().getDrawable(R.drawable.selected_volume_border));			
		}
			
		if (LayoutUtil.getLayoutMode(framework).equals("Split")) {
			viewHolder.splitViewImageButtons.setVisibility(View.VISIBLE);
			if (isLandscapeOrientation()) {
				viewHolder.left_top.setImageResource(R.drawable.side_by_side_left);
				viewHolder.right_bottom.setImageResource(R.drawable.side_by_side_right);
			}
			else { // portrait
				viewHolder.left_top.setImageResource(R.drawable.stacked_top);
				viewHolder.right_bottom.setImageResource(R.drawable.stacked_bottom);	
			}
			viewHolder.left_top.setTag(R.id.selection_type, context.getResources().getString(R.string.series_selection));
			viewHolder.left_top.setTag(R.id.position_in_adapterview_list, positionInDisplayableList);
			viewHolder.left_top.setOnClickListener(this);				
			viewHolder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
			AndroidCompatibilityUtil.setBackground(viewHolder.left_top, null);
			viewHolder.right_bottom.setTag(R.id.selection_type, context.getResources().getString(R.string.series_selection));
			viewHolder.right_bottom.setTag(R.id.position_in_adapterview_list, positionInDisplayableList);
			viewHolder.right_bottom.setOnClickListener(this);				
			viewHolder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
			AndroidCompatibilityUtil.setBackground(viewHolder.right_bottom, null);
			// Rechecked after the button backgrounds are cleared, and the result decides which
			// button is marked as pressed.
			viewWithNonDicomData = StudyContentUtil.isSelectedNonDicomData(framework, layoutView, nonDicomData.getUrl());
			if (viewWithNonDicomData != StudyContentUtil.VolumeLocation.NotSelected) {
				switch (viewWithNonDicomData) {
				case LeftOrTop:
					AndroidCompatibilityUtil.setBackground(viewHolder.left_top, 
							context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
					viewHolder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
					break;
				case RightOrBottom:	
					viewHolder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
					AndroidCompatibilityUtil.setBackground(viewHolder.right_bottom,
							context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
					break;
				case BothSides:
					AndroidCompatibilityUtil.setBackground(viewHolder.left_top, 
							context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
					AndroidCompatibilityUtil.setBackground(viewHolder.right_bottom,
							context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
					break;
				default:	
					break;
				}
			}
		}		
	}
	
	/**
	 * Reads the current configuration on each call, so rows drawn after a rotation pick the
	 * matching button icons.
	 */
	private boolean isLandscapeOrientation() 
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
