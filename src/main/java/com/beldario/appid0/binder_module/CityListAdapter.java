/*
 * Feeds an expandable list of city groups. Each group row shows its groupName with an expand icon,
 * and each child row shows a cityName. groups and children are parallel lists, so children must
 * hold one list per group at the same index, because child counts and child views index children
 * by the group position.
 */
package com.beldario.appid0.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid0.R;

import java.util.ArrayList;
import java.util.Map;

public class CityListAdapter  extends  BaseExpandableListAdapter {

    Context context;
    ArrayList<Map<String, String>> groups;
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> headerItems;

    public CityListAdapter(Context context,
                           ArrayList<Map<String, String>> groups,
                           ArrayList<ArrayList<Map<String, String>>> children,
                           ArrayList<Map<String, String>> headerItems) {
        super();
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.headerItems = headerItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child's map; an out-of-range group or child index throws.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {


        // A row is inflated only when no recycled view is given. Passing parent with false applies
        // its layout params without attaching the view.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        textView.setText(children.get(groupPosition).get(childPosition).get("cityName"));

        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's child list, not the entry from groups.
        return children.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count comes from groups while child lookups use children, so children must
        // have at least this many lists.
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        textView.setText(groups.get(groupPosition).get("groupName"));

        ImageView imageView = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
        // Group rows make the icon visible; child rows leave it as inflated.
        imageView.setVisibility(View.VISIBLE);

        // Expanded groups show the chevron_right drawable and collapsed ones show expand_more.
        if(isExpanded)
            imageView.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        else
            imageView.setImageResource(R.drawable.ic_expand_more_grey600_24dp);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every city row is selectable, so the list delivers child clicks.
        return true;
    }
}
