/*
 * Full-screen pager over the paths GalleryActivity placed in sharedPaths, opened at the
 * "startWith" index. The paths are copied into an ArrayList shared with the pager adapter, so
 * deleting only changes this list and the file. The play button appears only for .mp4 items while
 * the pager is idle. Share and open hand FileProvider URIs with read permission to other apps,
 * with an in-app video dialog as the fallback. The controls bar hides on scrolling and is shown
 * again by the pager's gesture callback.
 */
package com.jalletor.videopreview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pager.PhotoPagerAdapter;

import java.io.File;
import java.util.ArrayList;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

public class ItemActivity extends Activity {

	private GalleryViewPager viewPager;
	private PhotoPagerAdapter pagerAdapter;
	/**
	 * Holds Strings; the same list object is given to pagerAdapter, so each removal must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList photoPaths;
	
	/**
	 * Lets the first scroll callback, caused by the jump in onCreate, leave the controls bar
	 * alone.
	 */
	private boolean initialScroll = true;
	/**
	 * Updated from onPageScrolled and read by the open and resume paths.
	 */
	private int currentPosition;
	private int lastPosition = -1;
	private ImageView playButton;
	
	private static void stopVideo(VideoView v, DialogInterface d) {
		v.stopPlayback();
	}
	
	/**
	 * The dialog uses a fullscreen theme and is resized to MATCH_PARENT after show(). Dismissing
	 * it stops playback through stopVideo.
	 */
	void playVideoInDialog(Uri videoURI) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		final VideoView videoView = new VideoView(ItemActivity.this);
		videoView.setVideoURI(videoURI);
		
		MediaController mediaController = new MediaController(ItemActivity.this);
		
		videoView.setMediaController(mediaController);
		
		builder.setView(videoView);
		
		builder.setOnDismissListener((d) -> {stopVideo(videoView, d);});

		AlertDialog dialog = builder.create();
		
		dialog.show();
		
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		videoView.start();
	}
	
	
	private void updatePlayButton(int position) {
		// Guards against a stale currentPosition, for example after the last item was deleted.
		if (position < 0 || position >= photoPaths.size())
			return;
		
    	String path = (String)photoPaths.get(position);
    	
    	// The button stays hidden while a swipe is in progress, even over a video.
    	if (pageIdle && path.endsWith(".mp4"))
    		playButton.setVisibility(View.VISIBLE);
    	else
    		playButton.setVisibility(View.INVISIBLE);
	}
	
	boolean pageIdle;
	
	View.OnClickListener deleteClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			
			new AlertDialog.Builder(ItemActivity.this).
					setTitle(R.string.delete_title).
					setMessage(R.string.delete_message).
					setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The pager's current item is used here, not currentPosition, which can
						// point to a neighbouring page during a drag.
						int pos = viewPager.getCurrentItem();
						
						if (pos < 0 || pos >= photoPaths.size())
							return;
						
						String path = (String)photoPaths.get(pos);
						
						File file = new File(path);
						
						// If the delete fails, the list and the pager stay unchanged and nothing
						// is reported.
						boolean deleted = file.delete();
						
						if (deleted) {
							// With an int argument, remove takes the element at that index, not
							// one equal to the value.
							photoPaths.remove(pos);
						
							showPositionAfterRemoval(pos);
						
							// Asks the media scanner to look at the path again; the completion
							// callback does nothing.
							MediaScannerConnection.scanFile(ItemActivity.this,
									  new String[] { file.toString() }, null,
									  new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							      
							}
							});
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
		}
	};
	
	/**
	 * Example with 3 items: deleting index 2 leaves size 2 with pos == size, so index 1 is shown;
	 * deleting index 0 keeps pos 0, which now holds the old second item; an empty list closes the
	 * activity.
	 */
	private void showPositionAfterRemoval(int pos) {
		
		// The adapter is told about the removal before setCurrentItem, so the pager works with the
		// new count.
		pagerAdapter.notifyDataSetChanged();
		
		if (photoPaths.size() == 0) {
			finish();
			return;
		}
		
		if (pos < photoPaths.size()) {
			viewPager.setCurrentItem(pos);
			updatePlayButton(pos);
		} else if (pos == photoPaths.size() && pos != 0) {
			viewPager.setCurrentItem(pos - 1);
			updatePlayButton(pos - 1);
		} else if (photoPaths.size() == 0) {
			finish();
		}
	}
	
	View.OnClickListener shareClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			
			int pos = viewPager.getCurrentItem();
			
			String path = (String)photoPaths.get(pos);

			// The MIME type follows the extension: .mp4 is sent as video/mpeg and everything else
			// as image/jpeg.
			if (path.endsWith(".mp4"))
				sharingIntent.setType("video/mpeg");
			else
				sharingIntent.setType("image/jpeg");

			// The authority is the package name plus ".provider"; the read-permission flag lets
			// the chosen app open the content URI.
			Uri photoURI = FileProvider.getUriForFile(ItemActivity.this, getApplicationContext().getPackageName() + ".provider", new File(path));
			
			sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
		}
	};
	
	View.OnClickListener openClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		      
			int pos = currentPosition;
		      String path = (String)photoPaths.get(pos);
		      
		      Uri photoURI = FileProvider.getUriForFile(ItemActivity.this, getApplicationContext().getPackageName() + ".provider", new File(path));
	
		      Intent intent = new Intent();
		      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		      intent.setAction(android.content.Intent.ACTION_VIEW);
		      intent.setDataAndType(photoURI, "video/*");
		      
		      try {
		    	  startActivity(intent);
		      } catch (ActivityNotFoundException e) {
		    	  playVideoInDialog(photoURI);
		      }			
		}
	};

	private AdView adView;
	boolean isPro;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        
        controlsBar = (LinearLayout)findViewById(R.id.control_bar);
        
        pageIdle = true;
        
        adView = (AdView)findViewById(R.id.image_ad);
        
        isPro = getIntent().getBooleanExtra(GalleryActivity.EXTRA_PRO, false);
        
        if (isPro)
        	adView.setVisibility(View.GONE);
        else {
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
	    }
        
        try {
        	ActionBar actionBar = getActionBar();
        	
        	actionBar.hide();
        } catch (Exception e) {
        	
        }
        
        // The static field stays null until a gallery tap sets it in this process, and the
        // activity closes in that case.
        String[] paths = GalleryActivity.sharedPaths;
		
		if (paths == null) {
			finish();
			return;
		}
    
    	int position = getIntent().getIntExtra("startWith", 0);
    	currentPosition = position;
    	
        viewPager = (GalleryViewPager)findViewById(R.id.gallery_pager);
        playButton = (ImageView)findViewById(R.id.play_button); 
        
        playButton.setOnClickListener(openClickListener);
        
        ImageView deleteButton = (ImageView) findViewById(R.id.delete_button);
        
        deleteButton.setOnClickListener(deleteClickListener);
        
        ImageView shareButton = (ImageView) findViewById(R.id.share_button);
        
        shareButton.setOnClickListener(shareClickListener);
        
        // Copies the array so that deletions here leave GalleryActivity's array untouched.
        photoPaths = new ArrayList();
        
        for (int i = 0; i < paths.length; i++)
        	photoPaths.add(paths[i]);
        
        pagerAdapter = new PhotoPagerAdapter(this, photoPaths);

        viewPager.setAdapter(pagerAdapter);

        // The scroll callbacks from this jump are the ones initialScroll exempts from hiding the
        // controls.
        viewPager.setCurrentItem(position, true);
        
        // Controls hidden by scrolling come back only through this gesture callback.
        viewPager.setGestureInterface(new GalleryViewPager.a_2() {			
			@Override
			public void a() {
			    controlsBar.setVisibility(View.VISIBLE);
			}
		});
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {        
            @Override
            public void onPageSelected(int arg0) {
            
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            	// ViewPager passes the index of the leftmost visible page here, so during a drag
            	// currentPosition can lag behind the page being revealed.
            	currentPosition = arg0;
            	
            	if (controlsBar.getVisibility() == View.VISIBLE && !initialScroll) {
            	    controlsBar.setVisibility(View.INVISIBLE);
            	}
            	
            	updatePlayButton(currentPosition);
            	
				if (initialScroll)
            	    initialScroll = false;
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {            	
            	// The play button is shown again only when scrolling settles.
            	pageIdle = (arg0 == ViewPager.SCROLL_STATE_IDLE);
            	updatePlayButton(currentPosition);
            }
        });
    }
    
    /**
     * Assigned first thing in onCreate, before any listener that reads it can run.
     */
    private LinearLayout controlsBar;

	@Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
        // onCreate leaves no adapter when it finishes early without paths.
        if (pagerAdapter != null)
            pagerAdapter.stopLoading();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        adView.pause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        adView.resume();
        
        // Brings the play button in line with the current page and starts with the controls hidden
        // on every resume.
        updatePlayButton(currentPosition);
        
        controlsBar.setVisibility(View.INVISIBLE);
    }
    
}
