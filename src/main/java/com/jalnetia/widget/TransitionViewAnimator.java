/*
 * Adds horizontal slide transitions to a ViewAnimator. Moving forward slides the current child out
 * to the left while the next enters from the right, and moving back does the reverse. Each
 * constructor builds four TranslateAnimations once and gives them a shared 500 ms duration and an
 * accelerate-decelerate interpolator. Every navigation call first installs the in/out pair for its
 * direction and then delegates to the superclass. The two-argument setDisplayedChild can clear
 * both animations for an instant switch.
 */
package com.jalnetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class TransitionViewAnimator extends ViewAnimator
{
	/**
	 * The "Left" pair moves content leftward: outLeft goes from 0 to -1 parent width, and inLeft
	 * comes from +1 to 0.
	 */
	private final Animation outLeftAnimation;
	private final Animation outRightAnimation;
	private final Animation inLeftAnimation;
	private final Animation inRightAnimation;
	/**
	 * Mirrors the duration last pushed to the four animations; getDuration reads only this field.
	 */
	private long durationMillis;
	
	public TransitionViewAnimator(Context context)
	{
        super(context);
        // Arguments are fromX, toX, fromY, toY as fractions of the parent's size; Y stays 0, so
        // only horizontal motion occurs.
        this.outLeftAnimation  = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);

        this.outRightAnimation = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);

        this.inLeftAnimation   = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);

        this.inRightAnimation  = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                                     Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);
        // Must run after all four animations are assigned, because both setters dereference them.
        this.setDuration(500);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Constructor used for XML inflation; it repeats the same animation setup as the context-only
     * constructor.
     */
    public TransitionViewAnimator(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.outLeftAnimation  = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);

        this.outRightAnimation = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);

        this.inLeftAnimation   = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);

        this.inRightAnimation  = new TranslateAnimation(
                                     Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                                     Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f);
        this.setDuration(500);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * The same interpolator instance is set on all four animations.
     */
    protected void setInterpolator(Interpolator i)
    {
        this.outLeftAnimation.setInterpolator(i);
        this.outRightAnimation.setInterpolator(i);
        this.inRightAnimation.setInterpolator(i);
        this.inLeftAnimation.setInterpolator(i);
    }
    
    public long getDuration()
    {
    	return this.durationMillis;
    }
    
    /**
     * Updates the stored value and all four animations together so they stay in sync.
     */
    public void setDuration(long duration)
    {
    	this.durationMillis = duration;
    	this.outLeftAnimation.setDuration(duration);
        this.outRightAnimation.setDuration(duration);
        this.inLeftAnimation.setDuration(duration);
        this.inRightAnimation.setDuration(duration);
    }

    private void animateLeft()
    {
        this.setInAnimation(this.inLeftAnimation);
        this.setOutAnimation(this.outLeftAnimation);
    }

    private void animateRight()
    {
        this.setInAnimation(this.inRightAnimation);
        this.setOutAnimation(this.outRightAnimation);
    }

    /**
     * Going back uses the right pair, so the previous child enters from the left.
     */
    public void showPrevious()
    {
        this.animateRight();
        super.showPrevious();
    }

    public void showNext()
    {
        this.animateLeft();
        super.showNext();
    }

    public void setDisplayedChild(int whichChild)
    {
        // Example: showing child 3 and asking for 1 picks the right pair; an equal or higher index
        // picks the left pair.
        if(this.getDisplayedChild() > whichChild)
            this.animateRight();
        else
            this.animateLeft();

        super.setDisplayedChild(whichChild);
    }
    
    public void setDisplayedChild(int whichChild, boolean animate)
    {
    	if(animate)
    	{
    		// Delegates to the one-argument overload, which picks the direction.
    		this.setDisplayedChild(whichChild);
    	}
    	else
    	{
    		// Nulling both animations makes the switch instant; they stay null until the next
    		// navigation call installs a pair again.
    		this.setInAnimation(null);
    		this.setOutAnimation(null);
    		super.setDisplayedChild(whichChild);
    	}
    }
}
