/*
 * Shows a five-column grid of the .jpg, .JPG and .mp4 files in the directory passed as EXTRA_PATH.
 * Each onResume lists that directory on a new background thread, newest first, and posts the
 * result to the UI thread, where showPhotos builds the adapter. A tap publishes the whole path
 * array through the static sharedPaths and starts ItemActivity with the tapped index and the pro
 * flag. The banner ad loads unless EXTRA_PRO is true.
 */
package com.jalletor.videopreview;

import loader.ImageLoader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends Activity {

	static String[] sharedPaths;

	final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	
	final Uri thumbnailUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
	
	ContentResolver contentResolver;
	
	final String dataColumn = MediaStore.Video.Media.DATA;
	
	final String videoIdColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
	
	public static String EXTRA_PATH = "gallery_path";
	public static String EXTRA_PRO = "pro";
	
	private String[] photoPaths;
	private AdView adView;
	
	boolean isPro;
	
	// Lists the photos and videos in a directory, newest first
	private String [] listPhotoPaths(String dirPath) {
		File dir = new File(dirPath);
		
		// The match is case-sensitive except for the explicit ".JPG", so names ending in ".Jpg" or
		// ".MP4" are left out.
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return (filename.endsWith(".jpg") || filename.endsWith(".mp4") || filename.endsWith(".JPG"));
			}
		});
		
		String[] array;
		
		// listFiles gives null when the path is not a readable directory; an empty array then
		// sends showPhotos down its "no photos" path.
		if (files != null) {
			// Descending by modification time: times 200 and 100 put the file at 200 first.
			// Arrays.sort is stable for objects, so files with equal times keep the order
			// listFiles returned.
			Arrays.sort(files, new Comparator() {
				public int compare(Object o1, Object o2) {
					if (((File) o1).lastModified() > ((File) o2)
							.lastModified()) {
						return -1;
					} else if (((File) o1).lastModified() < ((File) o2)
							.lastModified()) {
						return +1;
					} else {
						return 0;
					}
				}
			});
			array = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				array[i] = files[i].getAbsolutePath();
			}
		}  else {
			array = new String[0];
		}
		
		return array;
	}
	
	private int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	private GridView gridView;
	private void setupGridView() {
		
		float paddingDP = 3;
		
		// Converts 3dp to pixels; at density 2.0 that is 6px.
		float paddingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDP, getResources().getDisplayMetrics());
		
		// Five columns leave six gaps: left padding, four spacings and right padding. On a 1080px
		// screen at 6px this gives 1080 - 36 = 1044, so colWidth is 208.
		float availableWidth = getScreenWidth() - (6 * paddingPixels);
		
		int colWidth = (int)(availableWidth / 5);
		
		gridView.setNumColumns(5);
		gridView.setColumnWidth(colWidth);
		gridView.setStretchMode(GridView.NO_STRETCH);
		// Padding and spacing are truncated to whole pixels, while colWidth was computed from the
		// unrounded value.
		int padding = (int) paddingPixels;
		gridView.setPadding(padding, padding, padding, padding);
		gridView.setHorizontalSpacing(padding);
		gridView.setVerticalSpacing(padding);
		
		gridView.setOnItemClickListener(itemClickListener);
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView parent, View v, int pos, long id) {
			
			Intent i = new Intent(GalleryActivity.this, ItemActivity.class);
			
			// The array reference itself is handed over; ItemActivity reads it in onCreate, and
			// pos indexes into it.
			GalleryActivity.sharedPaths = GalleryActivity.this.photoPaths;
			i.putExtra("startWith", pos);
			i.putExtra(EXTRA_PRO, isPro);
			
			startActivity(i);
		}
	};

	GalleryAdapter adapter;
	ImageLoader imageLoader;
	
	public class GalleryAdapter extends BaseAdapter {
		
		String[] paths;
		Context context;
		
		/**
		 * Keeps the given array; getView indexes it directly, so positions must stay within its
		 * length.
		 */
		public GalleryAdapter (Context context, String[] paths) {
			this.paths = paths;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return paths.length;
		}

		@Override
		public Object getItem(int position) {
			return paths[position];
		}

		@Override
		public long getItemId(int position) {
			// Every item gets id 0; the click listener relies on pos, not on this id.
			return 0;
		}
		
		private class ViewHolder {
			ImageView thumbnail;
			ImageView playIcon;
			
			public int position;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			ViewHolder holder;
			
			// New rows are inflated and their holder is stored as the view's tag; recycled rows
			// reuse it, so every bound field below must be reset on each call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.gallery_item_layout, null);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView)convertView.findViewById(R.id.gallery_item_image);
				holder.playIcon = (ImageView)convertView.findViewById(R.id.gallery_item_play);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.position = pos;
			
			String url = paths[pos];

			// The play icon is set both ways because a recycled row keeps the state left by its
			// previous item.
			if (url.endsWith(".mp4"))
				holder.playIcon.setVisibility(View.VISIBLE);
			else
				holder.playIcon.setVisibility(View.INVISIBLE);
			
			imageLoader.displayImage(url, holder.thumbnail);
			
			return convertView;
		}
	}
	
	private void loadMedia(String dir) {
		// Runs on the thread started in onResume, so the directory scan happens off the UI thread;
		// showPhotos touches views and therefore goes back through runOnUiThread.
		String [] paths = listPhotoPaths(dir);	
		runOnUiThread(() -> showPhotos(paths));
	}
		
	private void showPhotos (String[] paths) {
		// The activity may have closed while the background scan ran, and its views must not be
		// touched then.
		if (isFinishing() || isDestroyed())
			return;
		photoPaths = paths;
		// With no files the grid is hidden, and any earlier adapter stays attached to it.
		if (photoPaths.length == 0) {
			Toast.makeText(GalleryActivity.this, "You have no photos", Toast.LENGTH_SHORT).show();
			gridView.setVisibility(View.INVISIBLE);
			return;
		}
		gridView.setVisibility(View.VISIBLE);
		
		adapter = new GalleryAdapter(this, photoPaths);
		
		gridView.setAdapter(adapter);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        imageLoader = new ImageLoader(this);
        
        setContentView(R.layout.activity_gallery);
        
        try {
        	// getActionBar() returns null when the theme has no action bar; the empty catch
        	// absorbs the resulting exception.
        	ActionBar actionBar = getActionBar();
        	
        	actionBar.hide();
        } catch (Exception e) {
        	
        }
        
        gridView = (GridView)findViewById(R.id.galleryView);

        setupGridView();
        
        contentResolver = getContentResolver();
        
        adView = (AdView)findViewById(R.id.gallery_ad);
        
        isPro = getIntent().getBooleanExtra(EXTRA_PRO, false);
        
        if (isPro)
        	adView.setVisibility(View.GONE);
        else {
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
        }
      
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	adView.destroy();
    	
    	imageLoader.stopLoading();
    }
    
    @Override
    protected void onPause() {
    	// Loading stops before the superclass pause, so no new thumbnails are requested once the
    	// activity leaves the foreground.
    	imageLoader.stopLoading();
    	super.onPause();
        adView.pause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        adView.resume();
        
        // The directory is listed again on every resume, so deletions made in ItemActivity show up
        // on return.
        String path = getIntent().getStringExtra(EXTRA_PATH);
        
        if (path == null) {
        	Toast.makeText(GalleryActivity.this, "Can't open photos", Toast.LENGTH_SHORT).show();
        	return;
        }
        
        new Thread(() -> loadMedia(path)).start();
    }

}
