/*
 * Runs the main drawing screen. It connects the toolbar buttons to the ImageManipulation canvas:
 * cycling pencil thickness, toggling the eraser, a dialog to restart the drawing or pick a
 * background, saving and sharing as JPEG, and an options menu. The canvas is the shared state:
 * every control changes it, and both save and share read its flattened image. At start-up the
 * screen picks a random background from a table of drawable ids. It also starts a thread that asks
 * the canvas to redraw every 50 ms until onDestroy interrupts it.
 */
package com.miritor.groovyscratchdraw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout.AdWhirlInterface;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class ArtFun extends Activity implements AdWhirlInterface
{
	ImageView eraserImg, thicknessImg, starImg, shareImg, saveImg, drawTypeImg, gearImg;
	Bitmap[] pencils, drawTypes;
	/**
	 * Index into pencils and into ImageManipulation's radius table, which both have five entries.
	 * The starting value 2 selects radius 15, the same as the view's own default circleRadius.
	 */
	int currentThickness = 2;
	/**
	 * Built once by buildStarDialog in onCreate and reused on every star tap; the thumbnail
	 * listener also dismisses it.
	 */
	AlertDialog starDialog;
	boolean eraserIsOn = false;
	/**
	 * The drawing view from the layout; every toolbar action reads or changes its state.
	 */
	ImageManipulation imgManip;
	/**
	 * Redraw loop started in onCreate and interrupted in onDestroy.
	 */
	Thread gameThread;
	
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
		setContentView(R.layout.main);

		imgManip = (ImageManipulation) findViewById(R.id.img_manip);
		
		thicknessImg = (ImageView) findViewById(R.id.thickness);
		eraserImg = (ImageView) findViewById(R.id.eraser);
		starImg = (ImageView) findViewById(R.id.star);
		shareImg = (ImageView) findViewById(R.id.share);
		saveImg = (ImageView) findViewById(R.id.save);
		gearImg = (ImageView) findViewById(R.id.gear);
		
		//start ad whirl
		AdWhirlManager.setConfigExpireTimeout(300000);

		// Fixed targeting values sent to the ad library with every request, with test mode off.
		AdWhirlTargeting.setAge(23);
		AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
		AdWhirlTargeting.setKeywords("online games gaming");
		AdWhirlTargeting.setPostalCode("94123");
		AdWhirlTargeting.setTestMode(false);
		
		//set up pencil thicknesses
		Resources res = getResources();
		// Five pencil icons, one per thickness step, in the same order as the radius table in
		// ImageManipulation.
		pencils = new Bitmap[]{
				BitmapFactory.decodeResource(res, R.drawable.pencil1),
				BitmapFactory.decodeResource(res, R.drawable.pencil2),
				BitmapFactory.decodeResource(res, R.drawable.pencil3),
				BitmapFactory.decodeResource(res, R.drawable.pencil4),
				BitmapFactory.decodeResource(res, R.drawable.pencil5),
		};

		//build and set star dialog
		buildStarDialog(thicknessImg.getContext());
		
		//set up pencil click behavior
		thicknessImg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Cycles 2, 3, 4, 0, 1, 2 and so on. Wrapping at pencils.length keeps the index
				// valid for both the icon array and the view's five radii.
				currentThickness++;
				if(currentThickness == pencils.length)
					currentThickness = 0;
				thicknessImg.setImageBitmap(pencils[currentThickness]);
				imgManip.setThickness(currentThickness);
			}
		});
		
		//set up eraser click behavior
		eraserImg.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Flips the flag, swaps the icon and passes the new state on; the view reads it
				// when painting the next stroke.
				eraserIsOn = !eraserIsOn;
				if(eraserIsOn)
					eraserImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.eraser_on));
				else
					eraserImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.eraser));
				imgManip.setIsEraserOn(eraserIsOn);
			}
		});
		
		starImg.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				// Posts the show to a Handler made on the UI thread, so the dialog opens on a
				// later pass of the message loop rather than inside this click.
				Handler mHandler = new Handler();
				mHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						starDialog.show();	
					}
				});
			}
		});
		
		saveImg.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
		    	// Asks for confirmation first; only OK writes the file, and Cancel just closes the
		    	// dialog.
		    	AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
		 
		    	alert.setTitle("Save"); 
		    	alert.setIcon(android.R.drawable.ic_dialog_alert);
		    	alert.setMessage("Save Drawing?");
		 
		    	alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		    	{
		    		public void onClick(DialogInterface dialog, int whichButton)
		    		{
		    			saveDrawing(ArtFun.this.getApplicationContext());
		    		}
		    	});
		 
		    	alert.setNegativeButton("Cancel", null);
		    	alert.show();
			}
		});

		shareImg.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				// Sharing needs a writable SD card, because the image is handed to other apps as a
				// file URI on external storage.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
					{
				    String path = Environment.getExternalStorageDirectory()+"/Pictures/"; 
				    File dir = new File(path);
				
				    // Creates the Pictures folder on first use.
				    if(!dir.exists())
				        dir.mkdir(); 
				
				    // The name is fixed, so each share overwrites the image written by the
				    // previous one.
				    path += "Scratch_Draw_Pic.jpg";
				    
				    File file = new File(path);
				    try 
				    {
				        FileOutputStream fos = new FileOutputStream(file); 
				        // Flattens the drawing and writes it at full JPEG quality, 100.
				        imgManip.getDrawnImage().compress(Bitmap.CompressFormat.JPEG, 100, fos);
				        fos.close();
				    } 
				    catch (IOException e) 
				    { 
				        // If the write fails, nothing is sent: the user gets a toast and the
				        // listener returns.
				        System.out.println(e.toString());
				        Toast.makeText(ArtFun.this, "Sorry, cannot write the image to share", Toast.LENGTH_LONG).show();
				        return;
				    }
				    // Hands the file to any app that accepts ACTION_SEND for image/jpeg, with the
				    // same subject and body text.
				    Intent sendIntent = new Intent(Intent.ACTION_SEND);
				    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "See my Scratch Draw image");
				    sendIntent.putExtra(Intent.EXTRA_TEXT, "See my Scratch Draw image");
				    sendIntent.setType("image/jpeg");
				    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				    startActivity(sendIntent);
				} 
				else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) 
				{
					Toast.makeText(ArtFun.this, "Sorry, the SD card is in read only mode", Toast.LENGTH_LONG).show();
				} 
				else
				{
					Toast.makeText(ArtFun.this, "Sorry, cannot send an attachment without sd card", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		gearImg.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				// The gear button opens the same options menu as the menu key.
				openOptionsMenu();
			}
		});
		
		// Runs before layout, so the view has no width yet and keeps the bitmap unscaled until its
		// first draw.
		setRandomBackground();
		startGameThread();
        AppRater.app_launched(this);
    }
    
    private final static int[] BACKGROUND_IDS = new int[]{
    	R.drawable.bgimg_01, R.drawable.bgimg_02,
    	R.drawable.bgimg_03, R.drawable.bgimg_04,
    	R.drawable.bgimg_05, R.drawable.bgimg_06,
    	R.drawable.bgimg_07, R.drawable.bgimg_08,
    	R.drawable.bgimg_09, R.drawable.bgimg_10,
    	R.drawable.bgimg_11, R.drawable.bgimg_12,
    	R.drawable.bgimg_13, R.drawable.bgimg_14,
    	R.drawable.bgimg_15, R.drawable.bgimg_16,
    	R.drawable.bgimg_17, R.drawable.bgimg_18,
    	R.drawable.bgimg_19, R.drawable.bgimg_20,
    	R.drawable.bgimg_21, R.drawable.bgimg_22,
    	R.drawable.bgimg_23, R.drawable.bgimg_24,
    	R.drawable.bgimg_25, R.drawable.bgimg_26,
    	R.drawable.bgimg_27, R.drawable.bgimg_28,
    	R.drawable.bgimg_29, R.drawable.bgimg_30,
    	R.drawable.bgimg_31, R.drawable.bgimg_32,
    	R.drawable.bgimg_33, R.drawable.bgimg_34,
    	R.drawable.bgimg_35, R.drawable.bgimg_36,
    	R.drawable.bgimg_37, R.drawable.bgimg_38,
    	R.drawable.bgimg_39, R.drawable.bgimg_40,
    	R.drawable.bgimg_41, R.drawable.bgimg_42,
    	R.drawable.bgimg_43, R.drawable.bgimg_44,
    	R.drawable.bgimg_45, R.drawable.bgimg_46,
    	R.drawable.bgimg_47, R.drawable.bgimg_48,
    	R.drawable.bgimg_49, R.drawable.bgimg_50,
    	R.drawable.bgimg_51, R.drawable.bgimg_52,
    	R.drawable.bgimg_53, R.drawable.bgimg_54,
    	R.drawable.bgimg_55, R.drawable.bgimg_56,
    	R.drawable.bgimg_57, R.drawable.bgimg_58,
    	R.drawable.bgimg_59, R.drawable.bgimg_60,
    	R.drawable.bgimg_61, R.drawable.bgimg_62,
    	R.drawable.bgimg_63, R.drawable.bgimg_64,
    	R.drawable.bgimg_65, R.drawable.bgimg_66,
    	R.drawable.bgimg_67, R.drawable.bgimg_68,
    	R.drawable.bgimg_69, R.drawable.bgimg_70,
    	R.drawable.bgimg_71, R.drawable.bgimg_72,
    	R.drawable.bgimg_73, R.drawable.bgimg_74,
    	R.drawable.bgimg_75, R.drawable.bgimg_76,
    	R.drawable.bgimg_77, R.drawable.bgimg_78,
    	R.drawable.bgimg_79, R.drawable.bgimg_80,
    	R.drawable.bgimg_81, R.drawable.bgimg_82,
    	R.drawable.bgimg_83, R.drawable.bgimg_84,
    	R.drawable.bgimg_85, R.drawable.bgimg_86,
    	R.drawable.bgimg_87, R.drawable.bgimg_88,
    	R.drawable.bgimg_89, R.drawable.bgimg_90,
    	R.drawable.bgimg_91, R.drawable.bgimg_92,
    	R.drawable.bgimg_93, R.drawable.bgimg_94,
    	R.drawable.bgimg_95, R.drawable.bgimg_96,
    	R.drawable.bgimg_97, R.drawable.bgimg_98,
    	R.drawable.bgimg_99, R.drawable.bgimg_100,
    	R.drawable.bgimg_101,
    	};
    
    /**
     * Seeded from the clock so each launch can pick a different background.
     */
    Random randomiser = new Random(System.currentTimeMillis());
    
    //sets a random background image on the drawing view
    public void setRandomBackground()
    {
    	// nextInt(length) yields 0 to 100 here, so every entry can be chosen and the index never
    	// runs past the table.
    	int backgroundId = BACKGROUND_IDS[randomiser.nextInt(BACKGROUND_IDS.length)];
    	Bitmap bm = BitmapFactory.decodeResource(getResources(), backgroundId);
    	// Passing true clears the cover layer, so old scratches are dropped and a fresh cover is
    	// made on the next draw or touch.
    	imgManip.setBackgroundImage(bm, true);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1, 2 and 3 are the values onMenuItemSelected switches on.
		menu.add(0, 1, 0, "More Apps").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, 2, 0, "WWW").setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, 3, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
  
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Ids 1 and 2 open web pages in a browser; any other id, in practice 3, shows the about
		// dialog.
		if(item.getItemId() == 1)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/developer?pub=AppPublisher"));
			startActivity(browserIntent);
		}
		else if(item.getItemId() == 2)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-publisher.example/?groovyscratchdraw"));
			startActivity(browserIntent);
		}
		else
		{
			// A plain Dialog with its own layout, whose back button dismisses it.
			final Dialog d = new Dialog(this);
			d.setTitle("About Scratch Draw Groovy!");
			d.setContentView(R.layout.about_layout);
			Button b = (Button) d.findViewById(R.id.back_button);
			b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					d.dismiss();
				}
			});
			d.show();
		}
		// Returning true marks the item as handled.
		return true;
	}

	@Override
	public void adWhirlGeneric() { }
	
	public void startGameThread()
	{
		gameThread = new Thread()
		{
			public void run()
			{
				// Requests a canvas redraw every 50 ms, about 20 frames a second. postInvalidate
				// is used because this loop is not on the UI thread.
				while(true)
				{
					imgManip.postInvalidate();
					try
					{
						// An interrupt makes sleep throw, whether it arrives during the sleep or
						// before it, and the loop then ends.
						sleep(50);
					}
				    catch(InterruptedException e) { return; }
				}
			}
		};
		gameThread.start();
	}
	
	@Override
	protected void onDestroy()
	{
		// Ends the redraw thread, which would otherwise keep this screen alive.
		gameThread.interrupt();
		super.onDestroy();
	}
	
	private void saveDrawing(Context ctx)
	{
		FileOutputStream fos = null;
		
		// The name holds seconds, minutes, 12-hour hour, day, month and year after a leading
		// space, so saves made in different seconds get different files.
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat(" ss-mm-hh dd-MM-yyyy");
		String fileName = "Scratch_Draw_" + sdf.format(date) + ".jpg";
		String path = "";
		// With a mounted card the file goes to the Pictures folder; otherwise it goes to the app's
		// private files under the same name.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			{
		    path = Environment.getExternalStorageDirectory() + "/Pictures/"; 
		    File dir = new File(path);
		
		    if(!dir.exists())
		        dir.mkdir(); 
		
		    path += fileName;
		    try
		    {
		        // If the stream cannot be opened, fos stays null and the check below reports an
		        // error.
		        fos = new FileOutputStream(path); 
		    } 
		    catch (FileNotFoundException e) 
		    { 
		        System.out.println(e.toString());
		    }
		    Toast.makeText(ctx, "Saving to SD Card", Toast.LENGTH_SHORT).show();
		}
		else
		{
			path = "app memory";
			try
			{
				fos = openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			} 
			catch (FileNotFoundException e) { System.out.println(e.toString()); }
			Toast.makeText(ctx, "No SD card detected: Saving to app memory...", Toast.LENGTH_LONG).show();
		}
		// Writes and reports success only when a stream was opened. path holds either the SD
		// location or the words app memory for the messages.
		if(fos != null)
		{
		    imgManip.getDrawnImage().compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    try { fos.close(); } catch (IOException e) { System.out.println(e.toString()); }
		    Toast.makeText(ctx, "Image saved to " + path, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(ctx, "Error while saving file to " + path, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds the star dialog once: a list of three actions above a horizontal strip of background
	 * thumbnails.
	 */
	private void buildStarDialog(Context context)
	{
		AlertDialog.Builder mBldr = new AlertDialog.Builder(context);
        mBldr.setTitle("Menu"); 
        mBldr.setCancelable(true);
        
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        LinearLayout holder = new LinearLayout(context);
        final TextView userChoicePrompt = new TextView(context);

        //set up scrolling and view properties
        scroll.setLayoutParams(lp);
        // Makes the strip fill the dialog width when the thumbnails are narrower than it.
        scroll.setFillViewport(true);
        userChoicePrompt.setText("Select a Background");
        userChoicePrompt.setTextColor(Color.BLACK);
        userChoicePrompt.setTextSize(20);
        scroll.addView(holder);
        
        //set up holder properties
        lp.width = LayoutParams.FILL_PARENT;
        holder.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
        
        //add scroll to options dialog
        mBldr.setView(scroll);
        // Index 0 restarts the drawing, index 1 first picks a random background, and index 2 is
        // only a label for the thumbnail strip.
        mBldr.setItems(new String[] { "Restart Current Drawing", "Random Background", "Choose a Background:" }, new DialogInterface.OnClickListener() 
        {
        	public void onClick( DialogInterface dialog, int which ) 
        	{
        		// For which 1, setRandomBackground drops the cover, and restartImage then makes a
        		// fresh black one at the view's current size.
        		if(which == 1)
        			setRandomBackground();
        		imgManip.restartImage();
        	}
        });
        
        mBldr.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() 
        {
            public void onClick( DialogInterface dialog, int which ) { } });

		// One thumbnail per background id, so a view's index here maps back to the same index in
		// BACKGROUND_IDS.
		final ImageView[] imgs = new ImageView[BACKGROUND_IDS.length];
        
        OnClickListener clickListener = new OnClickListener()
        {
			public void onClick(View v) 
			{
				// Finds the tapped thumbnail by scanning for the matching view. It then loads the
				// full-size image, sets it with the cover cleared and closes the dialog.
				for(int i = 0; i < imgs.length; i++)
					if(imgs[i].equals(v))
			    	{
			    		Bitmap bm = BitmapFactory.decodeResource(getResources(), BACKGROUND_IDS[i]);
			        	imgManip.setBackgroundImage(bm, true);
			        	starDialog.dismiss();
			    	}
			}
        };

        //populate holder
        for(int i = 0; i < imgs.length; i++)
        {
        	imgs[i] = new ImageView(context);
        	imgs[i].setPadding(5, 5, 5, 5);
        
        	Bitmap bm;
        	try
        	{
        		bm = BitmapFactory.decodeResource(this.getResources(), BACKGROUND_IDS[i]);
        	}catch(OutOfMemoryError e)
        	{
        		// Retries once after a collection. If the second decode runs out of memory too, the
        		// error propagates out of onCreate.
        		System.gc();
        		bm = BitmapFactory.decodeResource(this.getResources(), BACKGROUND_IDS[i]);
        	}
        	
        	// Shrinks each preview to 50 by 50 pixels so the strip stays short.
        	bm = Bitmap.createScaledBitmap(bm, 50, 50, true);
        	imgs[i].setImageBitmap(bm);
        	imgs[i].setOnClickListener(clickListener);
        	holder.addView(imgs[i]);
        }
        
        //disable choose background programatically
        starDialog = mBldr.create();
        // Wraps the list's own item listener so that a tap on position 2, the label, does nothing;
        // every other position is passed through unchanged.
        final OnItemClickListener itemsListener = starDialog.getListView().getOnItemClickListener();
        starDialog.getListView().setOnItemClickListener(new OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if(position != 2)
					itemsListener.onItemClick(parent, view, position, id);				
			}
        	
        });
	}
}
