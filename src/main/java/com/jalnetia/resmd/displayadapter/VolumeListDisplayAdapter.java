package com.jalnetia.resmd.displayadapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.dataloader.DataLoader;
import com.jalnetia.resmd.dataloader.VolumeSelectionCompleteBroadcaster;
import com.jalnetia.resmd.dataloader.VolumeSelectionHandler;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.util.AndroidCompatibilityUtil;
import com.jalnetia.resmd.util.LayoutUtil;
import com.jalnetia.resmd.util.StudyContentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Volume list display adapter for the 3D drawer. Lists the ResmdVolumes of the selected series.
 * The ViewHolder pattern is used for the rows.
 */
public class VolumeListDisplayAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static class ResmdVolumeViewHolder {
        public RelativeLayout splitViewImageButtons;
        public ImageView icon;
        public TextView volumeName;
        public TextView volumeDepth;
        public TextView volumeDimension;
        public ImageButton left_top;
        public ImageButton right_bottom;
    }

    private static final String TAG = "VolumeListDisplayAdapter";

    private ResMDFramework framework;
    private ResMDLayoutView layoutView;
    private DataLoader dataLoader;
    private VolumeSelectionCompleteBroadcaster volumeSelectionCompleteBroadcaster;
    private VolumeSelectionHandler volumeSelectionHandler;

    private final LayoutInflater inflater;
    private ArrayList<ResmdVolume> volumeList;
    private final Series selectedResmdSeries;
    private final Context context;
    private final String identifierForStudy;

    public VolumeListDisplayAdapter(Context context, String identifierKeyForStudy, Series selectedSeries, ResMDFramework framework,
                                    ResMDLayoutView layoutView, DataLoader dataLoader) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.framework = framework;
        this.layoutView = layoutView;
        this.dataLoader = dataLoader;
        this.selectedResmdSeries = selectedSeries;
        this.volumeList = selectedResmdSeries.getResmdVolumeArrayList();
        this.identifierForStudy = identifierKeyForStudy;
        this.volumeSelectionHandler = new VolumeSelectionHandler(dataLoader, layoutView);
    }

    /** Creates the view for one volume containing the image and text items. The viewholder pattern used for this adapter: */
    private View CreateResmdVolumeView() {
        View childView = inflater.inflate(R.layout.drawer_volume_list_row, null); // Row of child view: icon and text items
        ResmdVolumeViewHolder holder = new ResmdVolumeViewHolder();
        holder.volumeName = (TextView) childView.findViewById(R.id.volume_name);
        holder.volumeName.setEllipsize(TextUtils.TruncateAt.END);
        holder.volumeDepth = (TextView) childView.findViewById(R.id.volume_depth);
        holder.icon = (ImageView) childView.findViewById(R.id.rowicon);

        //Handle split view buttons
        holder.splitViewImageButtons = (RelativeLayout) childView.findViewById(R.id.volume_split_view_image_btns);
        holder.left_top = (ImageButton)childView.findViewById(R.id.volume_split_left_top_image_btn);
        holder.right_bottom = (ImageButton)childView.findViewById(R.id.volume_split_right_bottom_image_btn);

        childView.setTag(holder);

        return childView;
    }

    /** called by the getView() method to get a view (either new or a reused one) */
    private View getResmdVolumeView(ResmdVolume resmdVolume, View convertView, int position) {
        // A recycled row arrives with a holder already in its tag; only a null convertView needs a
        // new row built.
        View resmdVolumeView = convertView;						// need to point to same memory address to reuse view
        if (resmdVolumeView == null) {
            resmdVolumeView = CreateResmdVolumeView();
        }

        // The cast relies on every row coming from CreateResmdVolumeView, which always sets this
        // tag.
        ResmdVolumeViewHolder holder = (ResmdVolumeViewHolder) resmdVolumeView.getTag();


        //Set the text.  If the server doesn't support image stacks have it display old style name/size

        if(VersionCompatibility.doesServerSupportImageStacks(ResMDApplication.getCurrentServerConnection().getServer()))
        {
            holder.volumeName.setText(resmdVolume.getLabel());
            // The depth is cleared on every bind because a recycled row may still hold the "(n)"
            // text from the other branch.
            holder.volumeDepth.setText("");
        }
        else
        {
            holder.volumeName.setText(resmdVolume.getName());
            // The depth is shown in parentheses, so a depth of 42 reads "(42)".
            holder.volumeDepth.setText(String.format("(%d)", resmdVolume.getDepth()));
        }


        holder.icon.setImageBitmap(resmdVolume.getThumbnailBitmap());

        //check if volume was already loaded or is loaded in a different view
        StudyContentUtil.VolumeLocation viewWithVolume = StudyContentUtil.isLoadedVolume(framework, layoutView, resmdVolume.getName());

        //if in split view layout the select buttons
        if (LayoutUtil.getLayoutMode(framework).equals("Split")) {
            // Visibility is set to VISIBLE here and to GONE otherwise, so a recycled row matches
            // the current layout mode.
            holder.splitViewImageButtons.setVisibility(View.VISIBLE);
            // Both buttons send clicks to this adapter, which finds the target cell from the
            // button id in onClick.
            holder.left_top.setOnClickListener(this);
            holder.right_bottom.setOnClickListener(this);

            //The button images show side by side views in landscape and stacked views in portrait
            if (isLandscapeOrientation()) {
                holder.left_top.setImageResource(R.drawable.side_by_side_left);
                holder.right_bottom.setImageResource(R.drawable.side_by_side_right);
            } else {
                holder.left_top.setImageResource(R.drawable.stacked_top);
                holder.right_bottom.setImageResource(R.drawable.stacked_bottom);
            }
        } else {
            holder.splitViewImageButtons.setVisibility(View.GONE);
        }

        // Every colour, tag and background below is reset before the selection state is applied,
        // so a recycled row never keeps a highlight from the volume it showed before.
        LinearLayout volumeDetail = (LinearLayout)resmdVolumeView.findViewById(R.id.volume_detail);
        volumeDetail.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
        holder.left_top.setTag(R.id.selection_type, context.getResources().getString(R.string.volume_selection));
        // onClick reads this tag back to find the volume, so it must be refreshed on every bind,
        // including for reused rows.
        holder.left_top.setTag(R.id.position_in_adapterview_list, position);
        holder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
        // The background is cleared after the colour is set, so unselected buttons end up with no
        // background.
        AndroidCompatibilityUtil.setBackground(holder.left_top, null);
        holder.right_bottom.setTag(R.id.selection_type, context.getResources().getString(R.string.volume_selection));
        holder.right_bottom.setTag(R.id.position_in_adapterview_list, position);
        holder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
        AndroidCompatibilityUtil.setBackground(holder.right_bottom, null);

        // A volume already shown in a view gets a bordered row, and the pressed gradient marks the
        // cell or cells it occupies. In the one-sided cases, the other button takes the selected
        // colour instead.
        if (viewWithVolume != StudyContentUtil.VolumeLocation.NotSelected) {
            AndroidCompatibilityUtil.setBackground(volumeDetail, context.getResources().getDrawable(R.drawable.selected_volume_border));
            switch (viewWithVolume) {
                case LeftOrTop:
                    AndroidCompatibilityUtil.setBackground(holder.left_top, context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
                    holder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
                    break;

                case RightOrBottom:
                    holder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
                    AndroidCompatibilityUtil.setBackground(holder.right_bottom, context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
                    break;

                case BothSides:
                    AndroidCompatibilityUtil.setBackground(holder.left_top, context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
                    AndroidCompatibilityUtil.setBackground(holder.right_bottom, context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
                    break;
            }
        }

        return resmdVolumeView;
    }

    @Override
    public int getCount() {
        return volumeList.size();
    }

    @Override
    public Object getItem(int position) {
        return volumeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id and must use the
        // position.
        return 0;
    }

    /** called by ListView or GridView to get the views for each item */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResmdVolume resmdVolume = volumeList.get(position);
        return getResmdVolumeView(resmdVolume, convertView, position);
    }

    /**
     * Called when user selects an item on the list. If the layout mode is set to Single, then the selected volume is loaded
     * and the drawer is closed. Otherwise, the split view buttons handle the selection
     * @param   parent The AbsListView where the click happened
     * @param   view The view within the AbsListView that was clicked
     * @param   position The position of the view in the list
     * @param   id The row id of the item that was clicked
     * */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean closeDrawer = false;
        int selectedLayoutCell = -1;

        if (LayoutUtil.getLayoutMode(framework).equals("Single")) {
            closeDrawer = true;
            selectedLayoutCell = 0;

            ResmdVolume selectedVolume = volumeList.get(position);

            // The keys "resmdvolume", "StudyInstanceUID" and "RepositoryName" must match what the
            // volume selected callback reads.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("resmdvolume", selectedVolume);
            params.put("StudyInstanceUID", selectedResmdSeries.getStudyInstanceUID());
            params.put("RepositoryName", selectedResmdSeries.getRepositoryName());
            volumeSelectionHandler.getVolumeSelectedCallback().execute(params);
        }

        if (closeDrawer) {
            closeDrawer(selectedLayoutCell);
        }
    }

    /* Button clicked if in split view. Get the layout cell either left/top or right/bottom. The selected volume inserted into selected layout cell. */
    @Override
    public void onClick(View v) {
        int selectedLayoutCell = -1;

        if (v.getId() == R.id.volume_split_left_top_image_btn) {
            selectedLayoutCell = 0;
        }
        else if (v.getId() == R.id.volume_split_right_bottom_image_btn) {
            selectedLayoutCell = 1;
        }

        // The position is the tag set in getResmdVolumeView. If the list shrank since the row was
        // bound, the get call throws.
        Integer position = (Integer) v.getTag(R.id.position_in_adapterview_list);
        ResmdVolume selectedVolume = volumeList.get(position);

        // The split callback takes its own keys, "series", "volume" and "layoutCell", which differ
        // from the Single-mode keys.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("series", selectedResmdSeries);
        params.put("volume", selectedVolume);
        params.put("layoutCell", selectedLayoutCell);
        volumeSelectionHandler.getSplitVolumeSelectedCallback().execute(params);

        closeDrawer(selectedLayoutCell);
    }

    private boolean isLandscapeOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * The SwitchStudy broadcast is sent before the completion broadcaster runs, so its receivers
     * have already handled the study and cell.
     */
    private void closeDrawer(int selectedLayoutCell) {
        broadcastSwitchStudy(selectedLayoutCell); // passes the selected layout cell
        // A new broadcaster is made on every close, and the field keeps only the latest one.
        volumeSelectionCompleteBroadcaster = new VolumeSelectionCompleteBroadcaster(context);
        volumeSelectionCompleteBroadcaster.execute(null);
    }

    private void broadcastSwitchStudy(int selectedLayoutCell) {
        Intent intent = new Intent("SwitchStudy");
        intent.putExtra("UniqueHashForStudy", identifierForStudy); // add identifier as key value pair
        intent.putExtra("LayoutCell", selectedLayoutCell);

        LocalBroadcastManager broadCaster = LocalBroadcastManager.getInstance(context);
        // sendBroadcastSync delivers to receivers on this thread before returning, so they finish
        // handling the switch before the drawer-closing step that follows.
        broadCaster.sendBroadcastSync(intent);
    }
}
