/*
 * Plays one video in a VideoView, taken from the content data item or else the content string, and
 * resolved through the data provider or parsed directly as a URI. The fragment is retained, so
 * across an activity restart the same VideoView is moved into the new layout with its context
 * switched to the new activity; only a newly made view loads content. The playback position is
 * saved with the instance state. onPrepared resumes from it or otherwise applies the autoplay
 * setting, then attaches the media controls, and a progress bar covers loading and buffering.
 */
package se.lanteno.dynapp.view;

import android.content.MutableContextWrapper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;

public class VideoFragment extends DynappBaseFragment implements MediaPlayer.OnPreparedListener {
	/**
	 * Places the video in the detail position by default.
	 */
	public static class Creator implements ViewCreator {
	    @Override
	    public VideoFragment create(Action action) {
	        return prepareFragment(new VideoFragment(), action);
	    }
	    
	    @Override
	    public ViewAffinity defaultAffinity() {
	        return ViewAffinity.DETAIL;
	    }
	}

	private static final String TAG = VideoFragment.class.getSimpleName();

    private VideoView videoView;

    private ProgressBar progressBar;

    
    private static final String CURRENT_TIME = "currentTime"; 
    
    /**
     * Saved playback position in ms; -1 means none, so playback follows the autoplay setting.
     */
    private int currentTime = -1;
    
    protected VideoView getVideoView() {
        return videoView;
    }
    
    protected ProgressBar getProgressBar() {
        return this.progressBar;
    }
    
    
    /**
     * Called when the media is ready. A saved position always resumes playing; otherwise
     * "autoplay" decides, defaulting to true, which also applies when there is no configuration.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);

        boolean autoPlay = true;
        
        // Main condition, if we have a saved time, just go on playing
        if (currentTime != -1) {
            mp.seekTo(currentTime);
            autoPlay = true;
        } else if (getConfiguration() != null) {
            // Read configuration
            autoPlay = getConfiguration().optBoolean("autoplay", true);
        }

        
        if (autoPlay) {
        	mp.start();
        }
        
	    // The controller is created for the current activity, so after a restart it belongs to the
	    // new one.
	    MediaController videoController = new MediaController(getActivity());
	    videoController.setKeepScreenOn(true);
	    
	    videoView.setMediaController(videoController);
	    videoController.setAnchorView(videoView);
	    
        // Without autoplay the controls are shown so the user has a visible way to start playback.
        if (!autoPlay) {
        	videoController.show();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retain instance so the video view is reused
        try {
            // Retaining throws IllegalStateException for a fragment nested in another fragment.
            // The fragment then simply runs without retention and rebuilds its view.
            setRetainInstance(true);
        } catch (IllegalStateException e) {
            // Forget about it
        }
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Read back in onCreateView and applied when the player is prepared.
    	outState.putInt(CURRENT_TIME, videoView.getCurrentPosition());
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                           Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.video_layout, (ViewGroup) fragmentView.findViewById(R.id.content), true);
		
		
		boolean reloadContent = false;
		
		// Reuse an existing view if it exists
		if (videoView != null) {
			// The retained view now belongs to the new activity
			((MutableContextWrapper) videoView.getContext()).setBaseContext(getActivity());
	        // A view can have only one parent, so the retained view is detached from its old
	        // layout before being added to the new one, after its base context has been pointed at
	        // the new activity.
	        FrameLayout oldParent = ((FrameLayout)videoView.getParent());
	        oldParent.removeView(videoView);
		} else {
	        // Create the new instance
	        videoView = new VideoView(new MutableContextWrapper(getActivity()));
	        FrameLayout.LayoutParams videoViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
	                                                                                FrameLayout.LayoutParams.MATCH_PARENT);
	        videoViewParams.gravity = Gravity.CENTER;
	        videoView.setLayoutParams(videoViewParams);

	        // Only a new view needs its content loaded; a retained one keeps its video.
	        reloadContent = true;
		}

		// The video goes in at index 0 so that the frame's later children, such as the progress
		// bar, draw on top of it.
		FrameLayout videoContainer = (FrameLayout) contentView.findViewById(R.id.videoContainer);

		// Insert video view first
		videoContainer.addView(videoView, 0);
		
		progressBar = (ProgressBar) contentView.findViewById(R.id.progress);

		// The info listener and the rendering-start event exist only from API 17; below that, the
		// bar is hidden only by onPrepared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
		        @Override
		        public boolean onInfo(MediaPlayer mp, int what, int extra) {
		            boolean handled = true;
		            switch (what) {
		                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
		                    progressBar.setVisibility(View.VISIBLE);
		                    break;
		                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
		                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
		                    progressBar.setVisibility(View.GONE);
		                    break;
		                default:
		                    // Returning false leaves other events to the player's default
		                    // handling.
		                    handled = false;
		            }
		            return handled;
		        }
		    });
		}
		
		if (savedInstanceState != null) {
		    // Also stored for onPrepared, because seeking here can come before the media is
		    // prepared.
		    currentTime = savedInstanceState.getInt(CURRENT_TIME, -1);
		    if (currentTime != -1) {
		        videoView.seekTo(currentTime);
		    }
		}
				
        // Load content here if needed
        if (reloadContent) {
            reloadContent();
        }
		
		return addHeaderAndFooter(fragmentView);
	}
    
    protected void reloadContent() {
        // A local item is taken by its name: read as content it would be the file's bytes.
        String content = getContentDataItem();
        // An empty or absent value leaves the player without a source and only logs a warning.
        if (content == null) {
            content = getContentAsString();
        }
        if (TextUtils.isEmpty(content)) {
            Log.w(TAG, "No content");
        } else {
            videoView.setOnPreparedListener(this);
        
            Uri videoUri = null;
            // Names the data provider knows are turned into its URIs; anything else, such as a
            // remote address, is parsed directly. If the provider fails, the URI stays null and a
            // toast reports the content string.
            if (getDataProvider().available(content)) {
                try {
                    videoUri = getDataProvider().getUri(content);
                } catch (IOException e) {
                    Log.e(TAG, "Could not load video", e);
                }
            } else {
                videoUri = Uri.parse(content);
            }
            
            if (videoUri != null) {
                videoView.setVideoURI(videoUri);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Only shown where the info listener can hide it again on buffering;
                    // onPrepared hides it on every version.
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getActivity(), "Could not play video: " + content, Toast.LENGTH_LONG).show();
            }
                       
        }
    }

    
}
