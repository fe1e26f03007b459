/*
 * Turns an array of Project objects into list rows for a project picker. Each row is inflated once
 * and its child views are cached in a holder kept as the row's tag; that holder is refilled for
 * whichever project is at that position. Rows before SelectProject.OFFSET_NEW_ITEMS show the
 * new-project icon and stay enabled, while dummy projects past them are greyed and disabled.
 * Complete projects get thumbnails from one asynchronous loader shared by all rows. Incomplete
 * projects show a spinning loader if they sit at SelectProject.currentlyConstructing, otherwise a
 * repair icon.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.SelectProject;

public class SelectProjectAdapter extends ArrayAdapter<Project>  {

	Context context; 
	int layoutResourceId;   
	Project data[] = null;
	private final AsyncSDImageLoaderWithMemCache mImageLoader; // Loads and caches the project thumbnails from local storage
	/**
	 * @param data the data to be stored here
	 */
	public SelectProjectAdapter(Context context, int layoutResourceId, Project[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		mImageLoader = new AsyncSDImageLoaderWithMemCache();
	}

	@Override
	public boolean areAllItemsEnabled ()
	{
		// Returning false makes the list ask isEnabled for each position instead of treating every
		// row as clickable.
		return false;
	}

	@Override
	public boolean isEnabled(int pos) {
		Project project = data[pos];
		// With an offset of 1, a dummy at position 0 stays enabled but a dummy at position 3 does
		// not.
		if(!project.isDummy() || pos < SelectProject.OFFSET_NEW_ITEMS) 
		{
			return true;
		}
				
		return false;
    }
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View row = convertView;
		ProjectHolder holder = null;

		Project project = data[pos];
		if(row == null) {
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ProjectHolder(row);

			row.setTag(holder);
		} else {
			holder = (ProjectHolder)row.getTag();
		}

		holder.setTitle(project);

		holder.setImage(project, pos);
		
		
		return row;
	}
	
	
		
	class ProjectHolder extends Holder {	

				
		ImageView imgIcon;		

		public ProjectHolder(View row)
		{
			super();
			txtTitle = (TextView)row.findViewById(R.id.name);
			txtShared = (TextView)row.findViewById(R.id.selectProjectItemShareStatus);
			imgIcon = (ImageView)row.findViewById(R.id.img);
		}
	
		
		public void setImage (Project project, int pos)
		{
		    // A recycled row may still carry the rotate animation of a constructing project.
		    imgIcon.clearAnimation();
		    
			if(pos < SelectProject.OFFSET_NEW_ITEMS)
			{
				imgIcon.setImageResource(R.drawable.new_button);
			}
			else if(project.isDummy())
			{
				imgIcon.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_launcher_less_saturation));
							
			}else{
				if(project.isComplete)
				{
					mImageLoader.load(context, project.prefix, imgIcon, R.drawable.ic_launcher);						
					
					
				}			
				else
				{
					// Position, not project identity, decides which incomplete row spins.
					if(pos == SelectProject.currentlyConstructing) {
				
						imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.loader));			
						
						Animation rotateLoading = AnimationUtils.loadAnimation(context, R.anim.rotate);
						imgIcon.setAnimation(rotateLoading);
					
					}
					else
					{
						imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.repairme));						
					}
				}
	
			}
		
		}//	setImage
	}//ProjectHolder
	
	
			
	class Holder{
		TextView txtTitle;
		TextView txtShared;
		
		public void setTitle (Project project)
		{		
			// Cleared first so a recycled row does not keep a label from an earlier project.
			txtShared.setText("");
			// Rows are recycled, so the colour is reset to white before a dummy row can turn it
			// grey.
			txtTitle.setTextColor(Color.WHITE);
			
			if(project.in_assets) 
			{
				// Asset titles lose their last character, so "Barn_" shows "Barn"; an empty title
				// would throw here.
				txtTitle.setText( project.title.substring(0, project.title.length() - 1));
			}
			else
			{	
				if(project.isDummy())
				{
					// Grey marks dummy entries.
					txtTitle.setTextColor(Color.GRAY);
				}
				
				if(project.isShared) {
					txtShared.setText("shared");
				}
				
				// Only checked when there are at least two new-item rows.
				if(SelectProject.OFFSET_NEW_ITEMS > 1 && project.title.contentEquals(SelectProject.STRING_NEW_PROJECT[1])) {
					txtShared.setText("experimental");
				}
				
				txtTitle.setText(project.title);
			}
		}
		
	}

}
