/*
 * Shows one image from a URL in full screen, with a progress bar while it loads and a toast on
 * failure; a tap on the image closes the host activity. newInstance puts the URL into the
 * arguments, onCreate reads it back and builds the default options, onCreateView wires the
 * PhotoViewAttacher and finds the views, and onActivityCreated starts the load. The load must
 * follow onCreateView, since its listener writes to the progress bar and the attacher.
 */
package com.zalveno.ztteacher.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.view.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image detail fragment
 *
 * @description: Create a new instance of ImageDetailFragment, providing "url"
 * as an argument.
 */
public class ImageDetailFragment extends Fragment {
    /**
     * Null when the fragment has no arguments; only an empty string takes the default-image
     * branch.
     */
    private String imageUrl;
    private ImageView imageView;
    private ProgressBar progressBar;
    private PhotoViewAttacher photoAttacher;
    // 引入图片显示控件
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so every onCreate rebuilds it for all instances; only the empty-URL branch passes
     * it.
     */
    private static DisplayImageOptions imageOptions;

    /**
     * The single way this code supplies the URL, under the "url" key.
     */
    public static ImageDetailFragment newInstance(String url) {
        final ImageDetailFragment f = new ImageDetailFragment();
		/* 把url传递给详情处理fragment*/
        final Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; the URL in the arguments survives recreation of the fragment.
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
        //默认图标
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.mipmap.default_photo)            // resource or drawable
                .showImageForEmptyUri(R.mipmap.default_photo)        // resource or drawable
                .showImageOnFail(R.mipmap.default_photo)        // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        // 引入PhotoView
        imageView = (ImageView) v.findViewById(R.id.image);
        // The attacher is given the view, the host activity and the URL.
        photoAttacher = new PhotoViewAttacher(imageView, getActivity(), imageUrl);
        photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View arg0, float arg1, float arg2) {
                // A tap anywhere on the photo closes the host activity.
                getActivity().finish();
            }
        });
        progressBar = (ProgressBar) v.findViewById(R.id.loading);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 加载图片,显示不能显示时给默认提示图标
        if ("".equals(imageUrl)) {
            // Passes imageOptions, whose empty-URI and failure images are default_photo.
            imageLoader.displayImage("" + getResources().getDrawable(R.mipmap.default_photo), imageView, imageOptions);
        } else {

            // Uses the loader's default options, since none are passed, and drives the progress
            // bar from the listener.
            ImageLoader.getInstance().displayImage(imageUrl, imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    // Each listed failure type maps to its own message; any other type leaves
                    // message null.
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "下载错误";
                            break;
                        case DECODING_ERROR:
                            message = "图片无法显示";
                            break;
                        case NETWORK_DENIED:
                            message = "网络有问题，无法下载";
                            break;
                        case OUT_OF_MEMORY:
                            message = "图片太大无法显示";
                            break;
                        case UNKNOWN:
                            message = "未知的错误";
                            break;
                    }
                    // The load may fail after the screen has closed, when getActivity() is null.
                    Toast.makeText(imageView.getContext(), message, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Hides the progress bar and then calls photoAttacher.update, which happens
                    // only after a successful load has put the bitmap in imageView.
                    progressBar.setVisibility(View.GONE);
                    // 更新下图片控件状态
                    photoAttacher.update();
                }
            });
        }
    }

}
