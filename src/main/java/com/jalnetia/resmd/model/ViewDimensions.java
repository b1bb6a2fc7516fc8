package com.jalnetia.resmd.model;

public class ViewDimensions
{
    public int width;
    public int height;

    public ViewDimensions(int width, int height){
    	this.width = width;
        this.height = height;
    }
    
    /**
     * Does not read this instance's fields. A zero view width or height divides to infinity or
     * NaN.
     */
    public ViewDimensions getViewDimensionsThatFitToContainer(ViewDimensions viewDimensions, ViewDimensions containerDimensions) {
        // Returns the largest dimensions with the same aspect ratio as viewDimensions that fit into
        // containerDimensions.
       
    	float viewWidth = viewDimensions.width;
        float viewHeight = viewDimensions.height;
        float containerWidth = containerDimensions.width;
        float containerHeight = containerDimensions.height;
        
    	// Scale image width and height to fit container size
        float ratio = Math.min(containerWidth / viewWidth, containerHeight / viewHeight);
        
        // Round both dimensions up
        int newViewWidth = (int)(Math.ceil(viewWidth * ratio));
        // Rounding up can go one pixel past the container when the ratio product lands just above
        // an integer, so the result may not fit exactly.
        int newViewHeight = (int)(Math.ceil(viewHeight * ratio));

        return new ViewDimensions(newViewWidth, newViewHeight);
    }
}
