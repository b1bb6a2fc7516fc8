package com.jalnetia.resmd.layout;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnetia.resmd.IResMDView;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.ResMDView;
import com.jalnetia.resmd.base.R;
import com.jalnetia.view.gestures.SingleTapGestureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;

import calrinor.event.EmptyArgs;
import calrinor.event.EventArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlUtility;

/**
 * Representation of the "Layout" element of the ResMD view module session
 * manager
 */
public class LayoutView extends ViewGroup implements SingleTapGestureListener {
	private static final String TAG = "LayoutView";
	public static final String RESMD_VIEW_TAG = "ResMDView";
	public static final String RESMD_CLIENT_VIEW_TAG = "ResMDClientView";

	/**
	 * 
	 * Used to register for ViewSize changed events
	 * The ViewSize event is fired when the size of the layout view changes
	 *
	 */
	public class ViewSizeEventArgs implements EventArgs {
		/**
		 * The new width of the view
		 */
		public final int newWidth;
		/**
		 * The new height of the view
		 */
		public final int newHeight;
		/**
		 * THe old width of the view
		 */
		public final int oldWidth;
		/**
		 * The old height of the view
		 */
		public final int oldHeight;

		/**
		 * Create new ViewSizeEventArgs
		 * @param newWidth - new view width
		 * @param newHeight - new view height
		 * @param oldWidth - old view width
		 * @param oldHeight - old view height
		 */
		public ViewSizeEventArgs(int newWidth, int newHeight, int oldWidth,
				int oldHeight) {
			this.newWidth = newWidth;
			this.newHeight = newHeight;
			this.oldWidth = oldWidth;
			this.oldHeight = oldHeight;
		}
	}

	private ResMDFramework framework;
	private ResMDView.Mode currentMode = ResMDView.Mode.Mode2D;
	private float aspectRatio;
	protected ArrayList<ImageCell> cells = new ArrayList<ImageCell>();
	private ViewListManager viewListManager;
	private boolean collaborationHostAllowsInteraction;
	private boolean interactionDisabled;
	private ResMDView.InteractionMode interactionMode;
	private SingleTapGestureListener singleTapGestureHandler;
	private final MultiCastEventHandler<EventHandler<ViewSizeEventArgs>, ViewSizeEventArgs> viewSizeChangedHandler = new MultiCastEventHandler<EventHandler<ViewSizeEventArgs>, ViewSizeEventArgs>();
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> layoutChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
	private transient EventHandler<ValueChangedEventArgs> layoutChangeHandler;

	/**
	 * Represents an individual cell in the layout
	 */
	protected class ImageCell {
		//The ResMD Cell Id
		private UUID cellId;
		//The ResMD view Id
		private UUID viewId;
		//The coordinates of this cell in the layout
		private double x0, x1, y0, y1;

		/**
		 * Create a new instance of the cell
		 * 
		 * @param cellId
		 * @param viewId
		 * @param x0
		 * @param x1
		 * @param y0
		 * @param y1
		 */
		public ImageCell(UUID cellId, UUID viewId, double x0, double x1,
				double y0, double y1) {
			this.cellId = cellId;
			this.viewId = viewId;
			this.x0 = x0;
			this.x1 = x1;
			this.y0 = y0;
			this.y1 = y1;
		}

		/**
		 * Gets the ResMD Cell Id
		 * 
		 * @return The cell Id
		 */
		public UUID getCellId() {
			return cellId;
		}

		/**
		 * Gets the ResMD View Id
		 * 
		 * @return The view Id
		 */
		public UUID getViewId() {
			return viewId;
		}

		/**
		 * Gets The the X0 cooridinate
		 * 
		 * @return The X0
		 */
		public double getX0() {
			return x0;
		}

		/**
		 * Gets The the X1 cooridinate
		 * 
		 * @return The X1
		 */
		public double getX1() {
			return x1;
		}

		/**
		 * Gets The the Y0 cooridinate
		 * 
		 * @return The Y0
		 */
		public double getY0() {
			return y0;
		}

		/**
		 * Gets The the Y1 cooridinate
		 * 
		 * @return The Y1
		 */
		public double getY1() {
			return y1;
		}
	}

	/**
	 * Represents the Left, Right, Top , and Bottom coordinates of the view
	 *
	 */
	protected class ViewBounds {
		/**
		 * The left position of this view
		 */
		public final int left;
		/**
		 * The right position of this view
		 */
		public final int right;
		/**
		 * The top position of this view
		 */
		public final int top;
		/**
		 * The bottom position of this view
		 */
		public final int bottom;

		/**
		 * create A new view bounds 
		 * @param cellBounds - the normalized cellbounds
		 * @param viewLayoutAttribs
		 */
		public ViewBounds(ImageCell cellBounds, ViewLayoutAttribs viewLayoutAttribs){
			 // Cell coordinates are normalized to 0..1 and scaled into the letter or pillar box. Y
			 // is flipped because the cell's y0/y1 run bottom-up while Android's top runs down, so
			 // y1 gives the top edge and y0 the bottom. For example, a height of 400 with y0=0.5,
			 // y1=1.0 and offsetY 0 gives top 0 and bottom 200.
			 left   =  ((int)(cellBounds.getX0() * viewLayoutAttribs.width )  + viewLayoutAttribs.offsetX);
			 right  = (int) (cellBounds.getX1() * viewLayoutAttribs.width )   + viewLayoutAttribs.offsetX;
			 top    = (int) (viewLayoutAttribs.height - cellBounds.getY1() * viewLayoutAttribs.height ) + viewLayoutAttribs.offsetY;
			 bottom = (int) (viewLayoutAttribs.height - cellBounds.getY0() * viewLayoutAttribs.height ) + viewLayoutAttribs.offsetY;
		}
	}
	
	
	protected class ViewLayoutAttribs {
		/**
		 * The width of the view
		 */
		public final int width;
		/**
		 * The height of the view
		 */
		public final int height;
		/**
		 * The X offset
		 */
		public final int offsetX;
		/**
		 * The Y offset
		 */
		public final int offsetY;
		
		public ViewLayoutAttribs(int width,int height,int offsetX,int offsetY){
			this.width = width;
			this.height = height;
			this.offsetX =offsetX;
			this.offsetY = offsetY;
		}
	}

	/**
	 * Called from the containing view to get the attributes used to layout (Size  and Offset)  the entire layout
	 * @param viewWidth - the width of the containing view
	 * @param viewHeight - the height of the containing view
	 * 
	 */
	protected ViewLayoutAttribs getViewLayoutAttribs(int viewWidth,
			int viewHeight) {
		// Starts with the full container size and only shrinks one dimension when an aspect ratio
		// is set. With aspectRatio 0 or below, the layout fills the whole view with no offset.
		int width = viewWidth;
		int height = viewHeight;
		float aspect = 0.0f;
		// A zero height would divide by zero, so aspect stays 0 here. Any positive aspectRatio
		// then takes the letter-box branch.
		if (height > 0) {
			aspect = viewWidth / (float) viewHeight;
		}
		int offsetX = 0;
		int offsetY = 0;

		if (this.aspectRatio > 0) {
			// correct resulting aspect
			if (aspect < this.aspectRatio) {
				// letter box
				height = Math.round((float) width / this.aspectRatio);
				// Centering uses this view's own height, not viewHeight. From onMeasure, that is
				// the previously laid-out size and can differ from maxHeight until the next layout
				// pass.
				offsetY = Math.round((float) (this.getHeight() - height) / 2.0f);
			} else {
				// pillar box
				width = Math.round((float) height * this.aspectRatio);
				offsetX = Math.round((float) (this.getWidth() - width) / 2.0f);
			}
			// Keeps the size at least 1 pixel when rounding a tiny container would give zero.
			if (width < 1)
				width = 1;
			if (height < 1)
				height = 1;
		}
		
		return new ViewLayoutAttribs(width,height,offsetX,offsetY);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int w, int h) {

		// Layout tools render in edit mode with no framework or cells, so positioning is skipped
		// there.
		if (!isInEditMode()) {
	
			ViewLayoutAttribs viewLayoutAttribs = getViewLayoutAttribs(getWidth(),getHeight());

			// Update the cells with new bounds
			for (int i = 0; i < getChildCount(); i++) {

				// Child i must match cells.get(i). The change handler adds one wrapper per cell in
				// the same order, so the two lists stay parallel.
				View imageCell = getChildAt(i);
				

				ImageCell cell = cells.get(i);
				ViewBounds viewBounds = new ViewBounds(cell, viewLayoutAttribs);
				
				imageCell.layout(viewBounds.left, viewBounds.top, viewBounds.right, viewBounds.bottom);
			}
			// Views are refreshed after each layout pass so their content matches the new cell
			// bounds.
			refresh();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		// This view takes whatever size the parent offers; the aspect ratio only affects the
		// children inside it.
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),resolveSize(maxHeight, heightMeasureSpec));
		
		ViewLayoutAttribs viewLayoutAttribs = getViewLayoutAttribs(maxWidth,maxHeight);

		// Update the cells with new bounds
		for (int i = 0; i < getChildCount(); i++) {

			View imageCell = getChildAt(i);
			ImageCell cell = cells.get(i);
			ViewBounds viewBounds = new ViewBounds(cell,viewLayoutAttribs);

			// Each wrapper is measured exactly to its cell rectangle so that the RelativeLayout
			// clips the view to that cell.
			imageCell.measure(
					MeasureSpec.makeMeasureSpec(viewBounds.right - viewBounds.left, MeasureSpec.EXACTLY) ,
					MeasureSpec.makeMeasureSpec(viewBounds.bottom - viewBounds.top, MeasureSpec.EXACTLY)
			);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		if (!isInEditMode()) {
			// The event is posted through the UI dispatcher and not raised during the size change
			// itself.
			UiDispatcherUtil.invoke(viewSizeChangedHandler, this,
					new ViewSizeEventArgs(w, h, oldW, oldH));
		}
	}

	/**
	 * Construct a new ResMDLayout View
	 * 
	 * @param context
	 * @param attrs
	 */
	public LayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			// The handler runs when the state manager reports "/Layout/Changed". It rebuilds the
			// cells and child wrappers from "/Layout/ImageCellList" in one pass.
			layoutChangeHandler = new EventHandler<ValueChangedEventArgs>() {

				@Override
				public void invoke(Object sender, ValueChangedEventArgs evtArgs) {
					// Get information about new layout, adjust # of view
					// cells
					// and change parent layout parameters.
					Element imageCellsTree = framework.getState()
							.getStateManager()
							.getTree("/Layout/ImageCellList");
					// Cells are rebuilt under a lock on the list so that readers locking the same
					// list never see it half cleared.
					synchronized (cells) {
						cells.clear();

						for (int i = 0; i < getChildCount(); i++) {
							View view = getChildAt(i);
							assert view instanceof RelativeLayout;
							RelativeLayout parent = (RelativeLayout) view;
							// Each ResMDView is detached from its old wrapper first, because a
							// view kept by ViewListManager can only be added to a new parent once
							// it has no parent.
							parent.removeAllViews();
						}
						removeAllViews();

						List<Element> cellElements = XmlUtility
								.getOrderedChildren(imageCellsTree, "ImageCell");

						HashSet<UUID> validViewIds = new HashSet<UUID>(
								cellElements.size());
						for (Element cellElement : cellElements) {
							UUID viewId = UUID.fromString(cellElement
									.getChildText("ViewGuid"));
							validViewIds.add(viewId);

							// A cell without a CellGuid uses its ViewGuid as its cell id.
							UUID cellId = viewId;
							if (cellElement.getChildText("CellGuid") != null) {
								cellId = UUID.fromString(cellElement
										.getChildText("CellGuid"));
							}

							double x0 = XmlUtility.getTextAs(Double.class,
									cellElement, "/x0");
							double x1 = XmlUtility.getTextAs(Double.class,
									cellElement, "/x1");
							double y0 = XmlUtility.getTextAs(Double.class,
									cellElement, "/y0");
							double y1 = XmlUtility.getTextAs(Double.class,
									cellElement, "/y1");
							// Cells keep the document order returned by getOrderedChildren. Index
							// 0 is the top-left cell that getSelectedView and getViewIdByIndex(0)
							// rely on.
							cells.add(new ImageCell(cellId, viewId, x0, x1, y0,
									y1));
						}

						// Views must exist for every referenced ViewGuid before the loop below
						// looks them up.
						viewListManager.createViews(validViewIds);

						for (ImageCell cell : cells) {

							// TODO : Add GraphicAnnotationManager here.

							// TODO : Lock in view here somewhere

							// Wrap inside a RelativeLayout so that the view will be clipped
							RelativeLayout viewLayout = new RelativeLayout(getContext());
							// Wrappers are added in the same order as cells, which keeps the child
							// index and cell index aligned for onLayout and onMeasure.
							addView(viewLayout);

							// getViewById never returns null for a non-null id. If createViews
							// found no entry in /ViewList, a hidden placeholder view is created.
							IResMDView view = viewListManager.getViewById(cell.getViewId());
							// Set properties of view
							view.attachSingleTapGestureRecognizer(LayoutView.this);
							view.setInteractionMode(interactionMode);
							view.setCollaborationHostAllowsInteraction(collaborationHostAllowsInteraction);
							view.setInteractionDisabled(interactionDisabled);
							view.setTag(RESMD_VIEW_TAG);

							RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							((LinearLayout)view).setLayoutParams(viewParams);
							viewLayout.addView(((LinearLayout)view));
						}
					}
					// A new layout pass is requested after the lock is released, so that measure
					// and layout place the new wrappers.
					LayoutView.this.requestLayout();

					UiDispatcherUtil.invoke(layoutChangedHandler,
							this, EmptyArgs.getInstance());
				}
			};
		}

	}

	/**
	 * Sets whether the view is interactive
	 * 
	 * @param isInteractionDisabled
	 *            true if the user may not interact with the view
	 */
	public void setInteractionDisabled(boolean isInteractionDisabled) {
		this.interactionDisabled = isInteractionDisabled;
		// The value is stored even without a manager, so views created by a later layout change
		// pick it up.
		if (viewListManager != null) {
			final boolean interactionDisabled = isInteractionDisabled;
			this.viewListManager.forAllViews(new PerformViewAction() {
				@Override
				public void invoke(IResMDView view) {
					view.setInteractionDisabled(interactionDisabled);
				}
			});
		}
	}

	/**
	 * Sets whether the collaboration host allows interaction
	 * 
	 * @param canInteract
	 *            true if this participant is allowed to interact with the view
	 * 
	 */
	public void setCollaborationHostAllowsInteraction(boolean canInteract) {
		this.collaborationHostAllowsInteraction = canInteract;
		if (this.viewListManager != null) {
			final boolean canInteractFinal = canInteract;
			this.viewListManager.forAllViews(new PerformViewAction() {
				@Override
				public void invoke(IResMDView view) {
					view.setCollaborationHostAllowsInteraction(canInteractFinal);
				}
			});
		}
	}

	/**
	 * Gets the view mode (2d, 3d.etc)
	 * 
	 * @return The view mode
	 */
	public ResMDView.Mode getMode() {
		return currentMode;
	}

	private ResMDLayoutView layoutView;

	/**
	 * Sets the view mode and request and change the view on the server if
	 * necessary
	 * 
	 * @param viewMode
	 *            the view to use
	 * @param updateState
	 *            true will request the layout apply the view mode on the server
	 */
	public void setViewMode(ResMDView.Mode viewMode, boolean updateState) {
		currentMode = viewMode;

		if (updateState) {
			// Any mode not in the switch falls back to the one-by-one layout.
			String selectedLayoutName = LayoutTypes.OneByOne;
			HashMap<String, Object> cmdParams = new HashMap<String, Object>();
			switch (currentMode) {
			case Mode1X2:
				selectedLayoutName = LayoutTypes.OneByTwo;
				break;
			case Mode2X1:
				selectedLayoutName = LayoutTypes.TwoByOne;
				break;
			case Mode2D:
				selectedLayoutName = LayoutTypes.OneByOne;
				break;
			case Mode3D:
				selectedLayoutName = LayoutTypes.THREE_D_ONE_BY_ONE;
				break;
			case ModeMIPMPR:
				selectedLayoutName = LayoutTypes.MIPMPR_THICK_SLAB_ONE_BY_ONE;
				break;
			default:
				break;
			}
			
			cmdParams.put("RequestedLayoutName", selectedLayoutName);

			// The ViewGuid sent with the command is the top-left view id of the ResMDLayoutView
			// found by R.id.LayoutView inside this view's hierarchy.
			layoutView = (ResMDLayoutView) findViewById(R.id.LayoutView);
			cmdParams.put("ViewGuid", layoutView.getTopLeftViewId());
			this.framework.getWebClient().queueCommand("ChangeLayout",
					cmdParams);
		}
	}

	/**
	 * Sets the layoutViews aspect ratio
	 * 
	 * @param aspectRatio
	 *            the aspect ratio to use
	 */
	public void setAspectRatio(float aspectRatio) {
		// Very small changes are ignored, so re-sending the same ratio does not trigger a relayout
		// loop.
		if (Math.abs(this.aspectRatio - aspectRatio) > 0.0001) {
			this.aspectRatio = aspectRatio;
			requestLayout();
		}
	}

	/**
	 * Refresh all of the views
	 */
	public void refresh() {
		if (this.viewListManager != null) {
			this.viewListManager.forAllViews(new PerformViewAction() {

				@Override
				public void invoke(IResMDView view) {
					view.refresh();
				}
			});
		}
	}

	/**
	 * Reset all views
	 */
	public void reset() {
		if (this.viewListManager != null) {
			this.viewListManager.forAllViews(new PerformViewAction() {

				@Override
				public void invoke(IResMDView view) {
					view.reset();
				}
			});

		}
	}

	/**
	 * Gets the currently selected ResMD View, this is always the view in the
	 * top left
	 * 
	 * @return the current ResMDView or null if one is not set
	 */
	public ResMDView getSelectedView() {
		// Index 0 is the top-left cell. When there are no cells, getViewIdByIndex returns null,
		// and getViewById(null) returns null.
		return ((ResMDView) viewListManager.getViewById(getViewIdByIndex(0)));
	}

	/**
	 * Notifies all child views that the hosting Activity has been resumed and
	 * they should take steps to restore their data and state
	 */
	public void onResume() {
		if (this.viewListManager != null) {
			this.viewListManager.forAllViews(new PerformViewAction() {

				@Override
				public void invoke(IResMDView view) {
					view.onResume();
				}
			});
		}

	}

	/**
	 * Notifies all child views that the hosting Activity has been paused and
	 * they should take steps to suspend, pause, and release data
	 */
	public void onPause() {
		if (this.viewListManager != null) {
			this.viewListManager.forAllViews(new PerformViewAction() {
				@Override
				public void invoke(IResMDView view) {
					view.onPause();
				}
			});
		}

	}

	/**
	 * Called when the hosting Activity is about to be destroyed
	 */
	public void onDestroy() {
		if (framework != null) {
			// The handler is unregistered before the framework is dropped, so no later layout
			// change reaches this view.
			framework.getState().getStateManager().removeValueChangedHandler(
					"/Layout/Changed", layoutChangeHandler);
			framework = null;
		}

		if (this.viewListManager != null) {
			this.viewListManager.onDestroy();
			this.viewListManager = null;
		}
		cells.clear();
		removeAllViews();

	}

	/**
	 * Sets the listener that receives single tap gestures forwarded from the
	 * child views
	 * 
	 * @param onSingleTapGestureHandler
	 *            the listener to notify
	 */
	public void attachSingleTapGestureRecognizer(
			SingleTapGestureListener onSingleTapGestureHandler) {
		this.singleTapGestureHandler = onSingleTapGestureHandler;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalnetia.view.gestures.SingleTapGestureListener#singleTapGesture(android.graphics.PointF)
	 */
	@Override
	public void singleTapGesture(PointF pt) {
		if (singleTapGestureHandler != null)
			singleTapGestureHandler.singleTapGesture(pt);
	}

	/**
	 * Sets the interactionMode used by the LayoutView and attached viewListManager
	 * 
	 * @param interactionMode
	 *            the interaction mode to use
	 */
	public void setInteractionMode(ResMDView.InteractionMode interactionMode) {
		this.interactionMode = interactionMode;
		if (viewListManager != null) {
			viewListManager.setInteractionMode(interactionMode);
		}
	}

	/**
	 * Sets the framework used by this view actual ResMDView objects will be
	 * managed by a ViewListManager
	 * 
	 * @param framework
	 *            The framework to set
	 */
	public void setFramework(ResMDFramework framework) {
		// Switching frameworks destroys the old manager and its views. The handler then moves to
		// the new framework, so only one framework is subscribed at a time.
		if (this.framework != framework) {
			if (this.framework != null) {
				this.framework.getState().getStateManager()
						.removeValueChangedHandler("/Layout/Changed",
								layoutChangeHandler);
				viewListManager.onDestroy();
				this.viewListManager = null;
			}
			this.framework = framework;
			if (this.framework != null) {

				this.framework.getState().getStateManager()
						.addValueChangedHandler("/Layout/Changed",
								layoutChangeHandler);

				viewListManager = new ViewListManager(this.getContext(),
						framework);
			}
		}
	}

	/**
	 * Subscribes to the ViewSizeChanged events, this event is raised if the
	 * layout view changes size
	 * 
	 * @param handler
	 */
	public void addViewSizeChangedHandler(EventHandler<ViewSizeEventArgs> handler) {
		viewSizeChangedHandler.add(handler);
	}

	/**
	 * Un-Subscribes to the ViewSizeChanged events, this event is raised if the
	 * layout view changes size
	 * 
	 * @param handler
	 */
	public void removeViewSizeChangedHandler(EventHandler<ViewSizeEventArgs> handler) {
		viewSizeChangedHandler.remove(handler);
	}

	/**
	 * Subscribes to the LayoutChanged event, this event is raised if the
	 * LayoutChanged event is raised by the ResMD Framework
	 * 
	 * @param handler
	 */
	public void addLayoutChangedHandler(EventHandler<EmptyArgs> handler) {
		layoutChangedHandler.add(handler);
	}

	/**
	 * Un-Subscribes to the LayoutChanged event, this event is raised if the
	 * LayoutChanged event is raised by the ResMD Framework
	 * 
	 * @param handler
	 */
	public void removeLayoutChangedHandler(EventHandler<EmptyArgs> handler) {
		layoutChangedHandler.remove(handler);
	}

	/**
	 * Gets the view Id of the view at the specified index
	 * 
	 * @param index
	 *            The index of the view
	 * @return The ViewId or null if no cell is located the requested index
	 */
	public UUID getViewIdByIndex(int index) {
		// Negative indexes are not checked and would throw from the list.
		return (index < cells.size() ? cells.get(index).getViewId() : null);
	}

	/**
	 * Gets the cell Id of the cell at the specified index
	 * 
	 * @param index
	 *            The index of the cell (index is relative to top left = 0)
	 * @return The CellId or null if no cell is located the requested index
	 */
	public UUID getCellIdByIndex(int index) {
		return (index < cells.size() ? cells.get(index).getCellId() : null);
	}
}
