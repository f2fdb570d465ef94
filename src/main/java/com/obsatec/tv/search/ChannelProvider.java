/*
 * Serves Android search suggestions by calling a remote program search API and turning each result
 * into a MatrixCursor row. onCreate sets the static authority and then builds the UriMatcher from
 * it. Each query first rebuilds the API client from the portal looked up for the current session
 * token, then sends selectionArgs as the search terms. A missing client, an error status or an
 * IOException each give a null cursor. Insert, update and delete throw.
 */
package com.obsatec.tv.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obsatec.streaming.model.GlobalSearchData;
import com.obsatec.streaming.model.SearchResponse;

import guide.AuthSession;
import network.ApiComponent;
import app.network.AppContextHolder;
import app.network.ApiServiceFactory;
import network.PortalComponent;

import java.io.IOException;
import java.util.List;

import api.ProgramApi;
import app.guide.Logger;
import retrofit2.Response;

/**
 * ContentProvider that returns search suggestions for channel names that match the query.
 */
public class ChannelProvider extends ContentProvider {

  private UriMatcher uriMatcher;

  /**
   * This is static so that buildUriMatcher can read it. It stays null until onCreate assigns it.
   */
  private static String authority;

  /**
   * initService rebuilds this at the start of each query, and searchChannels reads it.
   */
  private ProgramApi apiService;
  /**
   * Runs on every query. If the portal lookup throws IOException, apiService keeps its earlier
   * value, which is null if no call has ever succeeded; the search then gives no suggestions.
   */
  private void initService() {
    try {
      Context context = getContext();
      AppContextHolder holder = new AppContextHolder(context);
      // The portal is looked up first because ApiServiceFactory is built from it. The lookup sends
      // the current session token.
      String portal = PortalComponent.builder().appContextHolder(holder).build().portalService().getPortalInfo(AuthSession.instance.getToken()).getPortal();
      apiService =  ApiComponent.builder().appContextHolder(holder).apiServiceFactory(new ApiServiceFactory(portal)).build().programApi();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  // UriMatcher stuff
  private static final int CHANNELS = 100;
  private static final int CHANNEL_ID = 101;
  private static final int SEARCH_SUGGEST = 300;


  // 긴검색 데이터를 얻기위해
  private Cursor searchChannels(String[] args) {
    // The time is read once, so every row's progress and duration use the same moment.
    long currentTime = System.currentTimeMillis();
    // No portal has been reached yet: no suggestions
    if (apiService == null) {
      return null;
    }
    try {
      String authToken = AuthSession.instance.getToken();
      Logger.debug("AuthToken: [redacted]");
      for(String s : args) {
        Logger.debug(s);
      }
      // execute runs the call on the calling thread and waits for the reply. Only an IOException
      // is caught below.
      Response<SearchResponse> response = apiService.search(args, authToken).execute();
      // An error status has no body: no suggestions
      if (!response.isSuccessful()) {
        return null;
      }
      List<GlobalSearchData> datas = response.body().getData();

      // 반환할 열 지정
      String[] columns = {
              "suggest_text_1",
              "suggest_text_2",
              "suggest_result_card_image",
              "suggest_duration",
              "suggest_production_year",
              "suggest_content_type",
              "suggest_intent_extra_data",
              "progress_bar_percentage"
      };
      // The rows are filled by column name through SearchManager constants that name these same
      // columns, so the order of the add calls does not matter.
      MatrixCursor cursor = new MatrixCursor(columns);
      for (GlobalSearchData data: datas) {
        addSearchRow(data, cursor, currentTime);
      }
      return cursor;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
  /**
   * Gives the percent of the program already elapsed, without clamping. Start 1000, end 5000 and
   * now 2000 give 1000 / 4000 * 100 = 25. Before the start the result is negative and after the
   * end it is above 100. Equal start and end divide by zero, which gives Infinity or NaN in double
   * arithmetic.
   */
  private double calculateProgress(double currentTime, double startTime, double endTime) {
    // 현재 시간을 기준으로 시작 시간하고 시간을 빼준다. 이는 백분율로 사용되기때문에
    // 지난시간 / 전체시간을 100 곱해준다
    return (currentTime - startTime) / (endTime - startTime) * 100;
  }
  // duration을 계산하기 위해
  private long calculateDuration(long currentTime, long endTime) {
    // Gives the time left until the end: end 5000 and now 2000 give 3000. The value turns negative
    // once the end has passed.
    return endTime - currentTime;
  }
  private void addSearchRow(GlobalSearchData data, MatrixCursor cursor, long currentTime) {
    String title = data.getName();
    String contentType = data.getType();
    long duration = calculateDuration(currentTime, data.getEndTime());
    double progress = calculateProgress(currentTime, data.getStartTime(), data.getEndTime());
    // String concatenation turns a null title or description into the text null rather than
    // failing.
    String description = data.getTitle() + " • " + data.getDescription();
    // The poster wins, and the icon URL is used only when the poster URL is null.
    String posterUrl = data.getPosterUrl() != null ? data.getPosterUrl() : data.getIconUrl();
    // The production year is always stored as null.
    cursor.newRow().add(SearchManager.SUGGEST_COLUMN_TEXT_1, title)
            .add(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, posterUrl)
            .add(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, contentType)
            .add(SearchManager.SUGGEST_COLUMN_DURATION, duration)
            .add(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, null)
            .add(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, data.getIntentExtra())
            .add("progress_bar_percentage", progress)
            .add(SearchManager.SUGGEST_COLUMN_TEXT_2, description);

  }

  /**
   * Builds up a UriMatcher for channel and search suggestion queries.
   */
  public static UriMatcher buildUriMatcher() {
    Logger.debug("UriMatcher");
    String authority = ChannelProvider.authority;
    UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

    // to get suggestions...
    matcher.addURI(authority, "channel", CHANNELS);
    matcher.addURI(authority, "channel/#",CHANNEL_ID);
    // The bare suggest path and the same path with one more segment both map to SEARCH_SUGGEST.
    // channel/# matches only a numeric last segment.
    matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
    matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    Logger.debug(matcher.toString());
    return matcher;
  }


  @Override
  public boolean onCreate() {
    Logger.debug("ChannelProvider: OnCreate");
    // This is the same literal as authorityUri in SearchContract, so getType's matches line up
    // with the contract URIs only while the two stay equal.
    authority = "com.obsatec.tv.kuali";
    uriMatcher = buildUriMatcher();
    return true;
  }

  @Nullable
  @Override
  public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
    // query never consults uriMatcher and ignores projection, selection and sortOrder, so every
    // URI runs the same search with selectionArgs.
    initService();
    Logger.debug("ChannelProvider: query: " + uri);
    Cursor cursor = searchChannels(selectionArgs);
    if (cursor != null) {
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return cursor;
  }


  @Nullable
  @Override
  public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
    Logger.debug("ChannelProvider: insert");
    // Implement this to handle requests to insert a new row.
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
    Logger.debug("ChannelProvider: update");
    // Implement this to handle requests to update one or more rows.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    Logger.debug("ChannelProvider: delete");
    // Implement this to handle requests to delete one or more rows.
    throw new UnsupportedOperationException();
  }

  @Nullable
  @Override
  public String getType(@NonNull Uri uri) {
    Logger.debug("ChannelProvider: getType");
    // Only the two channel URIs have a type, so search URIs and anything else fall through to the
    // exception.
    switch (uriMatcher.match(uri)) {
      case CHANNELS -> {
        return SearchContract.ChannelContract.dirMimeType;
      }
      case CHANNEL_ID -> {
        return SearchContract.ChannelContract.itemMimeType;
      }
    }
    throw new UnsupportedOperationException("Unknown uri: " + uri);
  }
}
