/*
 * Describes one stereo-photo project and builds the project list. Each project is a prefix: a
 * folder under the ReadWrite root, or a name whose images sit in the app assets. The constructor
 * checks the files right away to set isComplete and isShared, so building a Project touches
 * storage. The static list methods merge asset projects, external-storage projects and, in lite
 * mode, placeholder entries, then sort them newest first. A ".shared" file in the project holds
 * the sharing details; its presence is what marks a project as shared.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.widget.EditText;

import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.ComputeProject;
import com.valmetec.threedeecamera.SelectProject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class Project {
	public boolean in_assets;
	public String prefix;
	public String title;
	public long date;
	/**
	 * Set once in the constructor from isComplete(); it is not refreshed when files are later
	 * added or removed.
	 */
	public boolean isComplete; // does the projectPrefix have all full LDI images?
	public static AsyncDepthMap  currentAsyncDepthMap = null;
	public static int howManyCustomProjects = 0;
	public static int howManySharedProjects = 0;
	public boolean isShared;
	
	public Project(String prefix, String title) {
		this(prefix, title, false, 0);
	}

	public Project(String prefix, String title, boolean in_assets) {
		this(prefix, title, in_assets, 0);
	}
	
	/**
	 * The fields read by isComplete() and isShared() are assigned first, because both calls depend
	 * on prefix and in_assets.
	 */
	public Project(String prefix, String title, boolean in_assets, long date) {
		this.prefix = prefix;
		this.title = title;
		this.in_assets = in_assets;
		this.date = date;
		this.isComplete = isComplete();
		this.isShared = isShared();
	}
	
	/**
	 * Each image is deleted before the folder, because File.delete removes a directory only when
	 * it is empty.
	 */
	public void hardDelete() {
    	String prefix = this.prefix;
    	for (String suffix : Constants.allSuffixes) {
    		ReadWrite.delImageFile(prefix, suffix);
    	}
    	for (String suffix : Constants.tempSuffixes) {
    		ReadWrite.delImageFile(prefix, suffix);
    	}
    	ReadWrite.removePrefixDir(prefix);
	}

	public void softDelete() {
    	// Only the depth map is removed, so the photos stay and the depth can be computed again.
    	ReadWrite.delImageFile(prefix, "depth.png");
	}
	
    /**
     * Asks the user for a name, renames the prefix folder to it and makes it the selected project.
     * The temporary prefixes customProject and takenPicture get a new date-based default name.
     * Other prefixes start with their current name. On Ok, extraOps gets an empty message so the
     * caller can carry on after the rename; Cancel does nothing.
     */
    public static void save(final Activity activity, final String old_prefix, final Handler extraOps) {
    	final EditText input = new EditText(activity);
    	if (old_prefix.contentEquals("customProject") || old_prefix.contentEquals("takenPicture")) {
    		input.setText(Date.newDate());
    	} else {
    		input.setText(old_prefix);    		
    	}
        new AlertDialog.Builder(activity)
        .setTitle("Save this new scene")
        .setMessage("Enter scene name")
        .setView(input)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                String projectName = value.toString();
        		Log.v("MAINMENU", "saving project from prefix " + old_prefix + " to prefix " + projectName);
        		ReadWrite.renamePrefixDir(old_prefix, projectName);
        		
            	// then select the newly saved project
        		Preferences pref = new Preferences(activity);
                pref.setGlobal("selectedProject", projectName);
                
                if (extraOps != null) {
                	extraOps.sendMessage(extraOps.obtainMessage());
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Cancelled.
            }
        }).show();
    }
	
	/**
	 * Complete means every suffix in Constants.allSuffixes exists as a non-empty file, or as its
	 * png twin, except right.jpg, which single-picture projects lack; the first missing one
	 * returns false.
	 */
	public boolean isComplete() {
		if (in_assets) {
			return true; // asset projects are always complete
		}
		for (String suffix: Constants.allSuffixes) {
			if (! suffix.contentEquals("right.jpg")) {
				if (!ReadWrite.imageFileExists(prefix, suffix)) {
					Log.i("PROJECT", "Project " + prefix + " missing an image:" + suffix);
					return false;
				}
			}
		}
		Log.i("PROJECT", "Project " + prefix + " is complete");
		return true;
	}
	
	/**
	 * These three prefixes name working or placeholder slots rather than saved scenes, so the
	 * external listing skips them.
	 */
	public static boolean isSpecial(String prefix) {
		if (prefix == null) {
			Log.e("PROJECT", "isSpecial called with null prefix");
			return false;
		}
		if (prefix.contentEquals("takenPicture")) {
			return true;
		}
		if (prefix.contentEquals("customProject")) {
			return true;
		}
		if (prefix.contentEquals("dummyProject")) {
			return true;
		}
		return false;
	}

	/**
	 * Only the existence of the ".shared" file counts, not what it contains.
	 */
	public static boolean isShared(String prefix) {
		return ReadWrite.imageFileExists(prefix, ".shared");
	}

	public boolean isSpecial() {
		return isSpecial(this.prefix);
	}

	public boolean isDummy() {
		return this.prefix.contentEquals("dummyProject");
	}

	public boolean isShared() {
		if (in_assets) {
			return false; // asset projects are never shared
		}
		return isShared(this.prefix);
	}

	/**
	 * A prefix with no folder under the storage root is taken to live in the assets.
	 */
	public static boolean isInAssets(String string) {
		return ! ReadWrite.checkPrefixDirExists(string);
	}

	/**
	 * Returns false and opens the manual depth screen when there is no right image. Otherwise it
	 * starts the depth-map job, stores it in the static field before launching the computing
	 * screen, and returns true.
	 */
	public static boolean recompute(SelectProject selectProjectActivity,
			String selectedProjectPrefix) {
		boolean result = true;
		if (!ReadWrite.imageFileExists(selectedProjectPrefix, "right.jpg")) {
			// no right image: let the user set the depth manually
			GoogleAnalytics.entering("/onePictureManualDepth");
			selectProjectActivity.startFixDepthActivity(selectedProjectPrefix);
			result = false;
		} else {
			// compute the depth map and show the computing screen
			Project.currentAsyncDepthMap = new AsyncDepthMap(selectProjectActivity, selectedProjectPrefix);
			Project.currentAsyncDepthMap.run();		                	
        	Intent myIntent = new Intent(selectProjectActivity, ComputeProject.class);
        	selectProjectActivity.startActivityForResult(myIntent, -1);
		}
		return result;
	}
	
	/**
	 * Same launch as recompute but runs only the LDI stage, for projects whose depth map already
	 * exists.
	 */
	public static void recomputeLDIs(Activity called_activity,
			String selectedProjectPrefix) {
		// compute the LDIs only and show the computing screen
		Project.currentAsyncDepthMap = new AsyncDepthMap(called_activity, selectedProjectPrefix);
		Project.currentAsyncDepthMap.runLDIonly();		                	
    	Intent myIntent = new Intent(called_activity, ComputeProject.class);
    	called_activity.startActivityForResult(myIntent, -1);
	}


	/**
	 * Builds one Project per asset base name, found by cutting the name at the png form of the
	 * left, right or depth suffix. For example, with a left suffix of left.jpg, "beachleft.png"
	 * gives "beach". Names containing "LDI_" are dropped. Returns null if the asset folder cannot
	 * be listed.
	 */
	public static Project[] getAssetProjectsList(Activity activity) {
        String[] list_assets;
		try {
			list_assets = activity.getAssets().list("");
		} catch (IOException e1) {
			Log.e("SELECTPROJECT", "can't list assets");
			return null;
		}
        Set<String> curated_list_names = new HashSet<String>();
        Set<Project> curated_list = new HashSet<Project>();
        for (int i=0; i<list_assets.length; i++) {
        	String name = "";
        	int idx = list_assets[i].indexOf(Constants.leftImageSuffix.replace(".jpg", ".png"));
        	if (idx == -1) {
        		idx = list_assets[i].indexOf(Constants.rightImageSuffix.replace(".jpg", ".png"));        		
        	}
        	if (idx == -1) {
        		idx = list_assets[i].indexOf(Constants.depthMapSuffix.replace(".jpg", ".png"));        		
        	}
        	if (idx != -1) {
        		name = list_assets[i].substring(0, idx);
        	}
        	// LDI asset files belong to a project already found through its other images, so they
        	// must not start one of their own.
        	if (name.indexOf("LDI_") != -1) {
        		name = "";
        	}
        	// curated_list_names lets each base name create only one Project, however many of its
        	// images match.
        	if (!curated_list_names.contains(name) && name != "") {
        		Project proj = new Project(name, name, true);
        		curated_list.add(proj);
        		curated_list_names.add(name);
        	}
        }
        Project[] projects = new Project[curated_list.size()];
        curated_list.toArray(projects);
        return projects;
	}

	/**
	 * Lists each folder entry under rootDir that has a left image and is not a special prefix.
	 * Each project is dated by that image's modification time so it can be sorted. Returns an
	 * empty array when rootDir is null or empty.
	 */
	public static Project[] getExternalProjectsList() {
        String[] list_external;
        Project[] curated_list_array = new Project[0];
		if (ReadWrite.rootDir == null) {
			Log.i("SELECTPROJECT", "no external project found, null rootDir");
		} else {
	        list_external = ReadWrite.rootDir.list();
	        if (list_external == null || list_external.length == 0) {
	        	if (list_external == null) {
	    			Log.i("SELECTPROJECT", "no external project found, null list_external");
	        	} else {
	    			Log.i("SELECTPROJECT", "no external project found, empty list_external");
	        	}
	        } else {
		        Set<Project> curated_list = new HashSet<Project>();
		        for (int i=0; i<list_external.length; i++) {
		        	String name = list_external[i];
		        	if (isSpecial(name)) {
		        		continue;
		        	}
		        	// check if we have a left eye image
		        	if (ReadWrite.imageFileExists(name, "left.jpg")) {
		        		if (!curated_list.contains(name) && name != "") {
		        			long projectDate = ReadWrite.getImageFileDate(name, "left.jpg");
		        			Project proj = new Project(name, name, false, projectDate);
		        			curated_list.add(proj);
		        		}
		        	}
		        	// In lite mode the scan stops once Lite.maxProjects projects have been
		        	// collected.
		        	if (Lite.isLite) {
			        	if (curated_list.size() >= Lite.maxProjects) {
			        		break;
			        	}
		        	}
		        }
		        curated_list_array = new Project[curated_list.size()];
		        curated_list.toArray(curated_list_array);
		        return curated_list_array;
	        }
		}
        return curated_list_array;		
	}
	
	/**
	 * Creates one placeholder for each index from maxProjects down to nbProjects+1. For example,
	 * with (3, 1) it builds "Your project 3" and "Your project 2", dated Lite.maxProjects-i+1,
	 * which is 1 and 2 when Lite.maxProjects is 3.
	 */
	public static Project[] getDummyProjectsList(int maxProjects, int nbProjects) {
        Set<Project> curated_list = new HashSet<Project>();
        for (int i=maxProjects; i>nbProjects; --i) {
    		Project proj = new Project("dummyProject", "Your project " + i, false, Lite.maxProjects-i+1);
    		curated_list.add(proj);
        }
        Project[] curated_list_array = new Project[curated_list.size()];
        curated_list.toArray(curated_list_array);
        return curated_list_array;
	}
	
	// List asset, external and dummy projects, most recent first.
    public static Project[] getProjectsList(Activity activity) {
    	ArrayList<Project> curated_assets_list = new ArrayList<Project>(Arrays.asList(getAssetProjectsList(activity)));
    	ArrayList<Project> curated_external_list = new ArrayList<Project>(Arrays.asList(getExternalProjectsList()));
        curated_assets_list.addAll(curated_external_list);
        // Only external projects count as custom; asset and dummy entries are left out of this
        // static count.
        howManyCustomProjects = curated_external_list.size();
        
        if (Lite.isLite) {
        	if (howManyCustomProjects < Lite.maxProjects) {
        		// The dummies fill the free slots. For example, with a limit of 3 and 1 custom
        		// project, two placeholders are added.
        		ArrayList<Project> dummy_projects =  new ArrayList<Project>(Arrays.asList(getDummyProjectsList(Lite.maxProjects, howManyCustomProjects)));
        		curated_assets_list.addAll(dummy_projects);
        	}
        }
        
        // Reset before counting, because the static count would otherwise keep growing across
        // calls.
        howManySharedProjects = 0;
        for (Project project : curated_external_list) {
        	if (project.isShared) {
        		Log.v("PROJECT", "Project " + project.title + " is shared");
        		howManySharedProjects++;
        	}
        }
                
        Set<Project> curated_list = new HashSet<Project>(curated_assets_list);
        Project[] curated_list_array = new Project[curated_list.size()];
        curated_list.toArray(curated_list_array);
        
        Arrays.sort(curated_list_array, new Comparator<Project>() {
            public int compare(Project entry1, Project entry2) {
                // Descending by date. Asset projects have date 0, so they sort after external
                // projects, which carry file times in milliseconds.
                return entry1.date<entry2.date?1:(entry1.date==entry2.date?0:-1);
            }
		});
        
        return curated_list_array;
	}

    /**
     * Reads the ".shared" file line by line into a 10-slot array, in the order setSharedDetails
     * writes it. Slots for missing lines stay null.
     */
    public static String[] getSharedDetails(String prefix) {
    	String filename = ReadWrite.getImageFilePath(prefix, ".shared", true);
    	String[] urls = new String[10];
        try {
    	    // Any failure, such as a missing file, leaves the array holding only nulls.
    	    FileInputStream fstream = new FileInputStream(filename);
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));
    	    int counter = 0;
    	    String line;
    	    line = reader.readLine();
    	    while (line != null) {
    	    	Log.v("READWRITE", "got url for image:" + line);
    	    	urls[counter] = line;
    	    	counter++;
    	    	line = reader.readLine();
    	    }
    	    reader.close();
        } catch (Exception e) {
            Log.e("READWRITE", "getSharedUrls exception:" + e.getMessage());
        }
        return urls;
	}

    // Returns null when saved, else the error; a partly written file is removed.
    public static String setSharedDetails(String prefix, String[] urls, String[] picasaUrls, String sharedUrl, String user) {
    	// Passing true keeps the exact ".shared" name, with no png substitution.
    	String filename = ReadWrite.getImageFilePath(prefix, ".shared", true);
    	try {
            FileWriter writer = new FileWriter(filename);
			for (int i=0; i < 4; i++) {
				String url = urls[i];
				writer.append(url+"\n");
			}
			for (int i=0; i < 4; i++) {
				writer.append(picasaUrls[i]+"\n");
			}
			writer.append(sharedUrl+"\n");
			writer.append(user+"\n");
			writer.flush();
			writer.close();
        } catch (Exception e) {
            Log.e("READWRITE", "setSharedUrls exception:" + e.getMessage());
            // Deleting the file also clears the shared state, since isShared only checks that the
            // file exists.
            removeSharedUrls(prefix);
            return "can't save the share details: " + e.getMessage();
        }
        return null;
	}

	public static void removeSharedUrls(String prefix) {
    	ReadWrite.delImageFile(prefix, ".shared");
	}


}
