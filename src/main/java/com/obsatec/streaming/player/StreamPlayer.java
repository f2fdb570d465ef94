/*
 * Wraps one ExoPlayer instance so it can play several kinds of source: DASH, HLS, a local file, a
 * progressive URI, and a multicast DASH variant that a local proxy serves. The class also acts as
 * a DataSource that reads its bytes from VsmManager. A caller sets a PlaybackCallback and then
 * calls startStream or startStreamAt. startStreamInternal stops the previous source,
 * configureSource resolves the URL and builds fresh analytics and a MediaSource, and
 * prepareInternal hands that source to the player. The inner PlayerListener fills the track lists,
 * counters, bitrate map and pause time. After an error it sets the restarting flag, so the next
 * idle state calls retryStream.
 */
package com.obsatec.streaming.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obsatec.streaming.BaseApplication;
import com.obsatec.streaming.model.ProgramDetails;
import com.obsatec.streaming.model.StreamingAnalytics;
import com.obsatec.streaming.vsm.VsmMessageHandler;

import util.BandwidthTracker;
import app.guide.DeviceInfo;
import app.guide.Logger;
import app.guide.UserAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import proxy.ProxyServer;
import proxy.VsmManager;

import dns.DnsRepository;

public class StreamPlayer implements VsmMessageHandler, DataSource, MediaSourceEventListener, PlaybackController.AnalyticsProvider {
    /**
     * Holds the user agent string, which the DASH and HLS HTTP data source factories use as their
     * HTTP user agent.
     */
    private static final String TAG = UserAgent.userAgent;

    /**
     * A single instance receives player events and analytics events, and it is also the
     * MediaDrmCallback of the DefaultDrmSessionManager that initPlayer builds. It reads and writes
     * the outer class fields directly, so every handler shares the same state as the public
     * methods.
     */
    private class PlayerListener implements Player.Listener, MediaDrmCallback, AnalyticsListener {

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);

            // Timeline changes are the only place where video bitrate switches are sampled into
            // bitrateMap.
            updateBitrateStats();

            // Saving the position here gives retryStream a recent lastPosition to resume from if
            // the stream fails later.
            savePosition();
            Logger.INSTANCE.log("JRT onTimelineChanged " + timeline.getWindowCount() + " reason " + reason + " current " + formatTime(player.getCurrentPosition()), 1);

            // log info about current window
            int windowIndex = timeline.getFirstWindowIndex(false);
            if (windowIndex != C.INDEX_UNSET) {
                Timeline.Window window = timeline.getWindow(windowIndex, new Timeline.Window());
                Logger.INSTANCE.log("JRT Window - default (s): " + formatTime(window.getDefaultPositionMs()) +
                        " duration (s): " + formatTime(window.getDurationMs()) +
                        " presentation (s): " + formatTime(window.getPositionInFirstPeriodMs()), 1);

                // Only source updates, such as a refreshed live manifest, are checked for an
                // out-of-range position. Other timeline change reasons are just logged.
                if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                    long mediaPos = player.getCurrentPosition();
                    long defaultMediaPos = window.getDefaultPositionMs();
                    long windowDuration = window.getDurationMs();

                    Logger.INSTANCE.log("JRT onTimelineChanged - mediaPos = " + mediaPos + " defaultMediaPos =  " + defaultMediaPos + " windowDuration = " + windowDuration, 1);

                    // If either value is C.TIME_UNSET the comparisons below would mean nothing, so
                    // both must be known.
                    if (mediaPos != C.TIME_UNSET && defaultMediaPos != C.TIME_UNSET) {
                        // A negative duration is only counted as an error, and no seek is made.
                        if (windowDuration < 0) {
                            Logger.INSTANCE.debug("JRT - Invalid window duration: " + formatTime(windowDuration));
                            Logger.INSTANCE.debug("JRT =======================================================================================================");
                            analytics.setWindowDurationErrors(analytics.getWindowDurationErrors() + 1);
                        } else if (mediaPos < -10000 || mediaPos > windowDuration) {
                            // Reached when the position is more than 10000 ms before the window
                            // start or past its end. For example, a position of 75000 in a 60000
                            // ms window qualifies. While paused with a recorded pause time, the
                            // callback gets that pause timestamp and no seek is made.
                            if(!player.getPlayWhenReady() && pauseTime > 0) {
                                callback.onProgramChanged(pauseTime, null);
                            } else {
                                Logger.INSTANCE.debug("JRT - Invalid media pos: " + formatTime(mediaPos) + " duration: " + formatTime(windowDuration));
                                Logger.INSTANCE.debug("JRT =======================================================================================================");
                                // The default position is used only if it lies in the range from 0
                                // up to, but not including, the duration. For example, with a
                                // duration of 60000, a default of 55000 seeks there, while a
                                // default of 60000 or -1 falls back to seekTo(0).
                                if (defaultMediaPos < windowDuration && defaultMediaPos >= 0) {
                                    player.seekToDefaultPosition();
                                } else {
                                    seekTo(0);
                                }
                                analytics.setPositionErrors(analytics.getPositionErrors() + 1);
                            }
                        }
                    }
                    // A content position of Long.MAX_VALUE while buffering is taken as a stall and
                    // reported through callback.onError.
                    if(player.getPlaybackState() == Player.STATE_BUFFERING && getPosition() == Long.MAX_VALUE) {
                        long now = SystemClock.elapsedRealtime();
                        // Both times come from elapsedRealtime, so the 10 here is in milliseconds
                        // since prepareInternal ran.
                        if(now - prepareTime > 10) {
                            Logger.INSTANCE.debug("JRT - STREAM HAS STALLED!!!!!!!!!!!!");
                            callback.onError(new Exception("No valid stream"));
                        }
                    }

                }
            }
        }

        @Override
        public void onDrmKeysLoaded(EventTime eventTime) {
            AnalyticsListener.super.onDrmKeysLoaded(eventTime);
            // Each DRM counter below adds one per event. The dropped-frame count instead adds the
            // batch size the event reports.
            analytics.setDrmKeysLoaded(analytics.getDrmKeysLoaded() + 1);
        }

        @Override
        public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
            AnalyticsListener.super.onDrmSessionManagerError(eventTime, error);
            analytics.setDrmSessionManagerErrors(analytics.getDrmSessionManagerErrors() + 1);
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
            AnalyticsListener.super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
            analytics.setDroppedVideoFrames(analytics.getDroppedVideoFrames() + droppedFrames);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
            Logger.INSTANCE.debug("onPlaybackParametersChanged " + playbackParameters);
        }

        @Override
        public void onTracksChanged(EventTime eventTime, Tracks tracksInfo) {
            AnalyticsListener.super.onTracksChanged(eventTime, tracksInfo);
            Logger.INSTANCE.debug("onTracksInfoChanged ");
            // Both lists are rebuilt from scratch on every tracks change. An index passed to
            // selectAudioTrack or selectTextTrack therefore refers to the latest list.
            audioTracks.clear();
            textTracks.clear();
            MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            // Before any track selection exists, the lists stay empty and the callback is not
            // notified.
            if (currentMappedTrackInfo == null) {
                Logger.INSTANCE.debug("JRT currentMappedTrackInfo == null");
                return;
            }
            // Here i is the renderer index, j a group within that renderer and k a format within
            // the group. They are stored as groupIndex, trackIndex and formatIndex, which the
            // select methods turn back into a SelectionOverride.
            for (int i = 0; i < currentMappedTrackInfo.getRendererCount(); ++i) {
                TrackGroupArray trackGroups = currentMappedTrackInfo.getTrackGroups(i);
                for (int j = 0; j < trackGroups.length; ++j) {
                    TrackGroup trackGroup = trackGroups.get(j);
                    for (int k = 0; k < trackGroup.length; ++k) {
                        Format format = trackGroup.getFormat(k);
                        Logger.INSTANCE.debug("JRT Track " + i + ":" + j + ":" + k + " type: " + format.sampleMimeType + " language: " + format.language);
                        // The renderer type decides whether a format becomes an audio or a text
                        // entry. Formats of other renderers, such as video, are only logged.
                        if (player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                            Logger.INSTANCE.debug("JRT Found audio track");
                            try {
                                Logger.INSTANCE.debug("JRT Format: " + format.codecs + " " + format.sampleMimeType + " " + format.language + " " + format.id + " ***************");
                            } catch (Exception e) {
                                Logger.INSTANCE.debug("JRT Something went wrong with format: " + e);
                            }
                            AudioTrack audioTrack = new AudioTrack();
                            if (format.language != null) {
                                audioTrack.language = format.language;
                            } else {
                                // When the format has no language, the second slash-separated part
                                // of its id is looked up in languageNames. For example, an id of
                                // "audio/eng" looks up "eng". A null id throws inside the try, so
                                // the language stays null.
                                try {
                                    String[] split = format.id.split("/");
                                    if (split.length > 1) {
                                        String languageName = languageNames.get(split[1]);
                                        if (languageName != null) {
                                            audioTrack.language = languageName;
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.INSTANCE.debug("JRT - split failed: " + format.id);
                                }
                            }
                            audioTrack.channelCount = format.channelCount;
                            audioTrack.sampleRate = format.sampleRate;
                            audioTrack.groupIndex = i;
                            audioTrack.trackIndex = j;
                            audioTrack.formatIndex = k;
                            audioTracks.add(audioTrack);
                        } else if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                            Logger.INSTANCE.debug("JRT Found text track");
                            try {
                                Logger.INSTANCE.debug("JRT Format: " + format.codecs + " " + format.sampleMimeType + " " + format.language + " " + format.id + " ***************");
                            } catch (Exception e) {
                                Logger.INSTANCE.debug("JRT Something went wrong with format: " + e);
                            }
                            TextTrack textTrack = new TextTrack();
                            textTrack.language = format.language;
                            textTrack.groupIndex = i;
                            textTrack.trackIndex = j;
                            textTrack.formatIndex = k;
                            textTracks.add(textTrack);
                        }
                    }
                }
            }

            // Listeners are told only after both lists are complete.
            if (callback != null) {
                callback.onTracksChanged();
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);

            Logger.INSTANCE.debug("onLoadingChanged isLoading = " + isLoading);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            Player.Listener.super.onPlaybackStateChanged(state);

            String stateString;
            switch (state) {
                case Player.STATE_IDLE:
                    // The restarting flag is set by onPlayerError. The idle state that follows an
                    // error triggers one automatic restart through restartStream, which calls
                    // retryStream(true). The decoder counters last fetched by getAnalytics are
                    // kept so that totals survive the new player session.
                    if (restarting) {
                        Logger.INSTANCE.error("JRT Player Restart Started");
                        analytics.setPlayerRestarts(analytics.getPlayerRestarts() + 1);
                        previousDecoderCounters = decoderCounters;
                        restartStream();
                    }
                    stateString = "Player.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    analytics.setPlayerBuffering(analytics.getPlayerBuffering() + 1);
                    stateString = "Player.STATE_BUFFERING -";
                    break;
                case Player.STATE_READY:
                    // Resetting on READY means the retry limit in retryStream counts only
                    // consecutive failed restarts.
                    retryCount = 0;
                    stateString = "Player.STATE_READY     -";
                    break;
                case Player.STATE_ENDED:
                    analytics.setPlayerEoStream(analytics.getPlayerEoStream() + 1);
                    stateString = "Player.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            // Every state change is forwarded with the current playWhenReady, including the idle
            // state that starts a restart.
            Logger.INSTANCE.debug("JRT Changed state to " + stateString + " playWhenReady: " + player.getPlayWhenReady());
            if (callback != null) {
                callback.onPlayerStateChanged(player.getPlayWhenReady(), state);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);
            // The pause time is the wall-clock time in ms when playback stopped, or 0 while
            // playing. onTimelineChanged uses a nonzero value to report a pause instead of
            // seeking.
            pauseTime = isPlaying ? 0 : System.currentTimeMillis();
            if (callback != null) {
                callback.onPlayingChanged(isPlaying);
            }
            if (!isPlaying) {
                analytics.setPlayerPaused(analytics.getPlayerPaused() + 1);
            }
            Logger.INSTANCE.debug("onIsPlayingChanged isPlaying = " + isPlaying);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
            Logger.INSTANCE.debug("onRepeatModeChanged " + repeatMode);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Player.Listener.super.onPlayerError(error);
            Logger.INSTANCE.debug("JRT onPlayerError (" + error.errorCode + ": " + error.getMessage() + ": StackTrace " + error.getStackTrace() + ")");
            // The error is logged to Firebase Analytics as an event carrying the error bundle.
            logPlayerError(error);
            // Saving the position before setting restarting lets the following restart resume from
            // lastPosition when the stream's repeatCount is above 1.
            savePosition();
            // Only these two error codes report the stream url to DnsRepository.
            if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                DnsRepository.INSTANCE.getInstance().reportError(currentStream.url);
            }
            // The flag is consumed when the player next reports STATE_IDLE, and prepareInternal
            // clears it.
            restarting = true;
            callback.onError(error);
        }

        @Override
        public void onPlayerErrorChanged(@Nullable PlaybackException error) {
            Player.Listener.super.onPlayerErrorChanged(error);
            Logger.INSTANCE.debug("JRT onPlayerErrorChanged error " + error);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            Logger.INSTANCE.debug("JRT onPositionDiscontinuity  ContentPosition = " + player.getContentPosition() + " reason = " + reason);
            // Only seeks count here. Other discontinuities, such as period transitions, are just
            // logged.
            if (reason == Player.DISCONTINUITY_REASON_SEEK && analytics != null) {
                analytics.setPlayerSeeks(analytics.getPlayerSeeks() + 1);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
            Logger.INSTANCE.debug("JRT in onPlayWhenReadyChanged playWhenReady = " + playWhenReady + " reason = " + reason);
        }

        @Override
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            AnalyticsListener.super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            // These samples feed the bandwidth mean and standard deviation that getAnalytics
            // reports.
            bandwidthMeter.addSample(bitrateEstimate);
        }

        @Override
        public void onCues(List<Cue> cues) {
            Player.Listener.super.onCues(cues);
            try {
                if (cues != null && cues.size() > 0) {
                    Cue tmpCue = cues.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Subtitle cues go to the callback even when the list is empty, which lets the
            // listener clear shown text.
            if (callback != null) {
                callback.onTracksAvailable(cues);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Player.Listener.super.onVideoSizeChanged(videoSize);
            Logger.INSTANCE.debug("JRT in onVideoSizeChanged videoSize = " + videoSize);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Player.Listener.super.onSurfaceSizeChanged(width, height);
            Logger.INSTANCE.debug("JRT in onSurfaceSizeChanged width = " + width + " height = " + height);
        }

        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
            Logger.INSTANCE.debug("JRT in onRenderedFirstFrame");
            // The startup time is recorded only while it is still C.TIME_UNSET. Because
            // configureSource builds new analytics for each start or retry, each one measures from
            // the startTime set in startStreamInternal to the first rendered frame.
            if (analytics.getStartupTime() == C.TIME_UNSET) {
                analytics.setStartupTime(System.currentTimeMillis() - startTime);
                Logger.INSTANCE.debug("JRT startup time: " + analytics.getStartupTime());
            }
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);
            Logger.INSTANCE.debug("JRT in onSurfaceSizeChanged metadata = " + metadata);
        }

        @Override
        public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            AnalyticsListener.super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
            analytics.setLoadErrors(analytics.getLoadErrors() + 1);
        }

        @Override
        public void onDeviceInfoChanged(com.google.android.exoplayer2.DeviceInfo deviceInfo) {
            Player.Listener.super.onDeviceInfoChanged(deviceInfo);
            Logger.INSTANCE.debug("JRT in onDeviceInfoChanged deviceInfo = " + deviceInfo);
        }

        // MediaDrmCallback
        private String readStream(InputStream stream) {
            // Every line read gets a "\n" appended, so a non-empty result always ends with a
            // newline. The stream is closed in the finally block. A read error returns whatever
            // text was read before it.
            BufferedReader reader;
            String line;
            StringBuilder result;
            reader = new BufferedReader(new InputStreamReader(stream));
            result = new StringBuilder();
            try {
                while ((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return result.toString();
        }

        private String postProvisionRequest(String url, String params) {
            // The provisioning data is sent as the signedRequest query parameter, prefixed with
            // "&", so the default URL is expected to already carry a query string. The method
            // returns null on a bad URL or any I/O failure.
            try {
                url = url + "&signedRequest=" + params;
                URL reqUrl = new URL(url);
                Logger.INSTANCE.debug("pro hack = " + reqUrl);
                HttpURLConnection conn = (HttpURLConnection) reqUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);

                // The output stream is opened and closed without writing anything, so the POST
                // body is empty and all data travels in the URL.
                conn.connect();
                OutputStream os = conn.getOutputStream();
                os.flush();
                os.close();

                InputStream stream = new BufferedInputStream(conn.getInputStream());
                return readStream(stream);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
            // Gets a Widevine license through the application callback rather than over HTTP. The
            // request bytes are Base64-encoded without line breaks, and callback.requestKey
            // receives them with streamId and "widevine". Its reply is Base64-decoded into the
            // license bytes returned to the DRM session.
            Logger.INSTANCE.debug("JRT executeKeyRequest " + request.getData().length);
            if (callback == null) {
                Logger.INSTANCE.debug("executeKeyRequest - SessionManager not ready");
                throw new MediaDrmCallbackException(null, null, null, 0, null);
            }
            // Only the Widevine scheme is accepted; any other UUID throws
            // MediaDrmCallbackException.
            if (uuid != C.WIDEVINE_UUID) {
                Logger.INSTANCE.debug("executeKeyRequest - Invalid UUID");
                throw new MediaDrmCallbackException(null, null, null, 0, new Throwable("Invalid UUID"));
            }

            String base64Request = Base64.encodeToString(request.getData(), Base64.NO_WRAP);

            String forteLicenseResponse = callback.requestKey(streamId, "widevine", base64Request);
            Logger.INSTANCE.debug("JRT key request success");
            return Base64.decode(forteLicenseResponse, Base64.DEFAULT);
        }

        @Override
        public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
            Logger.INSTANCE.debug("executeProvisionRequest " + request.getData().length);
            if (callback == null) {
                Logger.INSTANCE.debug("executeProvisionRequest - SessionManager not ready");
                throw new MediaDrmCallbackException(null, null, null, 0, new Throwable("SessionManager not ready"));
            }
            if (uuid != C.WIDEVINE_UUID) {
                Logger.INSTANCE.debug("executeProvisionRequest - Invalid UUID");
                throw new MediaDrmCallbackException(null, null, null, 0, new Throwable("Invalid UUID"));
            }
            // The provisioning request bytes are turned into a String with the platform default
            // charset and posted by postProvisionRequest. The text response is returned as its
            // bytes.
            String provReq = new String(request.getData());
            String forteProvisionResponse = postProvisionRequest(request.getDefaultUrl(), provReq);
            return forteProvisionResponse.getBytes();
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
            Logger.INSTANCE.debug("JRT in onSurfaceSizeChanged mediaMetadata = " + mediaMetadata);
        }
    }

    private void prepare(long startPosition) {
        // Playback always starts as soon as the player is ready.
        prepareInternal(true, startPosition);
    }

    private synchronized void prepareInternal(boolean playWhenReady, long startPosition) {
        // Clearing the flag first means an idle state reported during this preparation does not
        // start another restart.
        restarting = false;

        player.setPlayWhenReady(playWhenReady);

        // set start position
        boolean resetPosition = false;
        // This timestamp is the reference for the stall check in onTimelineChanged.
        prepareTime = SystemClock.elapsedRealtime();
        // With C.TIME_UNSET the player seeks to the default position and setMediaSource resets the
        // position. An explicit position is applied by seekTo, and resetPosition false keeps it.
        if (startPosition == C.TIME_UNSET) {
            player.seekToDefaultPosition();
            resetPosition = true;
        } else {
            seekTo(startPosition);
        }

        // Prepare the player with the source.
        player.setMediaSource(mediaSource, resetPosition);
        // The media source must already be built by configureSource; prepare only starts loading
        // it.
        player.prepare();
        Logger.INSTANCE.debug("Exoplayer prepared ");
    }

    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;
    private final PlayerListener playerListener;
    /**
     * The MediaItem is ignored. Every source built by startMediaSource shares the one DRM session
     * manager created in initPlayer.
     */
    private DrmSessionManager getDrmSessionManager(MediaItem item) {
        return drmSessionManager;
    }
    private DefaultDrmSessionManager drmSessionManager;
    private final Context context;

    /**
     * Starts at 27454 in the constructor and goes up by one for each port that fails to bind in
     * startProxy.
     */
    private int proxyPort;
    private DecoderCounters decoderCounters;
    /**
     * Holds the counters from before the last automatic restart, so getAnalytics can report totals
     * across player sessions.
     */
    private DecoderCounters previousDecoderCounters; // previous counters

    private long prepareTime;
    private VsmManager vsmManager;
    private ProxyServer proxyServer;

    /**
     * Set by configureSource and also overwritten by open() when the player opens this class as a
     * DataSource.
     */
    private Uri sourceUri;
    private int sourceType;

    private MediaSource mediaSource;
    /**
     * Passed to callback.requestKey so the license request names the stream being played.
     */
    private int streamId;
    private int loadRetryLimit;
    private Handler handler;

    private boolean configureSource(StreamSource stream) {
        // Runs in a fixed order: check the input, resolve the URL, detect the network type, reset
        // the analytics and bitrate stats, apply the multicast fallback, start the proxy, and
        // build the MediaSource. It returns false for a null stream or URL, a failed fallback
        // parse, a failed VSM start or an unknown source type.
        if (stream == null) {
            Logger.INSTANCE.debug("startSource bad input: stream is null");
            return false;
        }
        if (stream.url == null) {
            Logger.INSTANCE.debug("startSource bad input: stream uri is null");
            return false;
        }
        // Playback uses the resolved URI. DnsRepository sees the original url again on error
        // reports.
        sourceUri = DnsRepository.INSTANCE.getInstance().resolve(stream.url);
        Logger.INSTANCE.debug("startSource: " + sourceUri);
        sourceType = stream.sourceType;
        streamId = stream.streamId;

        // Stays -1 when there is no active network or its transport is not listed. Ethernet is
        // checked first, so a network with several transports reports the first match in this
        // order.
        int connectionType = -1;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the transport comes from NetworkCapabilities. Older devices map NetworkInfo
        // types onto the same TRANSPORT_ constants, so later checks compare one set of values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Network an = connManager.getActiveNetwork();
            if (an != null) {
                NetworkCapabilities nc = connManager.getNetworkCapabilities(an);
                if (nc != null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        connectionType = NetworkCapabilities.TRANSPORT_ETHERNET;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = NetworkCapabilities.TRANSPORT_WIFI;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = NetworkCapabilities.TRANSPORT_CELLULAR;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        connectionType = NetworkCapabilities.TRANSPORT_BLUETOOTH;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        connectionType = NetworkCapabilities.TRANSPORT_VPN;
                    }
                }
            }
        } else {
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    connectionType = NetworkCapabilities.TRANSPORT_ETHERNET;
                } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectionType = NetworkCapabilities.TRANSPORT_WIFI;
                } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = NetworkCapabilities.TRANSPORT_CELLULAR;
                } else if (ni.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    connectionType = NetworkCapabilities.TRANSPORT_BLUETOOTH;
                } else if (ni.getType() == ConnectivityManager.TYPE_VPN) {
                    connectionType = NetworkCapabilities.TRANSPORT_VPN;
                }
            }
        }
        Logger.INSTANCE.debug("JRT connectionType: " + connectionType);

        // Each configured source gets a fresh analytics object, which receives the bitrateMap
        // instance that is cleared just below.
        analytics = new StreamingAnalytics(streamId, sourceType, stream.streamCategory, connectionType, 0, C.TIME_UNSET,
                0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0,
                0L, 0L, 0, 0, 0,
                0.0, 0.0, bitrateMap, 0);
        // Bandwidth samples and bitrate time are reset together with currentBitrate and
        // bitrateStartTime. This way time is not credited to the previous source's bitrate.
        bandwidthMeter.reset();
        bitrateMap.clear();
        currentBitrate = 0;
        bitrateStartTime = 0L;
        // multicast source types fall back to plain DASH for unicast streams, or when not on ethernet
        if(sourceType == 104 || sourceType == 105) {
            int category = stream.streamCategory;
            if( category == 0 || (category == 2 && (connectionType != NetworkCapabilities.TRANSPORT_ETHERNET)) ) {
                sourceType = 0;
                try {
                    sourceUri = Uri.parse(sourceUri.toString().split("@", 2)[1] + "/index.mpd");
                } catch (Exception e) {
                    Logger.INSTANCE.error("Could not update mSourceUri: " + e);
                    return false;
                }
                Logger.INSTANCE.debug("JRT Multicast to Unicast fallback " + sourceUri);
            }
        }
        // The proxy is started for every source type, and it is created first when release() has
        // set it to null. startProxy keeps trying ports until one binds.
        if(proxyServer != null) {
            proxyServer.start();
        } else {
            try {
                startProxy(context);
                proxyServer.start();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The value 6 becomes the minimum loadable retry count of DefaultLoadErrorHandlingPolicy
        // in startMediaSource.
        loadRetryLimit = 6;
        // new Handler() binds to the calling thread's Looper. configureSource must therefore run
        // on a thread that has one, and MediaSource events are delivered there.
        handler = new Handler();
        // Types 104 and 105 reach this switch unchanged only when the fallback above did not
        // apply.
        switch (sourceType) {
            case 104:
            case 105:
                return startVspDash(stream.streamCategory);
            case 0:
                Logger.INSTANCE.debug("JRT Source detected as DASH");
                DataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(TAG);
                startMediaSource(new DashMediaSource.Factory(factory), sourceUri);
                return true;
            case 2:
                Logger.INSTANCE.debug("Source detected as HLS");
                factory = new DefaultHttpDataSource.Factory().setUserAgent(TAG);
                startMediaSource(new HlsMediaSource.Factory(factory), sourceUri);
                return true;
            case 90:
                // local file on the device
                prepareExoPlayerFromFile(sourceUri);
                return true;
            case 91:
                // progressive stream from a URI
                prepareExoPlayerFromUri(sourceUri);
                return true;
            default:
                Logger.INSTANCE.debug("startSource unexpected source type: " + sourceType);
                return false;
        }
    }

    private long pauseTime;
    private boolean restarting;
    private int retryCount;
    private int textTrackCount;
    private final List<Integer> selectedTrackIndices;

    private boolean startVspDash(int streamCategory) {
        // Starts VsmManager with the full URI and category, gives the proxy the part after the
        // first "@", and points the player at the manifest served by the local proxy. An exception
        // from VsmManager, including the null-pointer error thrown when the player was built
        // without VSM, or from the split returns false.
        Logger.INSTANCE.debug("JRT Source Detected as VSP4");
        String streamUrl;
        try {
            vsmManager.start(sourceUri.toString(), streamCategory);
            String[] tokens = sourceUri.toString().split("@", 2);
            streamUrl = tokens[1];
        } catch (Exception e) {
            Logger.INSTANCE.debug("startSource error starting vsm: " + e.getMessage());
            return false;
        }
        proxyServer.setStreamUrl(streamUrl);

        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(TAG);
        // Uses proxyPort, which may be higher than its starting value if earlier ports failed to
        // bind.
        startMediaSource(new DashMediaSource.Factory(factory), Uri.parse("http://localhost:" + proxyPort + "/index.mpd") );

        return true;
    }

    private void startMediaSource(MediaSourceFactory factory, Uri sourceUri) {
        // Builds the media source without starting playback; prepareInternal does that.
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(sourceUri)
                .build();

        // The retry policy and DRM provider are set before createMediaSource because the factory
        // applies its settings to the sources it creates.
        factory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(loadRetryLimit));
        factory.setDrmSessionManagerProvider(this::getDrmSessionManager);
        mediaSource = factory.createMediaSource(mediaItem);
        // Registers this class for media source events, and all of those handlers are empty.
        mediaSource.addEventListener(handler, this);
    }

    private void prepareExoPlayerFromUri(Uri uri) {
        // DefaultDataSourceFactory picks a data source by URI scheme, so this path can serve HTTP
        // as well as local content URIs.
        String userAgent = Util.getUserAgent(context, "ExoPlayerInfo");
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
        startMediaSource(new ProgressiveMediaSource.Factory(
                dataSourceFactory, new DefaultExtractorsFactory()), uri);
    }

    private void prepareExoPlayerFromFile(Uri uri) {
        Logger.INSTANCE.debug("prepareExoplayerFromFileURI: " + uri.toString());
        String userAgent = Util.getUserAgent(context, "ExoPlayerInfo");
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,userAgent);
        // Only the URI's path is kept and wrapped again as a file URI.
        startMediaSource(new ProgressiveMediaSource.Factory(
                dataSourceFactory, new DefaultExtractorsFactory()), Uri.fromFile(new File(uri.getPath())));
        Logger.INSTANCE.debug("mediaSource: "+mediaSource.toString());
    }

    /**
     * Describes one audio format found in onTracksChanged. The three package-private indices are
     * the renderer, group and format positions that selectAudioTrack needs to build its override.
     */
    public class AudioTrack {
        public String language;
        public int channelCount;
        public int sampleRate;
        /*packaged*/ int groupIndex;
        /*packaged*/ int trackIndex;
        /*packaged*/ int formatIndex;
    }

    /**
     * Same as AudioTrack but for text renderers; only the language is public.
     */
    public class TextTrack {
        public String language;
        /*packaged*/ int groupIndex;
        /*packaged*/ int trackIndex;
        /*packaged*/ int formatIndex;
    }

    /**
     * The getters return these live lists, which onTracksChanged clears and refills in place.
     */
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<TextTrack> textTracks = new ArrayList<>();
    private final BandwidthTracker bandwidthMeter = new BandwidthTracker();

    public List<AudioTrack> getAudioTrackList() {
        return audioTracks;
    }

    public List<TextTrack> getTextTrackList() {
        return textTracks;
    }

    private void releasePlayer() {
        // Listeners are removed before stop(), so the idle state that stop causes can no longer
        // reach onPlaybackStateChanged and trigger a restart.
        if (player != null) {
            if (playerListener != null) {
                player.removeAnalyticsListener(playerListener);
                player.removeListener(playerListener);
            }
            player.stop();
            player.release();
            player = null;
        }
        // Clears the bitrate stats, bandwidth samples, track state and the DRM session manager
        // along with the player.
        bitrateMap.clear();
        bandwidthMeter.reset();
        clearTracks();
        if(drmSessionManager != null) {
            drmSessionManager.release();
            drmSessionManager = null;
        }
    }

    private void logPlayerError(PlaybackException error) {
        // Sends the error bundle to Firebase Analytics under the event name onPlayerError.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BaseApplication.getInstance());
        firebaseAnalytics.logEvent("onPlayerError", error.toBundle());
    }

    public StreamPlayer(Context context, boolean asVsp) {
        this.context = context;
        player = null;
        playerListener = new PlayerListener();
        // The proxy is created right away on this port or the next free one. VsmManager exists
        // only when asVsp is true; otherwise stopVsm always returns false and multicast types fail
        // in startVspDash.
        proxyPort = 27454;
        startProxy(context);
        if (asVsp) {
            vsmManager = new VsmManager( this, context );
        }

        sourceUri = null;
        sourceType = -1;

        mediaSource = null;
        streamId = -1;

        loadRetryLimit = 6;
        handler = null;
        drmSessionManager = null;

        pauseTime = 0;

        lastPosition = 0;

        trackSelector = null;
        textTrackCount = 0;
        selectedTrackIndices = new ArrayList<>();
        languageNames = new HashMap<>();
        bitrateMap = new HashMap<>();
        analytics = new StreamingAnalytics();
        loadControl = null;
        // The player is built last because it needs the listener and the context set above.
        initPlayer();
    }

    /**
     * Formats with exactly two decimals, no grouping and US digits; for example, formatTime(1500)
     * gives "1.50", and C.TIME_UNSET gives "?".
     */
    private static final NumberFormat TIME_FORMAT = NumberFormat.getInstance(Locale.US);
    static {
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
        TIME_FORMAT.setGroupingUsed(false);
    }
    private String formatTime(long timeMs)  {
        return timeMs == C.TIME_UNSET ? "?" : TIME_FORMAT.format(((float) timeMs)/1000f);
    }

    private void initTrackSelector() {
        Logger.INSTANCE.debug("startTrackHandling - default language: "+ Locale.getDefault().getLanguage());
        // Builds a selector only when none exists; clearTracks sets it back to null. It forces the
        // highest supported bitrate and prefers audio in the device locale's language.
        if (trackSelector == null) {
            trackSelector = new DefaultTrackSelector(context);
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setForceHighestSupportedBitrate(true)
                    .setPreferredAudioLanguage(Locale.getDefault().getLanguage()));
            Logger.INSTANCE.debug("startTrackHandling done");
        }
    }

    private StreamingAnalytics analytics;

    /** Method to start the player session
     * Initializes the track Selector, which selects the Audio and Text tracks
     * Initializes the player with the track selector state and registers the event and analytics listeners
     */
    private void initPlayer() {
        // The load control and track selector must exist before the builder reads them. The DRM
        // manager uses playerListener for key and provisioning requests.
        createLoadControl();
        initTrackSelector();
        drmSessionManager = new DefaultDrmSessionManager.Builder().build(playerListener);
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl);

        player = builder.build();
        player.addAnalyticsListener(playerListener);
        player.addListener(playerListener);
    }

    private void startProxy(Context context) {
        // The loop does nothing when a proxy already exists. Each BindException moves to the next
        // port, for example from 27454 to 27455. Any other exception leaves the loop.
        while(proxyServer == null) {
            try {
                Logger.INSTANCE.debug("before proxy");
                proxyServer = new ProxyServer(context, proxyPort);
                Logger.INSTANCE.debug("after proxy");
            } catch (BindException e) {
                e.printStackTrace();
                proxyPort++;
            }
        }
    }

    /**
     * Set at the start of startStreamInternal, before configuration, so retryStream can reuse it
     * even after a failed start.
     */
    private StreamSource currentStream = null;

    public StreamSource getCurrentStream() {
        return currentStream;
    }

    public void pausePlayback() {
        if(player != null) {
            Logger.INSTANCE.debug("JRT pause");
            player.pause();
        }
    }

    public void resumePlayback() {
        if(player != null) {
            Logger.INSTANCE.debug("JRT play");
            player.play();
        }
    }

    public void retryStream(Boolean withOffset) {
        // Only streams with repeatCount above 1 resume from the saved position; other streams
        // restart at the default position with a fresh retry count.
        StreamSource stream = getCurrentStream();
        if (stream == null) {
            return;
        }
        long startPos = C.TIME_UNSET;
        if(stream.repeatCount > 1) {
            if(withOffset) {
                // Allows four offset retries in a row. Because resetRetry is false the count
                // carries over, so after four retries retryCount is 4 and the next call reports
                // onRetriesExhausted instead. Reaching READY sets it back to 0.
                if (retryCount < 4) {
                    ++retryCount;
                    // For example, a lastPosition of 30000 and a startOffset of 5000 restart at
                    // 35000 ms.
                    startStreamInternal(stream, lastPosition + stream.startOffset.longValue(),false);
                    return;
                } else {
                    retryCount = 0;
                    callback.onRetriesExhausted();
                    return;
                }
            } else {
                // Without an offset the stream resumes exactly at lastPosition through
                // startStreamAt, which also resets retryCount.
                startPos = lastPosition;
            }
        }
        startStreamAt(stream, startPos);
    }

    @Override
    public Map getResponseHeaders() {
        // Returns the DataSource interface's default headers.
        return DataSource.super.getResponseHeaders();
    }

    /**
     * Events from the player reach the caller through this interface, and it also supplies DRM
     * licenses.
     */
    public interface PlaybackCallback {
        /**
         * When the player state changes
         * @param playWhenReady
         * @param state STATE_IDLE STATE_BUFFERING STATE_READY STATE_ENDED
         */
        void onPlayerStateChanged(boolean playWhenReady, int state);

        /** When an error is encountered
         */
        void onError(Exception e);

        /** When the subtitle cues change
         */
        void onTracksAvailable(List<Cue> tracks);

        /**
         * Receives the wall-clock time at which playback paused when the live window moves past a
         * paused position; the details argument is null in that call.
         */
        void onProgramChanged(long pauseTime, ProgramDetails details);

        void onPlayingChanged(boolean isPlaying);

        /**
         * Takes Base64 request data and must return a Base64 license, which executeKeyRequest
         * decodes.
         */
        String requestKey(int streamId, String scheme, String data);

        void onTracksChanged();

        /**
         * Called once four offset retries in a row have failed.
         */
        void onRetriesExhausted();
    }

    private PlaybackCallback callback;

    /**
     * configureSource reads the URL, category, type and id, and retryStream reads repeatCount and
     * startOffset. The URL defaults to an empty string, so only an explicit null fails the null
     * check.
     */
    public static class StreamSource {
        public String url;
        public int streamCategory;
        public int sourceType;
        public Long startOffset;
        public String title;
        public String drmScheme;
        public int streamId;
        public Long endOffset;
        public int repeatCount;
        public Long startTime;
        public int type;

        public StreamSource() {
            this.url = "";
        }
    }

    void savePosition() {
        // Stores the content position, which is 0 when no player exists.
        lastPosition = getPosition();
    }

    public void seekTo(long positionMs) {
        // Always seeks within the first window.
        player.seekTo(0, positionMs);
    }

    public void selectAudioTrack(int trackIndex) {
        Logger.INSTANCE.debug("setAudioTrack: " + trackIndex);
        AudioTrack audioTrack = null;
        try {
            // The index refers to the list built by the last onTracksChanged; an index out of
            // range is logged and ignored.
            audioTrack = audioTracks.get(trackIndex);
        } catch (IndexOutOfBoundsException e) {
            Logger.INSTANCE.error("Error: IndexOutOfBoundsException - setAudioTrack(" + trackIndex + ") with mAudioTrackList.size()=" + audioTracks.size());
            return;
        }

        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        // The renderer is enabled before the override is set, so a renderer disabled earlier can
        // play the chosen format.
        parametersBuilder.setRendererDisabled(audioTrack.groupIndex, false);

        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(audioTrack.trackIndex, audioTrack.formatIndex);
        MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Without mapped track info nothing is applied, not even the renderer enable set above.
        if(currentMappedTrackInfo == null) {
            return;
        }
        TrackGroupArray trackGroupArray = currentMappedTrackInfo.getTrackGroups(audioTrack.groupIndex);
        parametersBuilder.setSelectionOverride(audioTrack.groupIndex, trackGroupArray, selectionOverride);
        trackSelector.setParameters(parametersBuilder);
    }

    public void selectTextTrack(int trackIndex) {
        Logger.INSTANCE.debug("setTextTrack " + trackIndex);
        // A valid index enables that text renderer and overrides its selection. Any other index,
        // such as -1, disables every renderer that holds a text track, which turns subtitles off.
        if(trackIndex > -1 && trackIndex < textTracks.size()) {
            TextTrack textTrack = textTracks.get(trackIndex);
            DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();

            parametersBuilder.setRendererDisabled(textTrack.groupIndex, false);

            DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(textTrack.trackIndex, textTrack.formatIndex);
            MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if(currentMappedTrackInfo == null) {
                return;
            }
            TrackGroupArray trackGroupArray = currentMappedTrackInfo.getTrackGroups(textTrack.groupIndex);
            parametersBuilder.setSelectionOverride(textTrack.groupIndex, trackGroupArray, selectionOverride);

            trackSelector.setParameters(parametersBuilder);
        } else {
            for (TextTrack track : textTracks) {
                Logger.INSTANCE.debug("Disabling text renderer: " + track.groupIndex);
                // Each iteration applies its own parameter update, so a renderer holding several
                // text tracks is disabled more than once.
                trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(track.groupIndex, true));
            }
        }
        Logger.INSTANCE.debug("setTextTrack done");
    }

    // DataSource (VSP4) methods

    @Override
    public void addTransferListener(TransferListener transferListener) {

    }

    @Override
    public long open(DataSpec dataSpec) {
        // Only records the URI. Returning -1, the value of C.LENGTH_UNSET, reports the length as
        // unknown.
        sourceUri = dataSpec.uri;
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        int readLen = 0;
        // A zero-length request returns 0 without calling VsmManager.
        if (readLength == 0) {
            return readLen;
        }

        try {
            // Other bytes come straight from VsmManager. Exceptions are logged and rethrown to the
            // player.
            readLen = vsmManager.read(buffer, offset, readLength);
        } catch (Exception e) {
            Logger.INSTANCE.error("Vsp2DataSource - Read threw exception");
            e.printStackTrace();
            throw e;
        }
        return readLen;
    }

    @Override
    public Uri getUri() {
        return sourceUri;
    }

    @Override
    public void close() {
        Logger.INSTANCE.error("VspDataSource - close() ");
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {

    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    /**
     * Starts at 0, so the first real bitrate seen is credited no time for a previous rate.
     */
    private int currentBitrate = 0;
    private Long bitrateStartTime = 0L;

    // counts each video bitrate in use and the time spent on it
    private void updateBitrateStats() {
        // bitrateMap maps bitrate to (times switched to, ms spent).
        Format videoFormat = player.getVideoFormat();
        // Runs only when the video bitrate changed. Trace: at 2000000 the entry becomes (1, 0).
        // Thirty seconds later a switch to 4000000 adds 30000 ms to 2000000 and creates (1, 0) for
        // 4000000. Returning to 2000000 raises its count to 2.
        if (videoFormat != null && currentBitrate != videoFormat.bitrate) {
            Pair<Integer, Long> previousStats = bitrateMap.get(currentBitrate);
            if(previousStats != null) {
                bitrateMap.put(currentBitrate, new Pair<Integer, Long>(previousStats.first, previousStats.second + (System.currentTimeMillis() - bitrateStartTime)));
            }
            Pair<Integer, Long> stats = bitrateMap.get(videoFormat.bitrate);
            if(stats != null) {
                bitrateMap.put(videoFormat.bitrate, new Pair<>(stats.first + 1, stats.second));
            } else {
                bitrateMap.put(videoFormat.bitrate, new Pair<>(1, 0L));
            }
            bitrateStartTime = System.currentTimeMillis();
            currentBitrate = videoFormat.bitrate;
        }
    }

    private Map<Integer, Pair<Integer, Long>> buildBitrateMap() {
        // Adds the time spent so far at the current bitrate to a copy, leaving bitrateMap
        // untouched, so repeated calls never count time twice. For example, (1, 0) started 10000
        // ms ago is reported as (1, 10000).
        Map<Integer, Pair<Integer, Long>> reducedBitrateMap = new HashMap<>();
        for(Map.Entry<Integer, Pair<Integer, Long>> item : bitrateMap.entrySet()) {
            if(item.getKey() == currentBitrate) {
                reducedBitrateMap.put(currentBitrate, new Pair<>(item.getValue().first, item.getValue().second+(System.currentTimeMillis()-bitrateStartTime)));
            } else {
                reducedBitrateMap.put(item.getKey(), item.getValue());
            }
        }
        return reducedBitrateMap;
    }

    boolean stopPlayer() {
        if (player == null) {
            return false;
        }

        // Stops the player but keeps the instance, its listeners and the loaded source for a later
        // prepare.
        player.stop();
        return true;
    }

    public boolean stopAll() {
        boolean shouldReturnTrue = false;
        // The |= operator does not short-circuit, so both stops always run and the result is true
        // if either one acted.
        shouldReturnTrue |= stopPlayer();
        shouldReturnTrue |= stopVsm();

        return shouldReturnTrue;
    }

    private boolean stopVsm() {
        if (null == vsmManager) {
            return false;
        }
        // Needs a configured source; because the fields are reset below, a second call returns
        // false.
        if (sourceType == -1 /* unset */) {
            return false;
        }

        // The VSM is stopped only for types 102, 104 and 105, but the source fields are cleared
        // for every type.
        if (sourceType == 102 || sourceType == 104 || sourceType == 105) {
            long t0 = System.currentTimeMillis();
            vsmManager.stop();
            long t1 = System.currentTimeMillis();
            Logger.INSTANCE.debug("VSM stopped (" + (t1 - t0) + " milliseconds)");
        }

        sourceUri = null;
        sourceType = -1;

        mediaSource = null;
        handler = null;

        return true;
    }

    private boolean clearTracks() {
        // Returns false when there is nothing to clear. It is called from releasePlayer, which
        // sets the selector to null so that initTrackSelector would build a new one.
        if(trackSelector == null && selectedTrackIndices.isEmpty()) {
            return false;
        }

        trackSelector = null;
        textTrackCount = 0;
        selectedTrackIndices.clear();
        languageNames.clear();

        return true;
    }

    public void restartStream() {
        // Same as a retry with offset, so each call uses up one of the four allowed retries.
        retryStream(Boolean.TRUE);
    }

    /** Method to start the stream
     *
     * @param stream
     * @return ExoPlayer success
     */
    public boolean startStreamInternal(StreamSource stream, long startPosition, boolean resetRetry) {
        Logger.INSTANCE.debug("startStream");
        // The stream and startTime are recorded before anything can fail; startTime is the
        // reference for the startup time measured in onRenderedFirstFrame.
        currentStream = stream;
        startTime = System.currentTimeMillis();
        if(resetRetry) {
            retryCount = 0;
        }
        // Stopping first ends the VSM of the previous source and resets sourceType before
        // configureSource sets the new one.
        stopAll();
        boolean configSuccess = configureSource(stream);
        // On failure the player stays stopped and currentStream still names the failed stream.
        if (!configSuccess) {
            Logger.INSTANCE.error("startStream failed");
            return false;
        }

        prepare(startPosition);

        Logger.INSTANCE.debug("startStream finished");
        return true;
    }

    /** starts stream at the default position */
    public boolean startStream(StreamSource stream) {
        // C.TIME_UNSET makes prepareInternal seek to the source's default position.
        return startStreamAt(stream, C.TIME_UNSET);
    }

    public boolean startStreamAt(StreamSource stream, long startPosition) {
        // Public starts always reset retryCount; only retryStream's offset path keeps it.
        return startStreamInternal(stream, startPosition, true);
    }

    @Override
    @Nullable
    public long getPosition() {
        // Returns 0 when no player exists.
        if(player != null) {
            return player.getContentPosition();
        }
        return 0;
    }

    @Override
    public StreamingAnalytics getAnalytics() {
        // Refreshes the shared analytics object from the proxy statistics, the video decoder
        // counters, device memory, bandwidth samples and bitrate times, then returns that same
        // mutable instance.
        Logger.INSTANCE.debug("getStreamingAnalytics");
        ProxyServer.Stats stats = proxyServer.getStats();
        analytics.setMulticastBytes(stats.multicastBytes);
        analytics.setUnicastBytes(stats.unicastBytes);
        analytics.setMulticastFiles(stats.multicastFiles);
        analytics.setUnicastFiles(stats.unicastFiles);
        analytics.setRangeRequests(stats.rangeRequests);
        // Fetched fresh on each call. The value kept here becomes previousDecoderCounters at the
        // next automatic restart.
        decoderCounters = player.getVideoDecoderCounters();
        Logger.INSTANCE.debug("mLastDecoderCounters: " + decoderCounters);
        if(decoderCounters != null) {
            // Adds the counts kept from before the last restart to a copy of the current counters,
            // so the player's own counters are not added to again on the next call.
            if(previousDecoderCounters != null) {
                DecoderCounters total = new DecoderCounters();
                total.merge(previousDecoderCounters);
                total.merge(decoderCounters);
                decoderCounters = total;
            }
            analytics.setRenderedBuffers(decoderCounters.renderedOutputBufferCount);
            analytics.setDroppedBuffers(decoderCounters.droppedBufferCount);
            analytics.setMaxConsecutiveDroppedBuffers(decoderCounters.maxConsecutiveDroppedBufferCount);
        }
        analytics.setMemoryPercentageUsage(DeviceInfo.INSTANCE.getUsedMemoryPercent());
        analytics.setBandwidthMean(bandwidthMeter.getMean());
        analytics.setBandwidthStdDev(bandwidthMeter.getStdDev());
        analytics.setBitrateMap(buildBitrateMap());
        return analytics;
    }

    /**
     * Only one callback is held; a new one replaces the old.
     */
    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    public void clearCallback(PlaybackCallback callback) {
        // The argument is ignored; whichever callback is set is cleared.
        this.callback = null;
    }

    /**
     * Wall-clock time in ms, set by startStreamInternal.
     */
    private long startTime;

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    private long lastPosition = 0L;

    Long getLastPosition() {
        return lastPosition;
    }

    public void release() {
        // Releases the player, then stops and drops the proxy and the VSM. Afterwards
        // pausePlayback and resumePlayback do nothing because the player is null.
        releasePlayer();
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }
        if (vsmManager != null) {
            vsmManager.release();
            vsmManager = null;
        }
    }

    /**
     * Maps the second slash-separated part of a format id to a language name. onTracksChanged
     * consults it only when a format has no language, and clearTracks empties it.
     */
    private final Map<String, String> languageNames;
    /**
     * Maps bitrate to a pair of (times switched to, ms spent). The same instance is passed into
     * each new StreamingAnalytics, and getAnalytics replaces it there with a copy that includes
     * the running time.
     */
    private final Map<Integer, Pair<Integer, Long>> bitrateMap;

    private DefaultLoadControl loadControl;

    private void createLoadControl() {
        // Uses a trimming allocator with the library's default segment size and the library's
        // default buffer durations.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                        DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                ).build();
    }
}
