/*
 * Shows action items in a popup anchored to a view, as a row or a column chosen at construction.
 * addItem inflates one row per item into the tracks container with separators between rows; a row
 * click reports its position and action id to the listener and dismisses the popup unless the item
 * stays open. showAtAnchor measures the content, places it on the side of the anchor with more
 * room, shrinks the scroller when space is short, then sets the arrow and animation before
 * showing. The actionClicked flag links clicks to onDismiss, so the dismiss callback skips
 * dismissals caused by an item click.
 */
package com.melvenia.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallenor.security.gcm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window, shows Quick action whit a list of actions.
 *
 */
public class QuickActionPopup extends PopupBase implements PopupWindow.OnDismissListener {
    /**
     * Action selected listener.
     */
	public interface OnActionSelectedListener {
    	/**
    	 * pos is the zero-based order in which the item was added, which is also its index for
    	 * getItem; actionId is the item's own id, -1 for an item built with the no-argument
    	 * constructor.
    	 */
    	void onActionSelected(QuickActionPopup source, int pos, int actionId);
    }
    
    private OnActionSelectedListener actionListener;
    
    /**
     * Dismiss callback.
     */
    public interface DismissCallback {
    	/**
    	 * Called on a dismissal that did not come from clicking an item.
    	 */
    	void onDismissed();
    }
    
    private ImageView arrowDownView;
    private ImageView arrowUpView;
    private LayoutInflater inflater;
    private View rootView;
    private ScrollView scroller;
    private ViewGroup trackContainer;
    
    /**
     * Set when an item click dismisses the popup and cleared by showAtAnchor; onDismiss reads it.
     */
    private boolean actionClicked;
    private int animationMode;
    /**
     * Measured on the first showAtAnchor; 0 means not yet measured, and later shows reuse it even
     * if items were added since.
     */
    private int cachedWidth = 0;
    private DismissCallback dismissCallback;
    /**
     * Child index in trackContainer for the next separator or row; it starts at 0, so added views
     * go ahead of any children the layout already holds.
     */
    private int insertIndex;
    /**
     * Next item's position; 0 also means no separator is needed yet.
     */
    private int itemCount;
    private int orientation;
    
    private List<QuickActionItem> actionItems = new ArrayList<QuickActionItem>();
        
    public static final int HORIZONTAL = 0;
    
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    /**
     * Default mode; picks left, center or right from where the anchor's center sits across the
     * screen.
     */
    public static final int ANIM_AUTO = 5;
    
    /**
     * Constructor for default quick action.
     * @param context The context
     * @param orientation orientation of quick action
     */
    public QuickActionPopup(Context context, int orientation) {
        super(context);
        
        this.orientation    = orientation;
        			
        inflater            = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
        if (orientation == HORIZONTAL) {
            inflateContent(R.layout.qaction_horizontal);
        } else {
        	inflateContent(R.layout.qaction_vertical);
        }
        
        animationMode       = ANIM_AUTO;
        itemCount = 0;
    }
    
    /**
     * Gets quick action item at postion.
     * @param pos The position of the quick action item to get
     * @return The quick action item at position
     */
    public QuickActionItem getItem(int pos) {
        return actionItems.get(pos);
    }
    
    /**
     * Inflate current layout.
     * @param resource resource to be inflated.
     */
    public void inflateContent(int resource) {
    	 // The layout must contain views with the ids tracks, arrow_down, arrow_up and scroller,
    	 // since addItem, showAtAnchor and the arrow and animation code all use them.
    	 rootView = (ViewGroup) inflater.inflate(resource, null);
    	 trackContainer = (ViewGroup) rootView.findViewById(R.id.tracks);

         arrowDownView = (ImageView) rootView.findViewById(R.id.arrow_down);
         arrowUpView = (ImageView) rootView.findViewById(R.id.arrow_up);
         scroller = (ScrollView) rootView.findViewById(R.id.scroller);
         
         rootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
         setContentView(rootView);
    }
    
    /**
     * Set animation style.
     * @param animationMode animation the trigger animation.
     */
    public void setAnimationMode(int animationMode) {
        this.animationMode = animationMode;
    }     
    
    /**
     * Set listener for action item clicked.
     * @param listener listener the OnActionItemClickListener listener.
     */
    public void setOnActionSelectedListener(OnActionSelectedListener listener) {
        actionListener = listener;
    }
    
    /**
     * Add action item.
     * @param action  {@link QuickActionItem}  action item that we going to add.
     */
    public void addItem(QuickActionItem action) {
    	actionItems.add(action);
    	
    	String title = action.getTitle();
        Drawable icon = action.getIcon();
        
        View container;
                
        if (orientation == HORIZONTAL) {
            container = inflater.inflate(R.layout.qaction_item_horizontal, null);
        } else {
        	container = inflater.inflate(R.layout.qaction_item_vertical, null);
        }
               
        ImageView qaIcon = (ImageView) container.findViewById(R.id.iv_icon);
        TextView  qaTitle   = (TextView) container.findViewById(R.id.tv_title);
         
        // A missing icon or title hides that view, so a row can be text-only or icon-only.
        if (icon != null) {
            qaIcon.setImageDrawable(icon);
        } else {
            qaIcon.setVisibility(View.GONE);
        }
                
        if (title != null) {
            qaTitle.setText(title);
        } else {
            qaTitle.setVisibility(View.GONE);
        }
        
                        
        // Captured per row so each click reports its own position even as itemCount grows.
        final int pos =  itemCount;
        final int actionId = action.getActionId();

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onActionSelected(QuickActionPopup.this, pos, actionId);
                }
                // actionClicked must be set before dismiss, because dismiss runs onDismiss, which
                // then skips the dismiss callback.
                if (!getItem(pos).isKeepOpen()) {
                	actionClicked = true;
                	dismiss();
                }
            }
        });        
                    
        container.setFocusable(true);
        container.setClickable(true);
        
        // Separators go only between items; the horizontal one fills the height and has 5 pixels
        // of padding on each side.
        if (orientation == HORIZONTAL && itemCount != 0) {
            View separator = inflater.inflate(R.layout.qaction_horiz_separator, null);
                    
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.FILL_PARENT);
            
            separator.setLayoutParams(params);
            separator.setPadding(5, 0, 5, 0);
            
            trackContainer.addView(separator, insertIndex);
            insertIndex++;
        }
        
        // The vertical separator fills the width instead and has no padding.
        if (orientation != HORIZONTAL  && itemCount != 0) {
            View separator = inflater.inflate(R.layout.qaction_vertical_separator, null);
                    
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT); 
            
            separator.setLayoutParams(params);
            
            separator.setPadding(0, 0, 0, 0);
            
            trackContainer.addView(separator, insertIndex);
            insertIndex++;
        }
        
        trackContainer.addView(container, insertIndex);
        itemCount++;
        insertIndex++;
    }
    
      
    /**
     * Shows QuickActionPopup, that acts as a context menu under specified view.
     * @param anchor anchor the view on what should be positioned menu.
     */
    public void showAtAnchor(View anchor) {
                
        prepareWindow(); 
        
        // Cleared on each show so a click from an earlier showing cannot suppress the dismiss
        // callback.
        actionClicked = false;
        
        final int XOFFSET = 0; 
        final int YOFFSET = 15; 
        
        int[] location = new int[2];
        
        anchor.getLocationOnScreen(location);
        
        // Anchor bounds on screen; an anchor at (40, 300) sized 100 by 50 gives left 40, top 300,
        // right 140, bottom 350, centerX 90.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        
        rootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        int rootHeight   = rootView.getMeasuredHeight();
        
        // Width is measured only once and reused; height is measured again on every show.
        if (cachedWidth == 0) {
            cachedWidth = rootView.getMeasuredWidth();
        }
        
        int screenWidth  = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        
        int xPos ;
        int arrowPos;
        
        // If the popup would pass the right edge, its right edge is aligned with the anchor's,
        // clamped at 0. Example: screen 480, anchor left 400 and width 60, popup 200 wide: 600 >
        // 480, so xPos = 400 - 140 = 260 and arrowPos = 430 - 260 = 170.
        if (anchorRect.left + cachedWidth > screenWidth) {
            xPos = anchorRect.left - (cachedWidth - anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;
            
            arrowPos = anchorRect.centerX() - xPos;
            
        } else {
            // A popup narrower than the anchor is centered on it, a wider one starts at the
            // anchor's left edge; in every branch arrowPos is the anchor's center measured from
            // the popup's left edge.
            if (anchor.getWidth() > cachedWidth) {
                xPos = anchorRect.centerX() - (cachedWidth / 2);
            } else {
                xPos = anchorRect.left;
            }
            
            arrowPos = anchorRect.centerX() - xPos;
        }
        
        int dyTop        = anchorRect.top;
        int dyBottom     = screenHeight - anchorRect.bottom;

        // Above the anchor only when there is strictly more room above; a tie goes below.
        boolean onTop    = (dyTop >  dyBottom) ? true : false;
        
        int yPos;
                
        if (onTop) {
            // Too tall for the space above: the popup is shown at y 15 and the scroller height is
            // cut to dyTop minus the anchor height.
            if (rootHeight > dyTop) {
                yPos = YOFFSET;
                LayoutParams l = scroller.getLayoutParams();

                l.height = dyTop - anchor.getHeight();
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;
                        
            // Below, the popup starts at the anchor's bottom and the scroller is capped at the
            // space left beneath it.
            if (rootHeight > dyBottom) { 
                LayoutParams l = scroller.getLayoutParams();
                
                l.height = dyBottom;
            }          
        }
        
        // Above the anchor the down arrow is shown, below it the up arrow.
        positionArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
        
        applyAnimation(screenWidth, anchorRect.centerX(), onTop);
                
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos + XOFFSET, yPos);
    }
    
    /**
     * Animation style depending on the view tapped.
     * @param screenWidth The screen width
     * @param xRequest x-axes tap on the view
     * @param onTop if 'true' the popup is shown above the anchor.
     */
    private void applyAnimation(int screenWidth, int xRequest, boolean onTop) {
        int arrowWidth = arrowUpView.getMeasuredWidth();
        
        // Unlike arrowPos in showAtAnchor, this is the arrow's left edge in screen coordinates,
        // taken from the anchor center.
        int arrowPos = xRequest - arrowWidth/2;
        
        // A mode matching no case leaves the animation style as it was.
        switch (animationMode){
            case ANIM_GROW_FROM_LEFT:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;
                
            case ANIM_GROW_FROM_RIGHT:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;
                
            case ANIM_GROW_FROM_CENTER:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);    
                break;
                
            case ANIM_REFLECT:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;
                
            case ANIM_AUTO:
                // Screen split into quarters: with width 480, positions up to 120 grow from the
                // left, 121 to 359 from the center, and 360 or more from the right.
                if (arrowPos <= screenWidth/4) {
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else { 
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);        
                }    
                
                break;
        }
    }
    
    /**
     * Shows the arrow with the given id and hides the other one.
     * @param anchorId id of the arrow image view to show.
     * @param requestedX distance from left screen.
     */
    private void positionArrow(int anchorId, int requestedX) {
        View showArrow = (anchorId == R.id.arrow_up) ? arrowUpView : arrowDownView;
        View hideArrow = (anchorId == R.id.arrow_up) ? arrowDownView : arrowUpView;
        
        int arrowWidth = arrowUpView.getMeasuredWidth();
                
        showArrow.setVisibility(View.VISIBLE);
                
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
        
        // Centers the arrow on requestedX, relative to the popup's left edge; 170 with a 20-pixel
        // arrow gives a left margin of 160.
        param.leftMargin = requestedX - arrowWidth / 2;
                    
        hideArrow.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Sets dismiss callback on popup.
     * @param dismissCallback callback the callback.
     */
    public void setDismissCallback(DismissCallback dismissCallback) {
    	// Makes this object the popup's dismiss listener, replacing any listener set through
    	// setOnDismissListener.
    	setOnDismissListener(this);
        this.dismissCallback = dismissCallback;
    }
    
    @Override
    public void onDismiss() {
    	// Dismissals from item clicks are skipped, since the click handler set actionClicked just
    	// before dismissing.
    	if (!actionClicked) {
	        if (dismissCallback != null) {
	            dismissCallback.onDismissed();
	        }
    	}
    }
    
}
