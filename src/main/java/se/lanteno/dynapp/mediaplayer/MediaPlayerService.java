package se.lanteno.dynapp.mediaplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.helper.ActivityHelper;
import se.lanteno.dynapp.view.backend.Backend;

/**
 * Service for a custom media player.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, OnGroupChanged {
	/** URI scheme for audio retrieved through the data object API. */
	public static final String RESOURCE_TYPE_DATAOBJECT = "data-objects";
	/** Tag for a URI scheme accessing backend data. */
	public static final String RESOURCE_TYPE_BACKEND = "backend";
	/** Resource URI scheme for usage with data.json files. */
	public static final String RESOURCE_TYPE_DATAITEM = "data-items";
	/** A command to control the media player. */
	public static final String MEDIAPLAYERSERVICE_COMMAND = "command";
	/** Key for the JSON object for the status of the mediaplayer. */
	public final static String STATUS = "status";
	/** Key for the JSON object for a media file. */
	public final static String CURRENT = "current";
	/** Key for the JSON object for the playlist. */
	public final static String PLAYLIST = "playlist";
	/** Key for a string with the progress played of the current media. */
	public final static String PROGRESS = "progress";
	/** Key for the queue position to start playing at. */
	public final static String POSITION = "position";
	/** Key for relaying an URI for an audio file. */
	public static final String AUDIO_OBJECT_URI = "uri";
	/** Operation for seeking to a given position in the audio source. */
	public static final String OPERATION_SEEK_TO_MSEC = "seektomsec";
	/** Key for the audio volume to set. */
	public static final String VOLUME = "volume";
	/** State for a media player that is stopped. */
	public static final String STATE_STOPPED = "stopped";
	/** State for a media player that is playing. */
	public static final String STATE_PLAYING = "playing";
	/** State for a media player that is paused. */
	public static final String STATE_PAUSED = "paused";
	/** State for a media player that is in an unknown state. */
	public static final String STATE_UNKNOWN = "unknown";
	/** Resource tag for the described backends. */
	public static final String BACKENDS = "backends";
	/** Tag for duration json objects. */
	public static final String DURATION = "duration";
	/** Extra carrying the path of the loaded temporary audio file. */
	public static final String EXTRA_AUDIO_LOADED = "audioloaded";
	/** Action broadcast when audio has been loaded into a temporary file. */
	public static final String ACTION_AUDIO_LOADED =
			MediaPlayerService.class.getCanonicalName() + "-audioloaded";
	private static final String TAG = MediaPlayerService.class.getSimpleName();
	private static final int FOREGROUND_NOTIFICATION_ID = 1195372;
	/**
	 * A receiver to get what is loaded into a temporary file and inside to put into the
	 * mediaplayer.
	 */
	private final AudioLoaded audioLoadedReceiver = new AudioLoaded();
	/**
	 * The group for this mediaplayer.
	 */
	private final String group = UUID.randomUUID().toString();
	/**
	 * Binder for the media player service.
	 */
	private final IBinder mediaPlayerBinder = new MediaPlayerBinder();
	/**
	 * A queue of media files to be played.
	 */
	private Queue<JSONObject> audioQueue = new LinkedList<JSONObject>();
	/**
	 * The media player instance to be used.
	 */
	private MediaPlayer player = null;
	/**
	 * The current places for the temporary audio file.
	 */
	private String temporaryAudioFile = null;
	/**
	 * Backends part of the application configuration.
	 */
	private JSONObject backends;
	/**
	 * The backend configuration resource.
	 */
	private String backendsResource;
	/**
	 * If the service is running in foreground.
	 */
	private boolean isInForeground;
	/**
	 * To keep track of the state of the mediaplayer.
	 */
	private MediaPlayerState currentState;
	/**
	 * The current track (or <code>null</code> if no active audio).
	 */
	private JSONObject currentTrack;

	@Override
	public void onGroupChanged(final String group) {
		updateConfiguration();
	}

	/**
	 * Update all configuration from current application configuration.
	 */
	private void updateConfiguration() {
		// Backends is cleared first so a failed read leaves it null rather than stale.
		this.backends = null;
		try {
			final DataProvider dataProvider = new DataProvider(this, this.group);
			final JSONObject appConfiguration =
					new JSONObject(dataProvider.getString("root.json"));
			// The backends resource name is read and listened for only once; later updates reread
			// its content under the stored name.
			if (this.backendsResource == null) {
				this.backendsResource = appConfiguration.getString(BACKENDS);
				DataProvider.listenFor(this, this.group, this.backendsResource);
			}
			this.backends =
					new JSONObject(dataProvider.getString(appConfiguration.getString(BACKENDS)));
		} catch (final JSONException e) {
			Log.e(TAG, "Couldn't read appconfiguration.", e);
		} catch (final IOException e) {
			Log.e(TAG, "Couldn't read appconfiguration.", e);
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {

		if (this.player != null) {
			this.player.start();
			final int duration = this.player.getDuration();
			try {
				// Duration is stored as a string in milliseconds, e.g. 185000 for a three minute
				// track, matching how progress is reported in the status.
				this.currentTrack.put(DURATION, Integer.toString(duration));
			} catch (final JSONException e) {
				Log.e(TAG, "Couldn't set duration in JSON", e);
			}
		}

	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		this.currentState = MediaPlayerState.NO_ACTIVE_AUDIO;
		this.currentTrack = null;
		// Reset returns the player to its idle state so the same instance can take the next data
		// source in play.
		this.player.reset();
		if (this.audioQueue.isEmpty()) {
			setStopState();
		} else {
			play();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		boolean acceptedErrorCode = true;
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			// After the media server dies the old player is dropped without release; play creates
			// a new one and continues with the next queued track.
			this.player = null;
			this.currentTrack = null;
			this.currentState = MediaPlayerState.NO_ACTIVE_AUDIO;
			Log.e(TAG, "Media player server died");
			play();
		} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			if (extra == MediaPlayer.MEDIA_ERROR_IO) {
				Log.e(TAG, "Media file couldn't be played");
			} else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
				Log.e(TAG, "Media file is malformed");
			} else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
				Log.e(TAG, "Media file feature is unsupported");
			} else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
				Log.e(TAG, "Media player timed out error");
			}
			// Recoverable media errors are treated like a finished track, skipping to the next
			// queued item or stopping when the queue is empty.
			onCompletion(this.player);
		} else {
			acceptedErrorCode = false;
		}
		// Returning false for other error codes lets the media player call the completion listener
		// itself.
		return acceptedErrorCode;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return this.mediaPlayerBinder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "mediaplayerCommand".equals(intent.getAction())) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(intent.getStringExtra("content"));
				final String command = jsonObject.getString("command");
				if ("queue".equals(command)) {
					queue(jsonObject);
				} else if ("play".equals(command)) {
					play();
				} else if ("pause".equals(command)) {
					pause();
				} else if ("stop".equals(command)) {
					stop();
				} else if ("emptyqueue".equals(command)) {
					this.audioQueue = new LinkedList<JSONObject>();
				} else if ("queueatposition".equals(command)) {
					// Drops up to position items from the head of the queue, stopping early if it
					// runs out; for example position 2 with four queued items leaves the third and
					// fourth.
					final int position = jsonObject.getInt(POSITION);
					for (int i = 0; i < position; i++) {
						if (!this.audioQueue.isEmpty()) {
							this.audioQueue.poll();
						} else {
							break;
						}
					}

					// Stop resets the state to no active audio, which play requires before it
					// polls the new head of the queue.
					stop();

					if (!this.audioQueue.isEmpty()) {
						play();
					}
				} else if ("seekto".equals(command)) {
					final int seekToMsec = jsonObject.getInt(OPERATION_SEEK_TO_MSEC);
					try {
						// Seeking is skipped with no active audio because the player may be
						// unprepared or released.
						if (this.player != null && this.currentState != MediaPlayerState.NO_ACTIVE_AUDIO) {
							this.player.seekTo(seekToMsec);
						}
					} catch (final IllegalStateException e) {
						Log.e(TAG, "MediaPlayer in illegal state for seekTo", e);
					}
				} else if ("setvolume".equals(command) && this.player != null) {
					final float volume = (float) jsonObject.getDouble(VOLUME);
					this.player.setVolume(volume, volume);
				}
			} catch (final JSONException e) {
				Log.e(TAG, "Couldn't reconvert string to JSON", e);
			}

		}
		// The system restarts the service after it is killed, passing a null intent, which the
		// null check above ignores.
		return START_STICKY;
	}

	/**
	 * Queues the {@code audio} object.
	 *
	 * @param audio the audio object to queue
	 */
	public void queue(final JSONObject audio) {
		this.audioQueue.add(audio);
	}

	/** Deletes temporary file if it is needed for interacting with the Android mediaplayer API. */
	private void deleteCurrentTempFile() {
		if (this.temporaryAudioFile != null) {
			// The delete result is ignored; the path is cleared either way.
			new File(this.temporaryAudioFile).delete();
			this.temporaryAudioFile = null;
		}
	}

	/**
	 * Plays music if audio is queued and if a media player is not running.
	 */
	public void play() {

		// The queue is only polled when nothing is active; an active or paused track keeps its
		// place, and a paused one is resumed by the branch below instead.
		if (!this.audioQueue.isEmpty() && this.currentState == MediaPlayerState.NO_ACTIVE_AUDIO) {
			if (this.player == null) {
				this.player = new MediaPlayer();
			}
			// A non-null current track means a source is already set and preparing, so a second
			// call must not poll or set another data source on the same player.
			if (this.currentTrack == null) {
				final JSONObject audio = this.audioQueue.poll();
				try {
					this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					this.player.setOnCompletionListener(this);
					this.player.setOnPreparedListener(this);
					this.player.setOnErrorListener(this);
					final Uri uri = Uri.parse(audio.getString(AUDIO_OBJECT_URI));
					final String scheme = uri.getScheme();
					/* Handle URIs and data sources for different URI schemes. */
					if (RESOURCE_TYPE_DATAOBJECT.equals(scheme)) {
						/* Retrieve the data using the data api.  */
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							final AppConfig appConfig = AppConfig.readAppConfig(this);
							final String ref = uri.getPath();
							final Uri remoteUri = Uri.parse(appConfig.getEntityUrl(ref));
							final Map<String, String> headers = new HashMap<String, String>();
							final Header authentication = appConfig.getProxyAuth();
							// Authentication from the app configuration is sent as a request
							// header to the entity URL.
							headers.put(authentication.getName(), authentication.getValue());
							this.player.setDataSource(getBaseContext(), remoteUri, headers);
							this.player.prepareAsync();
							this.currentTrack = audio;
						} else {

							final String path = uri.getPath();
							// Every fetched track reuses the same cache file name, so a new fetch
							// overwrites the previous temporary audio.
							this.temporaryAudioFile = getCacheDir().getCanonicalPath() + "/" + "tmpaudio";

							final AppConfig appConfig = AppConfig.readAppConfig(this);

							final FetchDataObjectJob dataObjectJob =
									new FetchDataObjectJob(this.temporaryAudioFile, path, appConfig);

							final Intent intent = new Intent(ACTION_AUDIO_LOADED);
							intent.putExtra(EXTRA_AUDIO_LOADED, this.temporaryAudioFile);

							final IntentFilter intentFilter = new IntentFilter(ACTION_AUDIO_LOADED);
							final LocalBroadcastManager broadcastManager =
									LocalBroadcastManager.getInstance(this);
							// The receiver unregisters itself on the first broadcast, so it is
							// registered again for each fetch; the intent carries the temporary
							// path it will read.
							broadcastManager.registerReceiver(this.audioLoadedReceiver, intentFilter);

							new FetchAsyncTask(intent, this).execute(dataObjectJob);

							// The current track is set before the file exists; playback starts
							// only after the loaded broadcast arrives and prepares the player.
							this.currentTrack = audio;
						}
					} else if (RESOURCE_TYPE_BACKEND.equals(scheme)) {
						/* Handle host as named backend. */
						final String path = uri.getPath();
						this.temporaryAudioFile = getCacheDir().getCanonicalPath() + "/" + "tmpaudio";
						// The URI authority names an entry in the backends configuration; if the
						// configuration could not be read, backends is null and the
						// NullPointerException handler below only logs it.
						final Backend backend =
								new Backend(this.backends.getString(uri.getAuthority()), null);

						final FetchBackendJob backendJob =
								new FetchBackendJob(this.temporaryAudioFile, backend, path, this);

						final Intent intent = new Intent(ACTION_AUDIO_LOADED);
						intent.putExtra(EXTRA_AUDIO_LOADED, this.temporaryAudioFile);

						final IntentFilter intentFilter = new IntentFilter(ACTION_AUDIO_LOADED);
						final LocalBroadcastManager broadcastManager =
								LocalBroadcastManager.getInstance(this);
						broadcastManager.registerReceiver(this.audioLoadedReceiver, intentFilter);

						new FetchAsyncTask(intent, this).execute(backendJob);

						this.currentTrack = audio;
					} else if (RESOURCE_TYPE_DATAITEM.equals(scheme)) {
						final String path = uri.getPath();
						final DataProvider dataProvider = new DataProvider(this);
						final FileInputStream fileInputStream =
								new FileInputStream(dataProvider.getPath(path));
						this.player.setDataSource(fileInputStream.getFD());
						this.player.prepareAsync();
						this.currentTrack = audio;
					} else {
						this.player.setDataSource(this, uri);
						this.player.prepareAsync();
						this.currentTrack = audio;
					}
				} catch (final NullPointerException e) {
					Log.e(TAG, "Incomplete audiodata", e);
					return;
				} catch (final JSONException e) {
					Log.e(TAG, "Could not parse JSON data for audio resource", e);
					return;

				} catch (final IOException e) {
					Log.e(TAG, "Could not play audio resource", e);
					return;
				} catch (final IllegalStateException e) {
					Log.e(TAG, "Media player in illegal state", e);
					return;
				} catch (final IllegalArgumentException e) {
					Log.e(TAG, "Illegal argument when trying to use media player", e);
					return;
				} catch (final SecurityException e) {
					Log.e(TAG, "Security exception when setting audio resource", e);
					return;
				}
			}
			// This also runs when the current track was already set, so a repeated play call keeps
			// the active state and foreground notification.
			this.currentState = MediaPlayerState.ACTIVE_AUDIO;
			setToForeground();
		} else if (this.currentState == MediaPlayerState.PAUSED_ACTIVE_AUDIO) {
			this.player.start();
			this.currentState = MediaPlayerState.ACTIVE_AUDIO;
			setToForeground();
		}

	}

	private void setToForeground() {
		if (!this.isInForeground) {
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			builder.setSmallIcon(R.drawable.icon);
			builder.setContentTitle(getText(R.string.dynapp_audio));

			final Intent notificationIntent = ActivityHelper.createActivityIntent(this);
			// The launcher categories and flags make the notification bring the existing activity
			// to the front instead of starting a new one.
			notificationIntent.addCategory(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			final PendingIntent contentIntent = PendingIntent
					.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(contentIntent);

			final Notification note = builder.build();

			startForeground(FOREGROUND_NOTIFICATION_ID, note);
			this.isInForeground = true;
		}
	}

	/**
	 * 	Pauses music if a media player is running and if not paused.
	 */
	public void pause() {
		// State becomes paused only while a track plays, so a later play call can take the resume branch.
		if (this.player != null && this.currentState == MediaPlayerState.ACTIVE_AUDIO) {
			this.player.pause();
			this.currentState = MediaPlayerState.PAUSED_ACTIVE_AUDIO;
		}
		if (this.isInForeground) {
			stopForeground(true);
			this.isInForeground = false;
		}
	}

	/**
	 * Stops and releases the currently initialized media player, if any.
	 *
	 * @see MediaPlayer#stop()
	 */
	public void stop() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (final IllegalStateException e) {
				Log.e(TAG, "MediaPlayer in illegal state for stop", e);
			}
		}
		setStopState();
	}

	/**
	 * Put the system in {@code stop} sate. Does not itself stop the player. Releases the player if not
	 * released and cleans up.
	 */
	private void setStopState() {
		// Release frees the native player, so it must be set to null; play creates a new one when
		// needed.
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		this.currentTrack = null;
		this.currentState = MediaPlayerState.NO_ACTIVE_AUDIO;
		if (this.isInForeground) {
			stopForeground(true);
			this.isInForeground = false;
		}
	}

	/**
	 * Get a JSON object for the current playing file.
	 *
	 * @return JSON object as a string, or null if no audio is playing.
	 */
	public String getCurrentPlaying() {
		// Both checks are needed because an active state can exist without a current track when
		// play logged an error and continued.
		return this.currentState == MediaPlayerState.NO_ACTIVE_AUDIO || this.currentTrack == null ? null :
				this.currentTrack.toString();
	}

	@Override
	public void onCreate() {
		this.currentTrack = null;
		this.currentState = MediaPlayerState.NO_ACTIVE_AUDIO;
		this.isInForeground = false;
		DataProvider.register(this, this, this.group);
		DataProvider.listenFor(this, this.group, "root.json");
		updateConfiguration();
	}

	@Override
	public void onDestroy() {
		if (this.currentState == MediaPlayerState.ACTIVE_AUDIO) {
			// Stop is called only while playing, since stopping a player in some other states is
			// not allowed; a player still fetching or preparing its track refuses it too.
			try {
				this.player.stop();
			} catch (final IllegalStateException e) {
				Log.e(TAG, "MediaPlayer in illegal state for stop", e);
			}
		}
		if (this.player != null) {
			this.player.release();
		}
		this.currentTrack = null;
		this.currentState = MediaPlayerState.NO_ACTIVE_AUDIO;
		this.isInForeground = false;
		deleteCurrentTempFile();
		DataProvider.remove(this, this.group);
		this.backendsResource = null;
	}

	/**
	 * Gets a JSON object with status about the mediaplayer.
	 *
	 * @return a {@code status} JSON object with a key {@code status} describing the player status,
	 *    a key {@code current} with the current audio as a JSON object, a key {@code playlist} with
	 *    queued audio files, and a key {@code progress} for playing audio.
	 */
	public JSONObject getStatus() {
		final JSONObject statusObject = new JSONObject();
		final String status;
		switch (this.currentState) {
			case NO_ACTIVE_AUDIO:
				status = STATE_STOPPED;
				break;
			case ACTIVE_AUDIO:
				status = STATE_PLAYING;
				break;
			case PAUSED_ACTIVE_AUDIO:
				status = STATE_PAUSED;
				break;
			default:
				status = STATE_UNKNOWN;
				break;
		}
		try {
			statusObject.put(STATUS, status);
			statusObject.put(CURRENT, this.currentTrack);
			// The playlist lists the queued tracks in playing order and does not include the
			// current track.
			final JSONArray playlist = new JSONArray(this.audioQueue);
			statusObject.put(PLAYLIST, playlist);
			final int msecs;
			if (this.currentState == MediaPlayerState.ACTIVE_AUDIO ||
					(this.currentState == MediaPlayerState.PAUSED_ACTIVE_AUDIO)) {
				// The position is read only while a track is active or paused, when a player
				// normally exists.
				msecs = this.player.getCurrentPosition();
			} else {
				msecs = 0;
			}
			statusObject.put(PROGRESS, Integer.toString(msecs));
		} catch (final JSONException e) {
			Log.e(TAG, "Error writing media player status to JSONObject.", e);
		}
		return statusObject;
	}

	/**
	 * Binder to send to the media player.
	 */
	public class MediaPlayerBinder extends Binder {

		/**
		 * Gets the media player service.
		 *
		 * @return the media player service
		 */
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	/**
	 * States of the Mediaplayer.
	 */
	private enum MediaPlayerState {
		/**
		 * No audio playing.
		 */
		NO_ACTIVE_AUDIO,
		/**
		 * Audio playing.
		 */
		ACTIVE_AUDIO,
		/**
		 * Audio is paused.
		 */
		PAUSED_ACTIVE_AUDIO
	}

	/**
	 * A receiver to get a string to a temporary audio file and make the file path available to the
	 * mediaplayer.
	 */
	public class AudioLoaded extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(MediaPlayerService.this);
			broadcastManager.unregisterReceiver(this);

			// A broadcast without a success extra counts as success.
			final boolean success = intent.getBooleanExtra("success", true);
			if (success) {
				// The player may have been released by stop while the file was loading; then the
				// loaded file is not used.
				if (MediaPlayerService.this.player != null) {
					try {
						final FileInputStream fileInputStream =
								new FileInputStream(MediaPlayerService.this.temporaryAudioFile);
						MediaPlayerService.this.player.setDataSource(fileInputStream.getFD());
						MediaPlayerService.this.player.prepareAsync();
					} catch (final FileNotFoundException e) {
						Log.e(TAG, "Temporary file not found.", e);
					} catch (final IOException e) {
						Log.e(TAG, "Can't read temporary file.", e);
					}
				} else {
					Log.e(TAG, "No player.");
				}
			} else {
				// On a failed load the player is released and the state cleared so play can move
				// to the next queued track.
				MediaPlayerService.this.setStopState();
				MediaPlayerService.this.play();
			}
		}
	}
}
