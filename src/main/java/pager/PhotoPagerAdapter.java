package pager;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import loader.ImageLoader;

/**
 * One full-screen page per path: the photo, or a video's first frame.
 */
public class PhotoPagerAdapter extends PagerAdapter {

	private final Context context;
	/** The caller's list; it removes deleted items itself and then calls notifyDataSetChanged. */
	private final List<String> paths;
	private final ImageLoader imageLoader;

	public PhotoPagerAdapter(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		imageLoader = new ImageLoader(context, Math.min(dm.widthPixels, dm.heightPixels));
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageLoader.displayImage(paths.get(position), imageView);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** Ends the loader's threads; the pager's screen calls it when it is destroyed. */
	public void stopLoading() {
		imageLoader.stopLoading();
	}

	/** A deletion shifts the later pages, so every page is rebuilt. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
