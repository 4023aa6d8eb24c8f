/*
 * Builds an expandable help list in which each group title expands to exactly one child: the entry
 * of the children array at the same index. Every row view is built fresh in code and convertView
 * is ignored. The children array therefore needs at least as many entries as the groups array.
 */
package com.valdalia.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdalia.client.activity.R;

public class HelpExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private String[] child;
    private String[] group;

    public HelpExpandableListAdapter(Context context, String[] groups, String[] children) {

        this.context = context;
        this.group = groups;
        this.child = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored, because the child text is chosen by group index alone.
        return child[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public int getChildrenCount(int arg0) {
        // Every group has exactly one child.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
    	String name = child[groupPosition];
    	return getChild(name);

    }

    @Override
    public Object getGroup(int groupPosition) {
        return group[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return group.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean arg1, View convertView,
            ViewGroup arg3) {
        String string = group[groupPosition];
        return getParentView(groupPosition, string);
    }

    /**
     * Builds a group row as a horizontal layout with one black 16sp text view.
     */
    public View getParentView(int groupPosition, String string) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.FILL_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(context);
        textView.setLayoutParams(lp);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        textView.setPadding(10, 10, 50, 10);
        textView.setTextSize(16);
        textView.setText(string);
        linearLayout.addView(textView);

        return linearLayout;
    }
    
    /**
     * This overload, taking the text, builds the child row: a divider, the text and a second
     * divider. The lower divider is added last because inserting at index 2 needs two children
     * already present.
     */
    private View getChild(CharSequence child)
    {
    	LinearLayout layoutRef = new LinearLayout(context);
		layoutRef.setOrientation(LinearLayout.VERTICAL);

    	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
    	layoutRef.setLayoutParams(lp);
    	
    	ImageView ivBorderUp = new ImageView(context);
		ivBorderUp.setBackgroundResource(R.drawable.divider);
		layoutRef.addView(ivBorderUp, 0);

		ImageView ivBorderDown = new ImageView(context);
		ivBorderDown.setBackgroundResource(R.drawable.divider);
    	
    	
        TextView textView = new TextView(context);
        textView.setLayoutParams(lp);
        // The child text is grey on a light grey background, which sets it apart from the group
        // titles.
        textView.setBackgroundColor(Color.rgb(231,231,231));
        textView.setTextColor(Color.rgb(109,109, 109));
        textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        textView.setPadding(10, 10, 10, 10);
        textView.setText(child);
        textView.setTextSize(14);
        textView.setLineSpacing(2, (float) 1.2);
        layoutRef.addView(textView, 1);
        
		layoutRef.addView(ivBorderDown, 2);
        
        return layoutRef;
    }

    /**
     * Ids are plain positions, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows accept selection.
        return true;
    }

}
