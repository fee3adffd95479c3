/*
 * Edits the user's photo set against a limit of six. photoList holds saved photos read from the sp
 * "photos" JSON plus picked files. pictureVec keeps the picked paths so the picker shows them as
 * already chosen. delete_photo_ids collects the ids of removed saved photos. The grid always has
 * six cells; a tap on a cell past photoList opens the picker after the storage-permission check,
 * and each picker result replaces every picked entry. Done refuses an empty list; otherwise one
 * updateUserPhoto call carries the deletions and the picked files as base64.
 */
package com.syvetor.swindr.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syvetor.swindr.R;
import com.syvetor.swindr.common.MyGridView1;
import com.syvetor.swindr.imagepicker.MultiImageSelectorActivity;
import com.syvetor.swindr.model.PhotoInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;
import com.syvetor.swindr.utils.RotateTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The user's photos in the wizard's grid: the saved ones (id set) can be deleted, picked files (id 0,
 * path in url) can be rotated and deleted; Done sends the deletions and the new files.
 */
public class ActivityUpdatePhoto extends ActivityBase implements View.OnClickListener {

    private static final int REQUEST_IMAGE = 2;
    private MyGridView1 gridview_picture;
    private TextView tv_done;
    private ImagePublishAdapter myadapter;
    private List<PhotoInfo> photoList;
    /**
     * Paths handed to the picker as default_list; replaced by the picker's result and trimmed when
     * a picked photo is deleted.
     */
    private ArrayList<String> pictureVec = new ArrayList<>();
    /**
     * Stays "" until a saved photo is deleted. Ids are joined by commas: deleting 12 then 7 gives
     * "12,7".
     */
    private String delete_photo_ids = "";
    /**
     * Side of a square cell: screen width minus 60dp, split in three. For example, 1080 px at
     * density 3 gives (1080 - 180) / 3 = 300 px.
     */
    private int tempH;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updatephoto);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(getResources().getString(R.string.my_photos));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);

        photoList = MarketUtils.GetPhotoListByJson(sp.getString("photos", ""));
        tempH = (getResources().getDisplayMetrics().widthPixels - MarketUtils.dip2px(this, 60.0F)) / 3;
        gridview_picture = (MyGridView1) findViewById(R.id.gridview_picture);
        tv_done = (TextView) findViewById(R.id.tv_done);
        myadapter = new ImagePublishAdapter();
        gridview_picture.setAdapter(myadapter);
        gridview_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only empty cells open the picker; photo cells act through their own rotate and
                // delete buttons.
                if (position >= photoList.size()) {
                    OpenPicker();
                }
            }
        });
        tv_done.setOnClickListener(this);
    }

    //the picker gets the picked files and room for what the saved photos leave of six
    private void OpenPicker() {
        // From Android M the storage permission is asked for at run time. The request reuses
        // REQUEST_IMAGE, and onRequestPermissionsResult calls back here once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_IMAGE);
            return;
        }
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("default_list", pictureVec);
        // Picked files appear in both photoList and pictureVec, so they are added back. For
        // example, 2 saved and 1 picked gives 6 - 3 + 1 = 4.
        intent.putExtra("max_select_count", 6 - photoList.size() + pictureVec.size());
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A denial does nothing, and the grid stays as it was.
            OpenPicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            //the picked files are replaced by the new choice
            for (int i = photoList.size() - 1; i >= 0; i--) {
                if (photoList.get(i).id == 0) {
                    photoList.remove(i);
                }
            }
            pictureVec = data.getStringArrayListExtra("select_result");
            for (String path : pictureVec) {
                // A path whose file no longer exists gets no grid cell but stays in pictureVec.
                if (new File(path).exists()) {
                    PhotoInfo model = new PhotoInfo();
                    model.url = path;
                    // The starting angle comes from the file; the rotate buttons change it from
                    // there.
                    model.degree = MarketUtils.getBitmapDegree(path);
                    photoList.add(model);
                }
            }
            myadapter.notifyDataSetChanged();
        }
    }

    private void UpdateUserPhoto() {
        // Slots left empty go as "", and photo_cnt tells how many are filled. Only picked files
        // (id 0) are encoded, in grid order.
        String[] photo = {"", "", "", "", "", ""};
        int photo_cnt = 0;
        for (PhotoInfo model : photoList) {
            if (model.id == 0) {
                // The file is encoded with its current angle, so rotations made in the grid are
                // applied to what is sent.
                photo[photo_cnt++] = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
            }
        }
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().updateUserPhoto(token, delete_photo_ids, photo_cnt, photo[0], photo[1], photo[2], photo[3], photo[4], photo[5])
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        //the profile tab fetches the user again
                        sendBroadcast(new Intent("com.syvetor.swindr.refreshuserinfo_1"));
                        finish();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The only check before sending is that at least one photo, saved or picked, remains.
        if (photoList.size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.reg_picture_empty_tip), Toast.LENGTH_SHORT).show();
        } else {
            UpdateUserPhoto();
        }
    }

    public class ImagePublishAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // There are always six cells: photos first, then add cells.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityUpdatePhoto.this).inflate(R.layout.item_add_picture, null);
            }
            ImageView item_image = (ImageView) convertView.findViewById(R.id.item_image);
            ImageView item_image_del = (ImageView) convertView.findViewById(R.id.item_image_del);
            View layout_rotate = convertView.findViewById(R.id.layout_rotate);
            // The size is set before the measure check, so cells have their square size while the
            // grid measures.
            item_image.setLayoutParams(new RelativeLayout.LayoutParams(tempH, tempH));
            // While the grid's isOnMeasure is set, the cell is returned sized but without an image
            // or listeners.
            if (((MyGridView1) parent).isOnMeasure) {
                return convertView;
            }
            if (position < photoList.size()) {
                final PhotoInfo model = photoList.get(position);
                item_image_del.setVisibility(View.VISIBLE);
                //a saved photo cannot be turned on the server
                layout_rotate.setVisibility(model.id == 0 ? View.VISIBLE : View.INVISIBLE);
                Glide.with(ActivityUpdatePhoto.this).load(model.url).placeholder(R.mipmap.add_pic)
                        .transform(new RotateTransformation(ActivityUpdatePhoto.this, model.degree)).into(item_image);
                convertView.findViewById(R.id.img_rotate_right).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The angle is not wrapped: three right turns give 270 and a left turn
                        // from 0 gives -90. Redrawing the grid applies the new angle.
                        model.degree += 90;
                        myadapter.notifyDataSetChanged();
                    }
                });
                convertView.findViewById(R.id.img_rotate_left).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        model.degree -= 90;
                        myadapter.notifyDataSetChanged();
                    }
                });
                item_image_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (model.id == 0) {
                            // A picked file also leaves pictureVec, so the picker neither
                            // re-selects it nor counts it. A saved photo's id is queued for
                            // deletion on Done.
                            pictureVec.remove(model.url);
                        } else {
                            delete_photo_ids += (delete_photo_ids.equals("") ? "" : ",") + model.id;
                        }
                        // Removal is by object, so the entry is found even after earlier removals
                        // moved positions.
                        photoList.remove(model);
                        myadapter.notifyDataSetChanged();
                    }
                });
            } else {
                item_image_del.setVisibility(View.GONE);
                layout_rotate.setVisibility(View.INVISIBLE);
                // Clearing Glide stops any load still bound to this recycled view, so an earlier
                // photo cannot replace the add image.
                Glide.clear(item_image);
                item_image.setImageResource(R.mipmap.add_pic);
            }
            return convertView;
        }
    }
}
