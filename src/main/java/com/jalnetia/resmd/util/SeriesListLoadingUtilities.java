package com.jalnetia.resmd.util;

import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.SeriesDateTimeComparator;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to perform some routine work that is needed when series are loaded. 
 */ 
public class SeriesListLoadingUtilities {
    /**
     * Insertion order is kept, so normal series come out in the order they were found.
     */
    private Map<String, Series> foundSeriesMap = new LinkedHashMap<String, Series>();
    private List<Instance> foundReportList = new ArrayList<Instance>();
    private List<TextReport> foundTextReportList = new ArrayList<TextReport>();
    private List<Report> foundStructuredReportList = new ArrayList<Report>();
    private HashSet<String> koReferencedSeriesList = new HashSet<String>();
    private Map<String, String> numReferencesForEachKOSeries = new HashMap<String, String>();

    private boolean loadEncapsulatedPdfReports;
    private List<Series> seriesList;

    /**
     * The builder's collections are taken by reference, so the caller's lists and map are changed
     * in place.
     */
    private SeriesListLoadingUtilities(Builder builder){
        this.loadEncapsulatedPdfReports = builder.loadEncapsulatedPdfReports;
        this.foundReportList = builder.foundReportList;
        this.foundTextReportList = builder.foundTextReportList;
        this.foundStructuredReportList = builder.foundStructuredReportList;
        this.koReferencedSeriesList = builder.koReferencedSeriesList;
        this.numReferencesForEachKOSeries = builder.numReferencesForEachKOSeries;
        this.seriesList = builder.seriesList;
        this.foundSeriesMap = builder.foundSeriesMap;
    }
    
    /**
     * Iterates through the list of structured reports and determines if each text or URL report is a RIS report.
     * If so it marks the variable isRISReport to be true. Otherwise keep it unchanged.
     */
    public void markRISReports(){
        if (foundStructuredReportList != null)
        {
            for (Report report : foundStructuredReportList) {
                if (report instanceof TextReport || report instanceof URLReport) {
                    // Compares against the enum name, which is the exact string "RIS".
                    if (report.getReportType() != null && report.getReportType().equals(ReportType.RIS.name())) {

                        report.setIsRISReport(true);

                    }
                }
            }
        }
    }
    
    /**
     * Iterate through the series list: set the number of related instances of each Key object series
     * and set the hasKoInstance flag on each series that is referenced by a Key object.
     */
    public void markKOInstances(){
        // Each series is matched by its series instance UID against the KO reference data.
        if (seriesList != null){
        	for (Series series : seriesList){
		        if (numReferencesForEachKOSeries != null && numReferencesForEachKOSeries.containsKey(series.getSeriesInstanceUID())){
		        	series.setNumberOfSeriesRelatedInstances(numReferencesForEachKOSeries.get(series.getSeriesInstanceUID()));
		        }
	            if (koReferencedSeriesList != null && koReferencedSeriesList.contains(series.getSeriesInstanceUID())){
	                series.setHasKOInstance(true);
	            }
        	}
        }

    }
    
    public void sortReportLists(){
        /*Sort the reportList by date and time*/
        SeriesDateTimeComparator seriesDateTimeComparator = new SeriesDateTimeComparator();

        if (foundReportList != null)
        {
            Collections.sort(foundReportList, seriesDateTimeComparator);

        }
        if(foundTextReportList != null)
        {
            Collections.sort(foundTextReportList , seriesDateTimeComparator);
        }
        if(foundStructuredReportList != null)
        {
            Collections.sort(foundStructuredReportList, seriesDateTimeComparator);
        }

    }

    /**
     * Removes SR series and KO series whose reference count is the string "0"; the iterator is
     * used so entries can be removed during the loop.
     */
    public void removeSR_KOSeries(){
        final Iterator<Map.Entry<String,Series>> iter = foundSeriesMap.entrySet().iterator();

        while (iter.hasNext())
        {
            Map.Entry<String,Series> entry = iter.next();
            if (entry.getValue().getModality() != null){
                if (entry.getValue().getModality().equals("SR")){
                    iter.remove();
                    // Skips the KO check because the entry is already gone.
                    continue;
                }
            }

            if(numReferencesForEachKOSeries != null && numReferencesForEachKOSeries.containsKey(entry.getKey())){
                // Counts are strings, so only an exact "0" removes the entry; "00" would stay.
                if(numReferencesForEachKOSeries.get(entry.getKey()).equals("0")){
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * This is called after querying the series or instances and processing those results. 
     * It just combines the different series results into one series list. 
     * The reports are added to the series list first, then the remaining normal series.
     */
    public void processSeriesLoadingTaskResults(){
        
        //sort report list by date
        sortReportLists();
        
        //determine if the text report is RIS report or not (RIS = Radiology Information Systems) 
        markRISReports();
        
        //we want to skip on displaying the key object presentation/selection SR instances. They're handled differently.
        removeSR_KOSeries(); 
        
        /*First add Report Series */
        if(foundStructuredReportList != null){

            // seriesList must be non-null here, since items are added without a check.
            for(Report report : foundStructuredReportList){
                seriesList.add(report);
                // Each report's series is taken out of the map so it is not added a second time as
                // a normal series.
                foundSeriesMap.remove(report.getSeriesInstanceUID());
                report.setNumberOfSeriesRelatedInstances("0");
            }
        }
        
        if (foundTextReportList != null){
            for(TextReport report : foundTextReportList){
                seriesList.add(report);
                report.setNumberOfSeriesRelatedInstances("0");
                foundSeriesMap.remove(report.getSeriesInstanceUID());
            }
        }
        
        if (foundReportList != null){
            // Encapsulated PDF series are always dropped from the normal list, and are shown as
            // reports only when the flag is set.
            for(Instance report : foundReportList){
                if (loadEncapsulatedPdfReports){
                    seriesList.add(report);
                    report.setEncapsulatedPdf(true); //Mark it as encapsulatedPdf so we know to display report icon
                    report.setNumberOfSeriesRelatedInstances("0");
                }
                foundSeriesMap.remove(report.getSeriesInstanceUID());
            }
        }
        
        //finally, add in the normal series
        List<Series> foundSeriesList = new ArrayList<Series>(foundSeriesMap.values());
        seriesList.addAll(foundSeriesList);
        
        //associate these series with their related instances
        markKOInstances();//associate the found series with their related instances
    }
    
    
    public static class Builder{

        private boolean loadEncapsulatedPdfReports;
        private List<Series> seriesList;
        private Map<String, String> numReferencesForEachKOSeries;
        /**
         * Stored by the builder but never passed on to the utility.
         */
        private HashSet<String> koReferencedInstances;
        private HashSet<String> koReferencedSeriesList;
        private List<Report> foundStructuredReportList;
        private List<TextReport> foundTextReportList;
        private List<Instance> foundReportList;
        private Map<String, Series> foundSeriesMap;


        public Builder(){

        }

        public Builder loadEncapsulatedPdfReports(boolean loadEncapsulatedPdfReports){
            this.loadEncapsulatedPdfReports = loadEncapsulatedPdfReports;
            return this;
        }

        public Builder foundSeriesMap(Map<String, Series> foundSeriesMap){
            this.foundSeriesMap = foundSeriesMap;
            return this;
        }

        public Builder foundReportList(List<Instance> foundReportList){
            this.foundReportList = foundReportList;
            return this;
        }

        public Builder foundTextReportList(List<TextReport> foundTextReportList){
            this.foundTextReportList = foundTextReportList;
            return this;
        }


        public Builder foundStructuredReportList(List<Report> foundStructuredReportList){
            this.foundStructuredReportList = foundStructuredReportList;
            return this;
        }

        public Builder koReferencedSeriesList(HashSet<String> koReferencedSeriesList){
            this.koReferencedSeriesList = koReferencedSeriesList;
            return this;
        }

        public Builder koReferencedInstances(HashSet<String> koReferencedInstances){
            this.koReferencedInstances = koReferencedInstances;
            return this;
        }

        public Builder numReferencesForEachKOSeries(Map<String, String> numReferencesForEachKOSeries){
            this.numReferencesForEachKOSeries = numReferencesForEachKOSeries;
            return this;
        }

        public Builder seriesList(List<Series> seriesList){
            this.seriesList = seriesList;
            return this;
        }

        public SeriesListLoadingUtilities build(){
            return new SeriesListLoadingUtilities(this);
        }
    }
    
    enum ReportType {
        RIS;
    }
}
