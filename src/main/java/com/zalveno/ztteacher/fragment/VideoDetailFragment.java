/*
 * Plays a video whose address is passed in the fragment arguments. newInstance stores it under
 * "url" and onCreate reads it back. onCreateView looks up the video view, and onActivityCreated,
 * which runs after the view exists, attaches a MediaController and sets the URI. onDestroyView
 * pauses playback.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.view.FllScreenVideoView;

public class VideoDetailFragment extends Fragment {
	private String url;
    private FllScreenVideoView videoView;
	private ProgressBar loadingBar;
	/**
	 * 实例化fragment
	 */
	public static VideoDetailFragment newInstance(String url) {
		VideoDetailFragment fragment = new VideoDetailFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The public no-argument constructor lets the framework re-create the fragment, with the URL
	 * then coming back from the saved arguments.
	 */
	public VideoDetailFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// url is null only when the fragment was created without arguments, since newInstance
		// always sets them.
		url = getArguments() != null ? getArguments().getString("url") : null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.video_detail_fragment, container, false);
		
		videoView = (FllScreenVideoView)view.findViewById(R.id.videoView);
		loadingBar = (ProgressBar) view.findViewById(R.id.loading);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//给videoView设置mediaController
		videoView.setMediaController(new MediaController(getContext()));
		videoView.requestFocus();
		videoView.setVideoURI(Uri.parse(url));
		
	}
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		videoView.pause();
	}
}
