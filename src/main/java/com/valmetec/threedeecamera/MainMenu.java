package com.valmetec.threedeecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.camera.TakeOnePicture;
import com.valmetec.threedeecamera.camera.TakeTwoPictures;
import com.valmetec.threedeecamera.tools.AppControl;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;
import com.valmetec.threedeecamera.tools.Project;
import com.valmetec.threedeecamera.tools.ReadWrite;

public class MainMenu extends Activity {

    // Activity request codes (used for onActivityResult)


	/*
	 * Code of different fields:
	 * 	- prefs.getGlobal("selectedProject"):  prefix of the current selected project
	 * 	- prefs.getGlobal("needToRecompute"): prefix of project that need to be recomputed
	 */

    protected static final int TAKEPICTURES_REQUEST_CODE = 101;
    protected static final int SELECT_LEFT_IMAGE_REQUEST_CODE = 102;
    protected static final int SELECT_RIGHT_IMAGE_REQUEST_CODE = 103;
    protected static final int EXIT_REQUEST_CODE = 99;

    /** Initial number of pictures: 1 or 2 */
    private int nbPictures;
    
    Preferences prefs;
    Button renderButton; 

    
    private static String leftImagePath = null;
    private static String rightImagePath = null;
    

    
    // debug variables
    final boolean debug = false;
    String debugLastImageSelectionMethod = null;
    String debugLastImageURI = null;
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);

        // link buttons with their callback 
        HandleButtons();
        
        prefs = new Preferences(this);
        
        
        // initialize my app layout
        if (prefs.getGlobal("nbPictures").contentEquals("1")) {
            nbPictures = 1;
            findViewById(R.id.layoutRightPicture).setVisibility(View.GONE);
            ((TextView) findViewById (R.id.textTellUserToSelect)).setText("Select a picture from your phone gallery..");
            ((TextView) findViewById (R.id.textTellUserToCamera)).setText("..or take a new picture.");
            ((TextView) findViewById (R.id.textLeftPicture)).setText("");
        } else {
            nbPictures = 2;
        }
        

        
        // delete the custom project left from a previous run
        Project dummyProject = new Project("customProject", "dummy custom project", false); 
        dummyProject.hardDelete();
        
        
        // Refresh images (and buttons accordingly)
        RefreshImages();
    }
    

    
    void HandleButtons() {
    	

    	// Button "Render depth map"
    	renderButton = (Button) findViewById(R.id.bRender);
    	renderButton.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
				Log.v("MAINMENU","Render button clicked");
				final String prefix = prefs.getGlobal("selectedProject");
				

				// Warn only when both picked paths are known and equal and the selected project
				// prefix matches; compute otherwise goes straight to saving.
				if (leftImagePath != null && rightImagePath != null && leftImagePath.contentEquals(rightImagePath) && prefix.contentEquals("customProject")) {
					
					GoogleAnalytics.entering("/customProject/identicalPictures");
					AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
					builder.setTitle("Bad images?");
					builder.setCancelable(true);
					builder.setPositiveButton("Continue anyway", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Continuing skips the empty depth map step of the else branch, so a
							// one-picture project gets no depth.png here.
							Project.save(MainMenu.this, prefix, handlerGenDepthmap);
						}
					});
					builder.setNeutralButton("File a bug report", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The report carries both paths, the last URI and how it was resolved,
							// so identical-path cases can be reproduced.
							Uri uri = Uri.parse("mailto:bugreports@mail.example");
							Intent email = new Intent(Intent.ACTION_SENDTO, uri);
							email.putExtra(Intent.EXTRA_SUBJECT, AppControl.appName+" Bug Report");
							email.putExtra(Intent.EXTRA_TEXT, "(Just press the \"Send\" button)\n" +
									"Bug report: 3D Camera told me that my images \""+leftImagePath+"\" and \""+ rightImagePath + "\" were identical.\n"
									+"LastImageURI=\""+debugLastImageURI+"\", LastImageSelectionMethod=\""+debugLastImageSelectionMethod+"\"n prefix =\""+ prefix+"\".");
							startActivity(email);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog; nothing is saved.
						public void onClick(DialogInterface dialog, int id) {}
					});
					builder.setMessage("It appears that your images are identical, and 3D Camera cannot create a 3D scene from two identical images.\n" +
							"You can either\n1) Compute anyway\n2) File a bug-report if you images were, in fact, not identical\n3) Cancel.");
					builder.create().show();
				} else {

					
					// create empty depth map
					if (MainMenu.this.nbPictures == 1) {

						// A one-picture project has no second image to compute depth from, so a
						// black map is written first and Project.save then finds depth.png.
						createEmptyDepthMap(prefix);
					}
					
					// Saving runs ahead of finishing; handlerGenDepthmap receives the completion
					// message and closes this menu.
					Project.save(MainMenu.this, prefix, handlerGenDepthmap);
				}
			}
		});


    	
    	// Button "Left Image"
    	ImageButton bLeft = (ImageButton) findViewById(R.id.bLeftImage);
    	bLeft.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.setType("image/*");
        		intent.setAction(Intent.ACTION_GET_CONTENT);
        		// Left and right pickers share the same intent and differ only by request code,
        		// which onActivityResult uses to pick the target file.
        		startActivityForResult(Intent.createChooser(intent,"Select Picture"),SELECT_LEFT_IMAGE_REQUEST_CODE );

    		}
    	});

    	
    	// Button "Right Image"
    	ImageButton bRight = (ImageButton) findViewById(R.id.bRightImage);
    	bRight.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.setType("image/*");
        		intent.setAction(Intent.ACTION_GET_CONTENT);
        		startActivityForResult(Intent.createChooser(intent,"Select Picture"),SELECT_RIGHT_IMAGE_REQUEST_CODE );

    		}
    	});

    	
    	
    	// Button "cameraButton"
    	Button bCamera = (Button) findViewById(R.id.bCameraButton);
    	bCamera.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

    			Log.v("MAINMENU","Taking pictures");
    			Intent myIntent;
    			// The layout hides the right picture when nbPictures is 1, so the matching camera
    			// screen is chosen here.
    			if (nbPictures > 1) {
    				myIntent = new Intent(MainMenu.this, TakeTwoPictures.class);
    			} else {
    				myIntent = new Intent(MainMenu.this, TakeOnePicture.class);
    			}
    			startActivityForResult(myIntent, TAKEPICTURES_REQUEST_CODE);


    		}
    	});
    	
    }

    /**
     * Create an empty depth map (filled with black pixels) for a 1-picture file
     * Size of this empty depth map is the left image size normalized to the uploaded size.
     * @param prefix prefix of the project
     */
    static public void createEmptyDepthMap(String prefix) {
		// create empty depth map
		Bitmap leftImage = ReadWrite.readImageFile(prefix, "left.jpg");
		// A missing left image leaves the project without a depth map; only a log entry records
		// it.
		if (leftImage == null) {
			
			Log.e("MAINMENU", "error while computing empty depth map for 1picture project: null left image for prefix: "+ prefix);
		} else {
			// compute the normalized size for the empty depth map
			int[] size = BitmapResize.getNormalizedSize(leftImage.getWidth(), leftImage.getHeight(), Constants.uploadedSize, Constants.uploadedSize);
			Log.v("MAINMENU", "left image size: "+leftImage.getWidth()+" "+leftImage.getHeight()+
					" computed empty depth map size: "+size[0]+" " +size[1]);
			// RGB_565 has no alpha channel; opaque black is enough for an all-zero depth.
			Bitmap emptyDepthMap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.RGB_565);
			new Canvas(emptyDepthMap).drawARGB(255, 0, 0, 0);
			
			ReadWrite.writeImageFile(prefix, "depth.png", emptyDepthMap);
			
		}
    }
    
    /**
     * Refresh the images from the selected project. Also refresh render button.
     * Called at activity start, after selecting images and by handlerRefreshImages.
     * @return true if images are present (ie, enable rendering)
     */
    boolean RefreshImages() {
    	boolean all_images_present = true;
 		// Thumbnails come from whichever project is selected, so this also shows taken pictures,
 		// not only gallery picks.
 		String prefix = prefs.getGlobal("selectedProject");
 		
 		// Left image
        ImageButton imageLeft = (ImageButton) findViewById(R.id.bLeftImage);
        Bitmap bMapLeft = ReadWrite.getThumbnail(prefix);
        if (bMapLeft != null) {
            imageLeft.setImageBitmap(bMapLeft);
        } else {
            imageLeft.setImageResource(R.drawable.ic_launcher);
            // Any missing thumbnail disables rendering; the placeholder icon marks the empty slot.
            all_images_present = false;
        }


        // Right image
        if (nbPictures > 1) {
            // "second" picture (picture on the right-hand side)
            ImageButton imageRight = (ImageButton) findViewById(R.id.bRightImage);
            Bitmap bMapRight = ReadWrite.getThumbnail(prefix, "right.jpg");
            if (bMapRight != null) {
                imageRight.setImageBitmap(bMapRight);
            }  else {
            	imageRight.setImageResource(R.drawable.ic_launcher);
                all_images_present = false;
            }
        }

        
        // refresh render button
        renderButton.setEnabled(all_images_present);
        
        // return value
        return all_images_present;
    }

	Handler handlerGenDepthmap = new Handler() {
		public void handleMessage(Message msg) {

			// Depthmap generation is complete: flag the project for recomputing and return
			String prefix = prefs.getGlobal("selectedProject");
			// The saved project is flagged so the caller knows its depth map must be computed
			// again.
			prefs.setGlobal("needToRecompute", prefix);
			// RESULT_OK tells the caller a project is ready; this menu then closes.
			setResult(RESULT_OK);
			finish();

		}
	};





	Handler handlerRefreshImages = new Handler() {
		public void handleMessage(Message msg) {

			RefreshImages();
		}
	};

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code: coming back from taking pictures
		if (requestCode == TAKEPICTURES_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Taken pictures live in their own project, so the selection switches away from
				// any gallery picks.
				prefs.setGlobal("selectedProject","takenPicture");
                    if (Constants.generateDepthMapDirectlyAfterTakingPictures) {
                    	String prefix = prefs.getGlobal("selectedProject");
    					
                    	Project.save(MainMenu.this, prefix, handlerGenDepthmap);
                	} else {
                		
                		// disable image selection and show the taken pictures
                		findViewById(R.id.bLeftImage).setEnabled(false);
                		findViewById(R.id.bRightImage).setEnabled(false);
                		RefreshImages() ;
                	}
			} else {

				// Backing out of the camera also closes this menu and reports the cancel to its
				// caller.
				setResult(RESULT_CANCELED);// return canceled
				finish();
			}
		}
		
		// Code: exit requested
		if (requestCode == EXIT_REQUEST_CODE) {
			finish();
		}
		
		// Code: selected images
		if ((requestCode == SELECT_LEFT_IMAGE_REQUEST_CODE) || (requestCode == SELECT_RIGHT_IMAGE_REQUEST_CODE)) {
			if (resultCode == RESULT_OK) {
				// data is read without a null check, relying on RESULT_OK carrying a URI.
				Uri selectedImageUri = data.getData();
				debugLastImageURI = selectedImageUri.toString();

				// resolve the path through the media content provider, else fall back to the URI path
				String imagePath = this.getPath(selectedImageUri) ;
				// The method label is set before the fallback so the report says which lookup
				// produced the path.
				debugLastImageSelectionMethod = "Media Gallery";
				if (imagePath == null) {
					imagePath = selectedImageUri.getPath();
					debugLastImageSelectionMethod = "OI File Manager";
				}
				if (imagePath == null) {
					Log.e("MAINMENU","couldn't retrieve image :"+selectedImageUri);
				} else {
					Log.v("MAINMENU","Retrieved image from gallery:"+ imagePath);
					

					
					// write single image to default project
					if (requestCode == SELECT_LEFT_IMAGE_REQUEST_CODE) {

						Bitmap bitmapLeft = ReadWrite.readAbsoluteImageFile(imagePath, null);
						// The path is stored even when decoding fails, so the identical-image
						// check still sees it.
						leftImagePath = imagePath;

						if (bitmapLeft != null) {
							// standardize bitmap size
							bitmapLeft = BitmapResize.normalizeBitmapSize(bitmapLeft, Constants.storedSize, Constants.storedSize, true);
							ReadWrite.writeImageFile("customProject", "left.jpg", bitmapLeft);
						}
					}
					if (requestCode == SELECT_RIGHT_IMAGE_REQUEST_CODE) {

						Bitmap bitmapRight = ReadWrite.readAbsoluteImageFile(imagePath, null);
						rightImagePath = imagePath;
						
						if (bitmapRight != null) {
							// standardize bitmap size
							bitmapRight = BitmapResize.normalizeBitmapSize(bitmapRight, Constants.storedSize, Constants.storedSize, true);
							ReadWrite.writeImageFile("customProject", "right.jpg", bitmapRight);
						}
					}
					// Any pick, left or right, switches the selection to the custom project that
					// the files were written to.
					prefs.setGlobal("selectedProject","customProject");
					// refresh images (and render button)
					Log.v("MAINMENU","image copied to temporary dir, refreshing main menu");
					RefreshImages();
				}
			}
		}

	}

	public String getPath(Uri uri) {
		String result = null;
		String[] projection = {MediaStore.Images.Media.DATA};
		// managedQuery ties the cursor's lifetime to this activity, so it is not closed here.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		// Without a cursor the result stays null and the caller falls back to the raw URI path.
		if(cursor!=null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read; a single-image URI is expected, and an empty cursor
			// leaves the result null.
			if (cursor.moveToFirst())
				result = cursor.getString(column_index);
		}
		return result;
	}

}
