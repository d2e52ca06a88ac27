package com.CalteTia.RoadWriterLite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Service that handles media playback. This is the Service through which we perform all the media
 * handling in our application. It waits for Intents which signal the service to perform specific
 * operations: Play, Pause, Rewind, Skip, etc.
 */
@SuppressLint("NewApi")
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MusicFocusable,
		PrepareMusicRetrieverTask.MusicRetrieverPreparedListener
{
	private MediaSessionCompat mMediaSession;

	NotificationManager nm; // notification manager
	NotificationCompat.Builder nb; // notification builder
	WifiManager.WifiLock mWifiLock;
	
	SharedPreferences.Editor prefsEditor;

	static private int songEnded;
	int mediaPosition;
	int mediaMax;
	
    Bitmap mDummyAlbumArt;
    
    ComponentName mMediaButtonReceiverComponent;
	AudioManager mAudioManager;

    
    private final Handler handler = new Handler(); // handler used for sendBroadcast
	
	NotificationManager notificationManager;
	
	/** The media player that plays the audio. null if nothing is playing. */
	MediaPlayer mPlayer = null;
	
	/** Our AudioFocusHelper object, if it's available (it's available on SDK level >= 8).
	If not available, this will be null. Always check for null before using! */
	AudioFocusHelper mAudioFocusHelper = null;
	
	/** Indicates the state our service: */
	enum State {
		Retrieving, // the MediaRetriever is retrieving music
		Stopped,    // media player is stopped and not prepared to play media
		Preparing,  // media player is preparing
		Playing,    // playback is active (media player ready!)
		Paused      // playback paused (media player ready!)
	};
	
	State mState = State.Retrieving; // initially idle (until the PrepareMusicRetriever kicks in)
	
	/** Do we have to start playback as soon as the MusicRetriever is prepared? */
	boolean mStartPlayingAfterRetrieve = false;
	
	/** If in retrieving mode, this flag indicates which file will be played as
	soon as the MusicRetriever is prepared. */
	Uri mWhatToPlayAfterRetrieve = null;
	
	/** The reason why the playback is paused. */
	enum PauseReason {
		UserRequest, // paused by user request
		FocusLoss // paused because it lost audio focus
	};
	
	PauseReason mPauseReason = PauseReason.UserRequest;
	
	/** Indicates the level of audio focus we have. */
	enum AudioFocus {
		NoFocusNoDuck,    // we don't have audio focus, and can't duck
		NoFocusCanDuck,   // we don't have focus, but can play at a low volume
		// ("ducking")
		Focused           // we have full audio focus
	}

	/** Our instance of our MusicRetriever helper class which queries the
	Content Resolver for all the music on the device */
	MusicRetriever mRetriever;
	/** Our current audio focus state. */
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	
	/** Title of current song. */
	String mSongTitle = "";
	
	/** Whether the current song/URL is streaming from the network (initially false). */
	boolean mIsStreaming = false;
    
	/** Looping flag (initially false). */
	boolean mIsLoopingSet = false;
    
	/** Unique ID for our notification. */
	final int NOTIFICATION_ID = 1;
	NotificationCompat mNotification = null;
	
	Notification pubNotification = null;
	
	/** Class name of the activity which invoked this service; notification taps open it. */
	private String activityPath = RehearseActivity.class.getName();

	/** Receives seek requests from the UI and moves the MediaPlayer to the requested position. */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateSeekPos(intent);
		}
	};
	
	/** Seek intent for Progress Bar reporting (position in the media stream). */
	Intent seekIntent;
	
	/**
	 * Makes sure the media player exists and has been reset. This will create the media player
	 * if needed, or reset the existing media player if one already exists.
	 */
	void createMediaPlayerIfNeeded() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			
			/** Make sure the media player will acquire a wake-lock while playing. If we don't do
			that, the CPU might go to sleep while the song is playing, causing playback to stop.*/
			mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			
			/** We want the media player to notify us when it's ready preparing
			, and when it's done playing: */
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnSeekCompleteListener(this);
			// This runs after setOnCompletionListener(this) and replaces that listener. Completion
			// then follows the "loop" preference rather than onCompletion. Swapping the order
			// would make the loop setting have no effect.
			performLoop();
		}
		else {
			// Reset returns the player to the Idle state so setDataSource can be called again. The
			// listeners set at creation are kept.
			mPlayer.reset();
		}
	}

	@Override
	public void onCreate() {
		Log.i("RoadWriter", "debug: Creating service");
		
		/** Create the Wifi lock, which keeps the Wifi awake during streaming:  */
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		
		/** Get a reference to NotificationManager: */
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Without this permission no retriever task starts, so onMusicRetrieverPrepared is not
		// called from here and mState keeps its initial Retrieving value.
		if (ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			/** Create the Retriever and start an asynchronous task to prepare it: */
			mRetriever = new MusicRetriever(getContentResolver());
			(new PrepareMusicRetrieverTask(mRetriever, this)).execute();
		}
		
		/** Create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above): */
		if (Build.VERSION.SDK_INT >= 8)
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		else
			mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
		
    	// Decoded once and reused for every notification large icon and for the remote control
    	// artwork.
    	mDummyAlbumArt = BitmapFactory.decodeResource(this.getResources(),
    			R.drawable.dummy_album_art);
    	
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
        
        // This single intent is rebroadcast every tick. Its extras are overwritten in place rather
        // than rebuilt.
        seekIntent = new Intent("com.CalteTia.RoadWriterLite.seekprogress");
        
		/** Open the shared preferences: */
		myPrefs = getSharedPreferences("myPrefs", MODE_MULTI_PROCESS);
		// One editor is kept for the service's lifetime. Every put is followed by apply(), which
		// writes asynchronously.
		prefsEditor = myPrefs.edit();
		
		/** Register the broadcast listener which receives seek requests from the UI. */
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.CalteTia.RoadWriterLite.sendseekbar"));
		
		/** Builder for the playback notification */
		nb = new NotificationCompat.Builder(getApplicationContext());
	} // onCreate()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Switching on a null String throws NullPointerException, so every start intent must carry
		// an action. START_NOT_STICKY means the system does not restart a killed service with a
		// null intent.
		String action = intent.getAction();
		// Each start that carries extras overwrites activityPath. Starts without them, such as
		// MusicIntentReceiver's, keep the rehearse screen for the notifications to open.
		if (intent.getExtras() != null)
			activityPath = intent.getExtras().getString("CallingActivity");
		
		switch (action)
		{
		case "com.CalteTia.RoadWriterLite.action.TOGGLE_PLAYBACK":
			processTogglePlaybackRequest();
			break;
		case "com.CalteTia.RoadWriterLite.action.PLAY":
			processPlayRequest();
			break;
		case "com.CalteTia.RoadWriterLite.action.PAUSE":
			processPauseRequest();
			break;
		case "com.CalteTia.RoadWriterLite.action.SKIP":
			processSkipRequest();
			break;
		case "com.CalteTia.RoadWriterLite.action.STOP":
			processStopRequest();
			break;
		case "com.CalteTia.RoadWriterLite.action.REWIND":
			processRewindRequest();
			break;
		case "com.CalteTia.RoadWriterLite.action.URL":
			processAddRequest(intent);
			break;
		case "com.CalteTia.RoadWriterLite.action.LOOP":
			processLoopRequest();
		}
		
		// On API 21 and above, the same action goes through the session's transport controls after
		// the switch has already done the playback work. The callbacks below only rebuild or
		// cancel the notification.
		if (Build.VERSION.SDK_INT >= 21) {
			// The session and controller are created once per service instance, on the first start
			// command.
			if (mMediaSessionManager == null) {
				initMediaSessions();
			}
			handleIntent(intent);

		}
		
		/** Set up handler to do broadcasting of the seek bar position */
		setupHandler();
		
		/** Do not restart this service if it is killed: */
		return Service.START_NOT_STICKY;
	}

	private MediaSessionManager mMediaSessionManager;

	private void handleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;

		String action = intent.getAction();

		if (action.equalsIgnoreCase("com.CalteTia.RoadWriterLite.action.PLAY")) {
			// Each transport control call is delivered to the matching MediaSessionCompat.Callback
			// method set in initMediaSessions.
			mMediaController.getTransportControls().play();
		} else if (action.equalsIgnoreCase("com.CalteTia.RoadWriterLite.action.TOGGLE_PLAYBACK")) {
			// The switch in onStartCommand has already toggled, so mState is the new state.
			if (mState == State.Paused)
				mMediaController.getTransportControls().pause();
			else
				mMediaController.getTransportControls().play();
		} else if (action.equalsIgnoreCase("com.CalteTia.RoadWriterLite.action.PAUSE")) {
			mMediaController.getTransportControls().pause();
		} else if (action.equalsIgnoreCase("com.CalteTia.RoadWriterLite.action.REWIND")) {
			mMediaController.getTransportControls().rewind();
		} else if (action.equalsIgnoreCase("com.CalteTia.RoadWriterLite.action.LOOP")) {
			mMediaController.getTransportControls().skipToPrevious();
		} else if (action.equalsIgnoreCase("com.CalteTia.RoadWriterLite.action.SKIP")) {
			mMediaController.getTransportControls().skipToNext();
		} else if (action.equalsIgnoreCase("com.CalteTia.RoadWriterLite.action.STOP")) {
			mMediaController.getTransportControls().stop();
		}
	}

	private void initMediaSessions() {
		mMediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

		mMediaSession = new MediaSessionCompat(getApplicationContext(), "sample session");

		mMediaController = new MediaControllerCompat(getApplicationContext(), mMediaSession);

		mMediaSession.setActive(true);

		// Lets the session receive transport control commands, which are dispatched to the
		// callback below.
		mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		// Define the callback used by media buttons, transport controls, etc.
		mMediaSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onPlay() {
				super.onPlay();
				Log.e("RoadWriter", "onPlay");
				// The notification is only built when a "url" is stored.
				if (isSongLoaded())
					buildNotification(generateAction(R.drawable.ic_pause_white_48dp, "Pause",
							"com.CalteTia.RoadWriterLite.action.PAUSE"));
			}

			@Override
			public void onPause() {
				super.onPause();
				Log.e("RoadWriter", "onPause");
				if (isSongLoaded())
					buildNotification(generateAction(R.drawable.ic_play_arrow_white_48dp, "Play",
							"com.CalteTia.RoadWriterLite.action.PLAY"));
			}

			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				Log.e("RoadWriter", "onSkipToNext");
			}

			@Override
			public void onSkipToPrevious() {
				Log.e("RoadWriter", "onSkipToPrevious");
			}

			@Override
			public void onFastForward() {
				super.onFastForward();
				Log.e("RoadWriter", "onFastForward");
			}

			@Override
			public void onRewind() {
				super.onRewind();
				Log.e("RoadWriter", "onRewind");
			}

			@Override
			public void onStop() {
				super.onStop();
				Log.e("RoadWriter", "onStop");

				mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// Id 2 is the MediaStyle notification from buildNotification. Id 1
				// (NOTIFICATION_ID) is the plain one posted through nb.
				mNotificationManager.cancel(2);

				Intent intent = new Intent(getApplicationContext(), MusicService.class);
				// Stopping the service leads to onDestroy, which releases the player and audio
				// focus.
				stopService(intent);
			}

			@Override
			public void onSeekTo(long pos) {
				super.onSeekTo(pos);
			}

			@Override
			public void onSetRating(RatingCompat rating) {
				super.onSetRating(rating);
			}
		});
	}

	NotificationCompat.Builder builder;

	private void buildNotification(NotificationCompat.Action action) {
		NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();

		// Binds the notification's media controls to this session.
		style.setMediaSession(mMediaSession.getSessionToken());

		Intent intent = new Intent(getApplicationContext(), MusicService.class);
		intent.setAction("com.CalteTia.RoadWriterLite.action.STOP");
		Resources res = getResources();
		// Scales the album art to the platform's large-icon size. Passing false skips bilinear
		// filtering.
		Bitmap largeIcon = Bitmap.createScaledBitmap(
				mDummyAlbumArt,
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
				false);

		Intent notificationIntent = new Intent();
		notificationIntent.setAction("action1");
		notificationIntent.putExtra("com.CalteTia.RoadWriterLite.position", 1);
		notificationIntent.setClassName(getPackageName(), activityPath);
		// Every content intent with action "action1" and request code 0 resolves to the same
		// PendingIntent. FLAG_UPDATE_CURRENT replaces its extras.
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Swiping the notification away sends STOP to this service. It shares request code 2 with
		// generateAction, but the differing actions keep the PendingIntents distinct.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 2, intent, 0);

		if (Build.VERSION.SDK_INT >= 23) {
			builder = (NotificationCompat.Builder)new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_playing)
					.setLargeIcon(largeIcon)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(mSongTitle)
					.setContentIntent(pi)
					.setDeleteIntent(pendingIntent)
					.setOngoing(true)
					.setWhen(0)
					.setPriority(Notification.PRIORITY_HIGH)
					.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
					.setStyle(style);
		} else {
			builder = (NotificationCompat.Builder)new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_playing)
					.setLargeIcon(largeIcon)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(mSongTitle)
					.setContentIntent(pi)
					.setDeleteIntent(pendingIntent)
					.setOngoing(true)
					.setWhen(0)
					.setPriority(Notification.PRIORITY_HIGH)
					.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
					.setStyle(style);
		}

		builder.addAction(generateAction(R.drawable.ic_fast_rewind_white_36dp, "Rewind",
				"com.CalteTia.RoadWriterLite.action.REWIND"));
		builder.addAction(action);
		// Indices 0 and 1 refer to the order of addAction calls: Rewind, then the passed play or
		// pause action.
		style.setShowActionsInCompactView(0, 1);

		publicBuilder = buildPublic(action);
        pubNotification = publicBuilder.build();
        // This version replaces the full notification on the lockscreen.
        builder.setPublicVersion(pubNotification);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted with notify() only; this does not make the service a foreground service.
		notificationManager.notify(2, builder.build());
	}

    NotificationCompat.Builder publicBuilder;
	
    /** Called to build the public version of the notification. This is the version of the 
    notification that is shown when the notification is displayed on the lockscreen (in SDK level
    21 or above). If we don't build this version explicitly, the full notification will be 
    displayed on the lockscreen.  */    
	private NotificationCompat.Builder buildPublic(NotificationCompat.Action action) {
		NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();

		style.setMediaSession(mMediaSession.getSessionToken());

		Intent notificationIntent = new Intent();
		notificationIntent.setAction("action1");
		notificationIntent.putExtra("com.CalteTia.RoadWriterLite.position", 1);
		notificationIntent.setClassName(getPackageName(), activityPath);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setAutoCancel(true) // dismiss upon touch
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(mSongTitle) // message for notification
				.setContentIntent(pi) // intent
				.setWhen(0);

		b.addAction(generateAction(R.drawable.ic_fast_rewind_white_36dp, "Rewind",
				"com.CalteTia.RoadWriterLite.action.REWIND"));
		b.addAction(action);
		b.setSmallIcon(R.drawable.ic_stat_playing);

		style.setShowActionsInCompactView(0, 1);

		b.setStyle(style);

		return b;
	}

	private MediaControllerCompat mMediaController;
	NotificationManager mNotificationManager;

	private NotificationCompat.Action generateAction( int icon, String title, String intentAction ) {
		Intent intent = new Intent( getApplicationContext(), MusicService.class );
		intent.setAction( intentAction );

		// Request code 2 is shared by all actions. Intents that differ only in action still give
		// separate PendingIntents, and flags 0 reuse an existing one unchanged.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 2, intent, 0);
		return new NotificationCompat.Action.Builder( icon, title, pendingIntent ).build();
	}
	
	
	/** (Re)schedules the periodic seek position broadcast on the service's main thread. */
	private void setupHandler() {
		// Removing first keeps repeated start commands or seeks from stacking several 500 ms
		// update loops.
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 500); // 0.5 seconds
	}
	
    /** Broadcasts the current playback position and then reschedules itself on the Handler to
    run again in 500 milliseconds.  */
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
                            // handler runs every 0.5 seconds
    			broadcastMediaPosition();
    			// Reposts itself indefinitely. Only removeCallbacks in onDestroy or updateSeekPos
    			// stops the loop.
    			handler.postDelayed(this, 500);
        } // run()
    }; // Runnable()
	
	public static String trimFilePath(String file)
	{
		// Keeps the text after the last '/'. For example, "/sdcard/Music/song.mp3" gives
		// "song.mp3". A null argument throws.
		String fileName = file.substring(file.lastIndexOf("/") + 1);
		
		fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);

		return fileName;
	}
	
    /** Broadcasts the current position that the mediaPlayer is at. */
    private void broadcastMediaPosition()
    {
    	// Positions are only broadcast while actually playing. While paused, listeners get no
    	// updates.
    	if (mPlayer != null && mPlayer.isPlaying()) {
        mediaPosition = mPlayer.getCurrentPosition();
        mediaMax = mPlayer.getDuration();
        // Values are sent as Strings in milliseconds, so receivers must parse them.
        seekIntent.putExtra("counter", String.valueOf(mediaPosition));
        seekIntent.putExtra("mediaMax", String.valueOf(mediaMax));
        seekIntent.putExtra("song_ended", String.valueOf(songEnded));
        sendBroadcast(seekIntent);
    	}
    }
    
    /** Updates the current position the mediaPlayer needs to update to. */
    public void updateSeekPos(Intent intent) {
        // A missing "seekpos" extra defaults to 0, which is the start of the track. Seeks are
        // ignored unless the player is playing.
        int seekPos = intent.getIntExtra("seekpos", 0);
        if (mPlayer != null && mPlayer.isPlaying()) {
        // Updates pause during the seek and resume 500 ms after setupHandler reschedules them.
        handler.removeCallbacks(sendUpdatesToUI);
        mPlayer.seekTo(seekPos);
        setupHandler();
        }
    }
	
	@Override
	public void onDestroy() {
		/** Service is being killed, so make sure we release our resources */
		mState = State.Stopped;
		// Releasing the player, notifications and Wifi lock comes before abandoning focus.
		relaxResources(true);
		giveUpAudioFocus();
		
		handler.removeCallbacks(sendUpdatesToUI);
		// The service is started, never bound, so onUnbind does not release the session.
		if (mMediaSession != null)
			mMediaSession.release();
		// Pairs with registerReceiver in onCreate. Unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mMediaSession.release();
		return super.onUnbind(intent);
	}

	SharedPreferences myPrefs;
	
	/** Handles an ACTION_TOGGLE_PLAYBACK intent: pauses if playing, otherwise plays. */
	void processTogglePlaybackRequest() {
		if (mState == State.Playing) {
			processPauseRequest();
		} else {
			processPlayRequest();
		}
	}
	
	/** Handles an ACTION_PLAY intent. If mState is "retrieving", sets the flag
	indicating that we should start playing the stored song once retrieving is done.
	Otherwise it starts the stored song if stopped, or resumes it if paused. */
	void processPlayRequest() {
		// While retrieving, the stored url is only queued; onMusicRetrieverPrepared starts it.
		// Without a stored url, the request does nothing in this state.
		if (mState == State.Retrieving && isSongLoaded()) {
			prefsEditor.putBoolean("playpause", true);
			prefsEditor.apply();
		    mWhatToPlayAfterRetrieve = Uri.parse(new File(myPrefs.getString("url", null))
		    		.toString());
		    mStartPlayingAfterRetrieve = true;
		}
		else {
			
			// Focus is requested before the state checks, even when neither branch below starts
			// playback.
			tryToGetAudioFocus();
			
			if (mState == State.Stopped && isSongLoaded()) { // restart playback of a loaded song
				prefsEditor.putBoolean("playpause", true);
				prefsEditor.apply();
			 	
				// From Stopped, the track is loaded from scratch. Audio starts later in
				// onPrepared.
				playNextSong(myPrefs.getString("url", null)); // play a track
			}
			else if (mState == State.Paused && isSongLoaded()) {
				prefsEditor.putBoolean("playpause", true);
				prefsEditor.apply();
				// A paused player is still prepared, so it can be resumed directly without
				// reloading.
				mState = State.Playing;
				setUpAsForeground(mSongTitle);
				configAndStartMediaPlayer();
			}
			
			// Tell any remote controls that our playback state is 'playing'.
			if (mRemoteControlClientCompat != null) {
				prefsEditor.putBoolean("playpause", true);
				prefsEditor.apply();
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			}
		}
	}
	
	/** Handles an ACTION_PAUSE intent. Pauses the mediaPlayer & kills notifications & wifi lock. */
	void processPauseRequest() {
		// A null player means nothing is loaded, so the whole service shuts down.
		if (mPlayer == null) {
			prefsEditor.putBoolean("playpause", false);
			prefsEditor.apply();
			// a retrieval still running must not start playback once the service has stopped
			mStartPlayingAfterRetrieve = false;
			// we weren't playing anything, so just stop immediately
			relaxResources(true);
			giveUpAudioFocus();
			stopSelf();
		}
		else if (mState == State.Retrieving) {
			// we are currently retrieving music -- clear the flag so that we don't start
			// playing when the retrieval is done
			prefsEditor.putBoolean("playpause", false);
			prefsEditor.apply();
			mStartPlayingAfterRetrieve = false;
		}
		else {
			if (mState == State.Playing) {
				// Pause media player and cancel the 'foreground service' state.
				prefsEditor.putBoolean("playpause", false);
				prefsEditor.apply();
				mState = State.Paused;
				mPlayer.pause();
				// Drops the notifications' foreground status and the Wifi lock but keeps the
				// prepared player so playback can resume. Audio focus is kept.
				relaxResources(false); // while paused, we always retain the MediaPlayer
				// do not give up audio focus
			}
			
			// Tell any remote controls that our playback state is 'paused'.
			if (mRemoteControlClientCompat != null) {
				prefsEditor.putBoolean("playpause", false);
				prefsEditor.apply();
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
	}
	/** Handles an ACTION_REWIND intent. If we are currently playing or paused, it seeks the
	current song to 6 seconds less than the current position. */
	void processRewindRequest() {
		int newseekpos;
		if (mState == State.Playing || mState == State.Paused) {
			// Steps back 6000 ms, clamped at 0. For example, 20000 gives 14000 and 4000 gives 0.
			newseekpos = Math.max(0, mPlayer.getCurrentPosition() - 6000);
			mPlayer.seekTo(newseekpos);
		}
	}
	
	/** Handles an ACTION_SKIP intent. If we are currently playing or paused, it seeks the
	current song to 5 seconds more than the current position. */
	void processSkipRequest() {
		int newseekpos;
		if (mState == State.Playing || mState == State.Paused) {
			// Steps forward 5000 ms, capped at the duration. For example, position 58000 with
			// duration 60000 gives 60000.
			int duration = mPlayer.getDuration();
			int currentPosition = mPlayer.getCurrentPosition();
			newseekpos = Math.min(duration, currentPosition + 5000);
			mPlayer.seekTo(newseekpos);
		}
	}

	void processStopRequest() {
		processStopRequest(false);
	}

	/** Handles an ACTION_STOP request. */
	void processStopRequest(boolean force) {
		if (mState == State.Playing || mState == State.Paused || force) {
			prefsEditor.putBoolean("playpause", false);
			prefsEditor.apply();
			// force lets the stop run from any state; playNextSong uses it when there is nothing
			// to play. The final stopSelf() leads to onDestroy.
			mState = State.Stopped;			
			
			// Let go of all resources...
			relaxResources(true);
			giveUpAudioFocus();
			
			// Tell any remote controls that our playback state is 'stopped'
			if (mRemoteControlClientCompat != null) {
				prefsEditor.putBoolean("playpause", false);
				prefsEditor.apply();
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			}
			
			// Service is no longer necessary. Will be started again if needed.
			stopSelf();
		}
	}

	void processLoopRequest()
	{
		// Applies the preference to an existing player. A new player gets it in
		// createMediaPlayerIfNeeded.
		if (mPlayer != null)
			performLoop();
	}
	
	// Sets the completion listener according to the 'loop' preference
	void performLoop() {
	    	// The preference is read on each call. Both branches replace the listener, so the
	    	// player never calls onCompletion after this runs. When looping, the stored "url" is
	    	// replayed.
	    	boolean repeat = myPrefs.getBoolean("loop", false);
			
	    	if (repeat == false)
	    		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    			public void onCompletion(MediaPlayer mp) {
	    				playNextSong(null);
	    			}
	    		});
	    	else {
	    		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    	playNextSong(myPrefs.getString("url", null)); // repeat the same track
                    }
                });
	    	}
	}
	
	/** Releases resources used by the service for playback. This includes the "foreground service"
	status and notification, the wake locks and possibly the MediaPlayer.
	@param releaseMediaPlayer Indicates whether the Media Player should also be released or not */
	void relaxResources(boolean releaseMediaPlayer) {
		// stop being a foreground service
		stopForeground(true);
		// cancel the notifications, if the media player is released
		if (nm != null && releaseMediaPlayer == true) {
			// nm is only assigned once a notification with id 1 has been posted, hence the null
			// check. Both notifications are cancelled only on a full release.
			nm.cancel(1);
		}
		
		if (mNotificationManager != null && releaseMediaPlayer == true) { 
			mNotificationManager.cancel(2);
		}
		
		// stop and release+null the media player, if requested to do so.
		if (releaseMediaPlayer && mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			// After this, mPlayer is null until createMediaPlayerIfNeeded runs, and callers check
			// for null.
			mPlayer = null;
		}
		
		// we can also release the Wifi lock, if we're holding it
		if (mWifiLock.isHeld())
			mWifiLock.release();
	}
	
	/** Gives up the audio focus, if we hold it. */
	void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}
	
	/** Reconfigures the MediaPlayer according to the audio focus settings and starts/resume
	playback. */
	void configAndStartMediaPlayer() {
		// mState is left unchanged here. A pause caused by focus loss still reads Playing, so
		// onGainedAudioFocus resumes it. When ducking is allowed, volume drops to 0.1.
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we have to pause, 
			
			if (mPlayer != null && mPlayer.isPlaying())
				mPlayer.pause();
		}
		else {
			// We may play, so set the volume according to the focus we have:
			if (mAudioFocus == AudioFocus.NoFocusCanDuck)
				mPlayer.setVolume(0.1f, 0.1f); // we ARE allowed to duck
			else
				mPlayer.setVolume(1.0f, 1.0f); // we are allowed to use the maximum
			
			// Begin playback
			if (mPlayer != null && !mPlayer.isPlaying())
				mPlayer.start();
		}
	}
	
	/** Handles an ACTION_URL intent. Plays the URL or path given as the intent's data. */
	void processAddRequest(Intent intent) {
		// set what to play, and open it

		/** If we're in retrieving state, set a flag to start playing as soon as we're done
		retrieving (the user will expect playback to begin as soon as the load is complete.) */
		if (mState == State.Retrieving) {
			// Data may be null. onMusicRetrieverPrepared then passes null to playNextSong, which
			// stops playback.
			mWhatToPlayAfterRetrieve = intent.getData();
			mStartPlayingAfterRetrieve = true;
		}
		else if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
			// In these states the intent must carry data, because toString() is called on it. In
			// Preparing the request is dropped.
			Log.i("RoadWriter", "Playing from URL/path: " + intent.getData().toString());
			tryToGetAudioFocus();
			playNextSong(intent.getData().toString());
		}
	}

	/** Called when the currently playing music has finished playing. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playNextSong(null);
	}


	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	/** Called when MediaPlayer has completed preparation and we can start playing. */
	@Override
	public void onPrepared(MediaPlayer player) {
		// The media player is done preparing. That means we can start playing!
		mState = State.Playing;
		// updateNotification posts only up to API 19. From API 21, buildNotification is reached
		// through the session callbacks instead.
		updateNotification(mSongTitle);
		configAndStartMediaPlayer();
	}
	
	/** Updates the notification. */
	void updateNotification(String text) {
		/** Pending intent to handle notification taps: */
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("action5");
		notificationIntent.putExtra("com.CalteTia.RoadWriterLite.position",
				1);
    	notificationIntent.setClassName(getPackageName(), activityPath);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, 
		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(pi);
		
		nm = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only up to API 19, where setUpAsForeground has given nb its icon and title, is anything
		// posted here. nb.getNotification() is used below 16 and build() from 16 to 19.
		if (Build.VERSION.SDK_INT < 16) {
			nm.notify(NOTIFICATION_ID, nb.getNotification());
		}
		else if (Build.VERSION.SDK_INT <= 19) {
			nm.notify(NOTIFICATION_ID, nb.build());
		}
	}

	/** Called when there's an error playing media. When this happens, the MediaPlayer goes to the
	Error state. We log the error and release the MediaPlayer. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("RoadWriter", "Error: what=" + String.valueOf(what) + ", extra=" + 
			String.valueOf(extra));
	
		mState = State.Stopped;
		relaxResources(true);
		giveUpAudioFocus();
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		return true;
	}
	
	/** Called on audio focus changes. */
	@Override
	public void onGainedAudioFocus() {
		// Playback only resumes if mState is still Playing. A user pause stays paused when focus
		// returns.
		mAudioFocus = AudioFocus.Focused;
		// resume playback
		if (mState == State.Playing)
			configAndStartMediaPlayer();
	}
	
	@Override
	public void onLostAudioFocus(boolean canDuck) {
		// The volume or pause change is applied only while audio is actually playing.
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		if (mPlayer != null && mPlayer.isPlaying())
			configAndStartMediaPlayer();
	}
	
	/** Tries to get the system audio focus. Called before we start critical playback (playing
	music, for example). This is only relevant to SDK level 8+.
	*/
	void tryToGetAudioFocus() {
		// Focus is only recorded as gained when the helper's request succeeds. On failure the
		// previous focus state is kept.
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}
	
	/** Starts playing the next song. If manualUrl is null, playback is stopped. If
	manualUrl is non-null, then it specifies the URL or path to the song that will be played
	next. */
	void playNextSong(String manualUrl) {
		// Stopped state and releasing everything except the player come before loading, so the
		// player can be reused through reset().
		mState = State.Stopped;
		relaxResources(false); // release everything except MediaPlayer
		
		try {
			MusicRetriever.Item item;

	        if (manualUrl != null) {
	            /* If the caller specified a song Uri, we must create a fake
				 * Item object for it. The media player is created if it
				 * does not exist, or reset otherwise. */
	            
	        	createMediaPlayerIfNeeded();
	            
	            // The stream type and data source must be set before prepareAsync below.
	            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            mPlayer.setDataSource(manualUrl);
	            mIsStreaming = manualUrl.startsWith("http:") ||
							   manualUrl.startsWith("https:");
	            	
	            // The item id and duration are 0. Its title is the URL itself, so trimFilePath
	            // yields the file name.
	            item = new MusicRetriever.Item(0, null, manualUrl, null, 0);
	        }
	        else {
	            // With a null manualUrl this always ends in the forced stop below and returns.
	            mIsStreaming = false; // playing a locally available song
	            item = null; // no song is picked from the retriever

				// No song to play: stop playback.
				if (item == null) {
					processStopRequest(true);
					return;
				}
				else {
					createMediaPlayerIfNeeded();
					
				    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				    mPlayer.setDataSource(getApplicationContext(), item.getURI());
				}
	        }
		    
			// The title shown in all notifications comes from the last path segment of the URL or
			// path.
			mSongTitle = trimFilePath(item.getTitle());
			mState = State.Preparing;
			setUpAsForeground(mSongTitle);
			
			// Use the media button APIs (if available) to register ourselves for media events
			MediaButtonHelper.registerMediaButtonEventReceiverCompat(
	    			mAudioManager, mMediaButtonReceiverComponent);
			
			// Use the remote control APIs (if available) to set the playback state
			if (mRemoteControlClientCompat == null) {
				// The remote control client is created and registered once, then reused for later
				// songs.
				Intent intent = new Intent( Intent.ACTION_MEDIA_BUTTON);
				intent.setComponent(mMediaButtonReceiverComponent);
				mRemoteControlClientCompat = new RemoteControlClientCompat(
						PendingIntent.getBroadcast(this /*context*/,
								0 /*requestCode, ignored*/, intent /*intent*/, 0 /*flags*/));
				RemoteControlHelper.registerRemoteControlClient(mAudioManager,
						mRemoteControlClientCompat);
			}
	    			
			String myNewSong = item.getTitle();
			
			String mSong = myNewSong.substring(myNewSong.lastIndexOf("/") + 1);
			
			mRemoteControlClientCompat.setPlaybackState(
					RemoteControlClient.PLAYSTATE_PLAYING);
			
			mRemoteControlClientCompat.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
					RemoteControlClient.FLAG_KEY_MEDIA_STOP);
			
			RemoteControlClientCompat.MetadataEditorCompat mMetadataEditorCompat;
			
			// Passing true starts from empty metadata, so no fields from the previous song remain.
			mMetadataEditorCompat = mRemoteControlClientCompat.editMetadata(true);
			
			mMetadataEditorCompat.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mSong);

			mMetadataEditorCompat.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
					item.getDuration());

			/** Artwork: the placeholder album art */
			mMetadataEditorCompat.putBitmap(
					RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
					mDummyAlbumArt);
			mMetadataEditorCompat.apply();
			
			// onPrepared sets Playing and starts audio, and failures arrive in onError. The Wifi
			// lock is held only for http or https sources.
			mPlayer.prepareAsync(); // prepare async to not block main thread
	        
	        /** If we are streaming from the internet, we want to hold a Wifi lock, which ensures
	        the Wifi chip does not shut off while streaming. */
	        if (mIsStreaming)
	        	mWifiLock.acquire();
	        else if (mWifiLock.isHeld())
	        	mWifiLock.release();
		}
		catch(IOException ex) {
		   Log.e("MusicService", "IOException playing next song: " + ex.getMessage());
		   ex.printStackTrace();
		   // nothing plays, so the screens show the play button again
		   prefsEditor.putBoolean("playpause", false);
		   prefsEditor.apply();
		}
    }

		/**
		 * Shows the playing notification (on SDK level 19 or below only).
		 */
		@SuppressLint("NewApi")
		void setUpAsForeground(String text) {
			// Posts notification id 1 only up to API 19. It uses the same content intent shape as
			// buildNotification.
			if (Build.VERSION.SDK_INT <= 19) {
				Resources res = getResources();
				Bitmap largeIcon = Bitmap.createScaledBitmap(
						mDummyAlbumArt,
						res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
						res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
						false);

		    	/** Pending intent to handle notification taps: */
		    	Intent notificationIntent = new Intent();
		    	notificationIntent.setAction("action1");
		    	notificationIntent.putExtra("com.CalteTia.RoadWriterLite.position",
		    			1);
		    	notificationIntent.setClassName(getPackageName(), activityPath);
		    	PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, 
		    	notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
		    			
		    	nb.setContentTitle(getString(R.string.app_name));
		    	nb.setContentText(text);
		    	nb.setOngoing(true);
		    	
		    	nb.setLargeIcon(largeIcon);
		    	nb.setSmallIcon(R.drawable.ic_stat_playing);
		    	nb.setTicker(text);
		    	nb.setContentIntent(pi);

		    	nm = (NotificationManager) getApplicationContext()
		    			.getSystemService(Context.NOTIFICATION_SERVICE);
		    	if (Build.VERSION.SDK_INT < 16) {
		    		nm.notify(NOTIFICATION_ID, nb.getNotification());
		    	}
		    	else {
		    		nm.notify(NOTIFICATION_ID, nb.build());
		    	}
		    }
		}

	/** Called when media retriever is done preparing. */
	@Override
	public void onMusicRetrieverPrepared() {
		// Done retrieving!
		mState = State.Stopped;
		
		// If the flag indicates we should start playing after retrieving, let's do that now.
		if (mStartPlayingAfterRetrieve) {
			// A null mWhatToPlayAfterRetrieve leads to playNextSong(null), which stops playback.
			tryToGetAudioFocus();
			playNextSong(mWhatToPlayAfterRetrieve == null ?
					null : mWhatToPlayAfterRetrieve.toString());
		}
	}
	
	RemoteControlClientCompat mRemoteControlClientCompat;

	/**
	 * Whether a song URL is stored in the preferences.
	 */
	private boolean isSongLoaded() {
		// Only the presence of a "url" value is checked, not whether the file or stream exists.
		if (myPrefs.getString("url", null) != null)
			return(true);
		else
			return(false);
	}
	
}
