package de.elteren.app4destinations.content;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;
import de.elteren.app4destinations.R;

import java.util.List;

public class VideoActivity extends MainActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private AbstractContentElement videoRow;
 
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	
	/**
	 * On create (video page)
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {

	    setContentView(R.layout.video);
	    
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * set content to video view
	 * @param data_ - content
	 */
	@Override
	public void setContent(List<AbstractContentElement> data_) {

	    AppUtils.log(getClass(), Log.DEBUG, "set content for parentData: " + myParentData);
	    mPreview = (SurfaceView) findViewById(R.id.videoSurface);
		
		if("video".equals(myParentData.getName())) {
			videoRow = myParentData;
			setFullScreenVideoView();
		}
		else {
		    AppUtils.log(getClass(), Log.ERROR, "type " + myParentData.getName() + " is not allowed here, ignore it");
		}
		
	}
	
	/**
	 * Set full screen video view:
	 *  - bind this view to surface holder
	 *  - set text
	 */
	private void setFullScreenVideoView() {	
		
		holder = mPreview.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        TextView videoText = (TextView) findViewById(R.id.videoText);
        videoText.setText(videoRow.getLabel());
	}
	
	/**
	 * Play selected video:
	 *  - get file uri of the video from the data provider
	 *  - create media player: set data source, set display (holder) and prepare player
	 */
	private void playVideo() {
		// a player made for an earlier surface is released first
		releaseMediaPlayer();
		doCleanUp();
		
		try {
		
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(this, getDataProvider().getFileURI(videoRow.getVideo()));
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepare();
			mMediaPlayer.setOnBufferingUpdateListener(this);
		    mMediaPlayer.setOnCompletionListener(this);
		    mMediaPlayer.setOnPreparedListener(this);
		    mMediaPlayer.setOnVideoSizeChangedListener(this);
		    
		} catch (Exception e) {
			
		    AppUtils.log(getClass(), Log.ERROR, "error: " + e.getMessage(), e);
		    // a player that could not be prepared is not kept
		    releaseMediaPlayer();
		}
				
	}
	
	/**
	 * method from MediaPlayer.OnBufferingUpdateListener implementation
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent){
		
	    AppUtils.log(getClass(), Log.DEBUG, "onBufferingUpdate percent:" + percent);
	}
	
	/**
	 * method from MediaPlayer.OnCompletionListener implementation
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {

	    AppUtils.log(getClass(), Log.DEBUG, "onCompletion called");
	}

	/**
	 * method from MediaPlayer.OnVideoSizeChangedListener implementation
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
	    AppUtils.log(getClass(), Log.DEBUG, "onVideoSizeChanged called, width: " + width + ", height: " + height);
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		
		if(mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			
		    startVideoPlayback();
		}
	}

	/**
	 * method from MediaPlayer.OnPreparedListener implementation
	 */
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		
	    AppUtils.log(getClass(), Log.DEBUG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		
		if(mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			
		    startVideoPlayback();
		}
	}

	/**
	 * method from SurfaceHolder.Callback implementation; called when dimensions of surface are changed
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		
	    AppUtils.log(getClass(), Log.DEBUG, "surfaceChanged called");
	}

	/**
	 * method from SurfaceHolder.Callback implementation; called when surface is destroyed
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		
	    AppUtils.log(getClass(), Log.DEBUG, "surfaceDestroyed called");
	}

	/**
	 * method from SurfaceHolder.Callback implementation; called when surface is created
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	    AppUtils.log(getClass(), Log.DEBUG, "surfaceCreated called");
		playVideo();		
	}
	
	/**
	 * Called when activity is paused
	 */
	@Override
	public void onPause(){
		
		super.onPause();
	    releaseMediaPlayer();
	    doCleanUp();	
	}
	
	/**
	 * Called when activity is destroyed
	 */
	@Override
	public void onDestroy(){
		
	    super.onDestroy();
	    releaseMediaPlayer();
	    doCleanUp();
	}
	
	/**
	 * Release media player
	 */
	private void releaseMediaPlayer() {

	    AppUtils.log(getClass(), Log.DEBUG, "releaseMediaPlayer");
		if(mMediaPlayer != null) {
			
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Clear all flags 
	 */
	
	private void doCleanUp() {

	    AppUtils.log(getClass(), Log.DEBUG, "doCleanUp");
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * Start video playback:
	 *  - set size of surface according to video dimensions
	 */
	private void startVideoPlayback() {
	    
	    AppUtils.log(getClass(), Log.DEBUG, "startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
	}
}
