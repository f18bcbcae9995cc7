/*
 * Keeps the picture store behind PhotoPickerDB in step with a grid of thumbnails. Add opens
 * AddImageDialogFragment, which calls back through OnImageSourceSelectedListener; each callback
 * starts a camera or picker activity, and onActivityResult decodes every returned picture and
 * hands it to db with a small thumbnail. Delete maps the grid's checked positions onto
 * db.getFiles() by index, so the grid and Delete must both see the same array order. After every
 * change the adapter re-reads the store, and the checkbox writes straight through to db.
 */
package com.jalletor.megaphoto.imagepicker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.jalletor.megaphoto.AppResources;
import com.jalletor.megaphoto.PhotoPickerDB;
import com.jalletor.megaphoto.imagepicker.dialog.AddImageDialogFragment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's own pictures that multi-image effects and games show (PhotoPickerDB.thePhotoDB): a
 * grid of their thumbnails, Add (AddImageDialogFragment: take or choose a photo), Delete for the
 * selected ones, and whether slot 0 stays the camera.
 */
public class ImagePickerActivity extends FragmentActivity implements
        OnImageSourceSelectedListener {

    /**
     * Request codes tell onActivityResult which activity answered, and so where the pictures are.
     */
    private final static int CHOOSE_PHOTO_REQUEST = 1;

    private final static int TAKE_PHOTO_REQUEST = 2;

    private PhotoPickerDB db;

    private GridView grid;

    private PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_picker);
        db = PhotoPickerDB.thePhotoDB(this);

        // PhotoAdapter reads db.getFiles() as it is constructed, so db must already be assigned
        // here.
        adapter = new PhotoAdapter();
        grid = (GridView)findViewById(AppResources.id.grid);
        grid.setAdapter(adapter);
        // A tap selects or deselects a picture for Delete.
        grid.setOnItemClickListener((parent, view, position, id) ->
                adapter.notifyDataSetChanged());

        findViewById(AppResources.id.add_photo).setOnClickListener(v ->
                new AddImageDialogFragment().show(getSupportFragmentManager(),
                        "add_image"));
        findViewById(AppResources.id.delete_photo).setOnClickListener(v ->
                confirmDelete());

        CheckBox useCamera = (CheckBox)findViewById(AppResources.id.use_camera);
        // The box is set before its listener is attached, so showing the stored value does not
        // write it back to db.
        useCamera.setChecked(db.alwaysUseCamera());
        useCamera.setOnCheckedChangeListener((v, checked) ->
                db.setAlwaysUseCamera(checked));
    }

    @Override
    public void onTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera app gets a content URI for cameraFile and, through the flag below,
            // permission to write it; it saves the full picture there rather than in the result
            // intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    this, getPackageName() + ".provider", cameraFile()));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO_REQUEST);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // no camera app, or no external storage for its picture
        }
    }

    @Override
    public void onChoosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // With multiple selection a picker may return several pictures at once, which
        // onActivityResult reads from the clip data.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
        } catch (ActivityNotFoundException e) {
            // no picker available
        }
    }

    /**
     * Where the camera app writes the photo it takes, inside the FileProvider's external-path.
     */
    private File cameraFile() {
        return new File(getExternalFilesDir(null), "camera.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed request changes nothing, so the grid is not refreshed.
        if (resultCode != RESULT_OK) {
            return;
        }

        // A multi-select result arrives as clip data, a single pick as getData.
        List<Uri> uris = new ArrayList<Uri>();
        if (requestCode == TAKE_PHOTO_REQUEST) {
            // The camera's result intent is not read; the picture is taken from the file named in
            // EXTRA_OUTPUT.
            uris.add(Uri.fromFile(cameraFile()));
        } else if (requestCode == CHOOSE_PHOTO_REQUEST && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }

        for (Uri uri : uris) {
            saveImage(uri);
        }
        if (requestCode == TAKE_PHOTO_REQUEST) {
            // The picture has already been decoded and handed to db, so the file is no longer
            // needed; each new photo reuses the same name.
            cameraFile().delete();
        }
        // The adapter re-reads the store here, so the new pictures appear.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the picture with a thumbnail 100 pixels wide, as EffectScene does for backgrounds
     * and stickers. Pictures that can't be read are skipped.
     */
    private void saveImage(Uri uri) {
        Bitmap image = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // unreadable
        }
        if (image == null) {
            return;
        }

        // The thumbnail keeps the aspect ratio at 100 pixels wide: a 4000x3000 picture gives
        // 3000*100/4000 = 75. For an extremely wide picture such as 1000x5, the result 0 is raised
        // to 1 so createScaledBitmap gets a valid height.
        int height = Math.max(1, image.getHeight() * 100 / image.getWidth());
        db.saveImage(image, Bitmap.createScaledBitmap(image, 100, height, true));
    }

    private void confirmDelete() {
        // With nothing checked, no dialog is shown.
        if (grid.getCheckedItemCount() == 0) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(AppResources.string.delete_selected_photos_)
                .setPositiveButton(AppResources.string.delete, (d, w) -> deleteSelected())
                .setNegativeButton(AppResources.string.cancel, null)
                .show();
    }

    private void deleteSelected() {
        File[] files = db.getFiles();
        // Grid position i shows files[i] from the same getFiles() order, so a checked position
        // names the picture to remove.
        SparseBooleanArray checked = grid.getCheckedItemPositions();
        for (int i = 0; i < files.length; i++) {
            if (checked.get(i)) {
                // deleteFile takes the thumbnail's name and removes the picture with it.
                db.deleteFile(new File(db.getThumbnailPathForFile(
                        files[i].getAbsolutePath())).getName());
            }
        }
        // Checked positions would otherwise carry over to the pictures that move into the freed
        // slots.
        grid.clearChoices();
        adapter.notifyDataSetChanged();
    }

    /**
     * The store's pictures in its own order, each shown by its thumbnail; selected ones are dimmed.
     */
    private class PhotoAdapter extends BaseAdapter {
        private File[] files = db.getFiles();

        @Override
        public void notifyDataSetChanged() {
            // Count, items and positions are re-read from the store on every refresh, so the grid
            // follows adds and deletes.
            files = db.getFiles();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView)convertView;
            if (view == null) {
                view = (ImageView)getLayoutInflater().inflate(
                        AppResources.layout.item_photo, parent, false);
            }
            // The thumbnail is looked up by the stored file's name alone.
            view.setImageBitmap(db.getThumbnailForFile(files[position].getName()));
            // The checked state is read on each redraw, so a tap only needs notifyDataSetChanged
            // to update the dimming.
            view.setAlpha(grid.isItemChecked(position) ? 0.5f : 1f);
            return view;
        }
    }
}
