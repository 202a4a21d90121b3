package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on its worker thread and reports each result
 * as a local broadcast. The status is also stored in shared preferences so the static
 * isLoadingOrExpanding, isSavingOrExpanding and isExpanding helpers can poll it without a service
 * instance.
 */
public class Audio380098_PlaylistManager extends IntentService
{
  public Audio380098_PlaylistManager()
  {
    // This name is used for the worker thread.
    super("Audio380098_PlaylistManager");
  }
  
  
  //The status of the PlaylistManager
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  
  //The PlaylistLoader is used to load and save the playlist so we need something
  //to hold a reference to it so we can cancel it
  private volatile Playlist.PlaylistLoader loader;
  
  //The PlaylistExpander is used to expand the playlist, kept so it can be cancelled
  private volatile Playlist.PlaylistExpander expander;
  
  //Set when a cancel request arrives
  private volatile boolean cancelled;
  
  //Local broadcaster for results and errors
  private LocalBroadcastManager broadcaster;
  
  //The playlist that we loaded or built
  private static Playlist currentPlaylist;
  
  //The PlaylistManager listens for four actions - load, expand, save and cancel
  protected static final String ACTION_PREFIX = "com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.";
  protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  //Broadcast actions for the results
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell NOT_FOUND, STALE and
   * ERROR_LOADING apart.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when
   * non-null.
   */
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  //Intent extras - these don't share the action prefix.
  //The filename to load or save
  public static final String EXTRA_FILENAME = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME";
  
  //The maximum age of a loaded playlist in milliseconds
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  //So that we can broadcast what the status was when there was an error
  public static final String EXTRA_STATUS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS";
  
  //The ID of the playlist
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID";
  
  //Android string array resource ids used to expand the playlist
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID"; //int
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID"; //int
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //int
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //int
   
  //Save the playlist after expanding it
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  
  //Builds an intent that loads the given playlist file
  static Intent createLoadIntent(Context ctx , String filename )
  {
    Intent loadIntent = new Intent( Audio380098_PlaylistManager.ACTION_LOAD , 
                                  null , 
                                  ctx , 
                                  Audio380098_PlaylistManager.class );
    
    //Specify the filename to load
    loadIntent.putExtra( EXTRA_FILENAME , filename );
    
    // Zero turns the age check off, because loadPlaylist only checks when maxAge > 0. Without this
    // extra, onHandleIntent would use its one-day default.
    loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS , 0L );
    
    return loadIntent;
  }
  
  
  
  
  /**
   * Returns null when cancelled, failed, stale, missing or unreadable; the status set here tells
   * which. The loader is kept in a field so onStartCommand and onDestroy can cancel it.
   */
  private Playlist loadPlaylist( String filename, long maxAge )
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      try
      {
        // Age is measured from before the load starts, not after it ends.
        long startTime = System.currentTimeMillis();
        
        loader.load( this , filename );
        
        //Did we get cancelled?
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // E.g. start 1,000,000 and last modified 900,000 give 100,000 ms, which is fresh for a
          // max age of 86,400,000. A negative diff means the file is newer than the start time,
          // and that counts as stale.
          long ageDiff = (startTime - loader.timestamp);
          
          //Is it too old to be useful?
          if ((maxAge > 0) && ((ageDiff < 0) || (ageDiff > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
          
            // Parsed only after the cancel, failure and age checks pass, so a stale file is never
            // parsed.
            playlist = loader.getPlaylist( this );

            setStatus( PlaylistStatus.FRESH );

            // AudioService hears of the playlist before the LOADED broadcast is sent.
            AudioService.onPlaylistLoaded( playlist );
          } //if-else the playlist is too old to use
        } //if the loader finished correctly
        else if (loader.hasFailed())
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
        }
      } //try
      catch (FileNotFoundException noFile)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // NOT_FOUND.
        setStatus( PlaylistStatus.NOT_FOUND );
      } //try-catch the file load
      catch (IOException loadErr)
      {
        loadErr.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      } //try-catch the file load
    } //if loader wasn't null
    
    return playlist;
  }
  
  
  
  
  //Return the ACTION_PREFIX String
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  
  
  
  //Set the current playlist
  static void setCurrentPlaylist( Playlist newCurrentPlaylist )
  {
    currentPlaylist = newCurrentPlaylist;
  }
  
  
  
  
  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast, with
   * nothing written. The SAVING status stops onDestroy from cancelling the write.
   */
  private void savePlaylist( Playlist playlist, String outputFilename )
  {
    if ((playlist == null) || (outputFilename == null) || ("".equals(outputFilename)))
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      
      broadcastError( outputFilename , null );
    } //if we can't save
    else
    {
      setStatus( PlaylistStatus.SAVING );
      
      // Replaces the field so a cancel request reaches this save.
      loader = new Playlist.PlaylistLoader(playlist);
      
      if (loader == null)
      {
        return;
      }
      
      try
      {
        loader.save( this , outputFilename );
        
        setStatus( PlaylistStatus.SAVED );
        
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILENAME , outputFilename );
        
        broadcaster.sendBroadcast( broadcastIntent );
      } //try
      catch (IOException saveErr)
      {
        saveErr.printStackTrace();
        setStatus( PlaylistStatus.ERROR_SAVING );
        
        broadcastError( outputFilename , null );
      } //try-catch the file save
    } //if-else we can save the playlist
  }
  
  
  
  
  //Keeps the status in memory and in preferences so the static methods can read it
  private void setStatus( PlaylistStatus newStatus )
  {
    // The field feeds broadcastError and onDestroy; the preference copy is for the static readers.
    status = newStatus;
    
    // This file name and key must match readStatus.
    SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev759478.app844942.Audio380098.PlaylistManager" , MODE_PRIVATE );
    
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      
      if (prefsEdit != null)
      {
        prefsEdit.putString( "STATUS" , newStatus.name() );
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        prefsEdit.commit();
      } //if we got an editor
    } //if shared preferences aren't null
  }
  
  
  
  
  /**
   * Reads the status field, so setStatus must be called before this.
   */
  private void broadcastError( String filename, String playlistId )
  {
    Intent errBroadcast = new Intent();
    
    errBroadcast.setAction( BROADCAST_ERROR );
    errBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
    errBroadcast.putExtra( EXTRA_STATUS , status.name() );
    
    if (filename != null)
    {
      errBroadcast.putExtra( EXTRA_FILENAME , filename );
    }
    
    if (playlistId != null)
    {
      errBroadcast.putExtra( EXTRA_PLAYLIST_ID , playlistId );
    }
    
    broadcaster.sendBroadcast( errBroadcast );
  }
  
  
  
  
  //Polls the saved status to see if the playlist is being expanded
  static boolean isExpanding( ContextWrapper wrapper )
  {
    return (readStatus( wrapper ) == PlaylistStatus.EXPANDING);
  }
  
  
  
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  
  
  
  //Polls the saved status to see if the playlist is being loaded or expanded
  static boolean isLoadingOrExpanding( ContextWrapper wrapper )
  {
    PlaylistStatus currentStatus = readStatus( wrapper );
    
    return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
  }
  
  
  
  
  //Polls the saved status to see if the playlist is being saved or expanded
  static boolean isSavingOrExpanding( ContextWrapper wrapper )
  {
    PlaylistStatus currentStatus = readStatus( wrapper );
    
    return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
  }
  
  
  
  
  //Reads the current status from preferences, UNKNOWN if none was saved
  private static PlaylistStatus readStatus( ContextWrapper wrapper )
  {
    //Assume unknown
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    // Must match the file name used in setStatus.
    SharedPreferences prefs = wrapper.getSharedPreferences( "com.mivorio.dev759478.app844942.Audio380098.PlaylistManager" , MODE_PRIVATE );
    
    if ((prefs != null) && (prefs.contains( "STATUS" )))
    {
      // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
      // constant.
      result = PlaylistStatus.valueOf( prefs.getString( "STATUS" , PlaylistStatus.UNKNOWN.name() ) );
    } //if the status is in prefs
    
    return result;
  }
   
  
  
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Created here so it exists before any onHandleIntent call.
    broadcaster = LocalBroadcastManager.getInstance( this );
  }
  
  
  
  
  @Override
  public void onDestroy()
  {
    //Cancel the loader if it's running and we're not saving the playlist
    if ((status != PlaylistStatus.SAVING) && 
        (loader != null) && ((loader.isRunning()) || (loader.isPending())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    } //if we're not saving the playlist and the loader is running at all
    
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
    {
      expander.cancel();
    } //if the expander is running
    
    super.onDestroy();
  }
  
  
  
  
  @Override
  protected void onHandleIntent( Intent intent )
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
        if (ACTION_LOAD.equals( action ))
        {
          setStatus( PlaylistStatus.LOADING );
          
          String filename = intent.getStringExtra( EXTRA_FILENAME );
          
          // Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is missing.
          long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS , 86400000L );
          
          if ((filename == null) || ("".equals(filename)))
          {
            setStatus( PlaylistStatus.ERROR_LOADING );
            
            broadcastError( filename , null );
            
            return;
          } //if filename was blank
          
         
          Playlist playlist = loadPlaylist( filename , maxAge );
          
          // The cancelled flag is only ever set, so once a cancel arrives every later load in this
          // instance also reports CANCELLED_LOADING.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            
            broadcastError( filename , null );
          } //if we were cancelled
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              
              broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              
              // Set before broadcasting so receivers can call getCurrentPlaylist straight away.
              currentPlaylist = playlist;
              
              broadcastIntent.putExtra( EXTRA_FILENAME , filename );
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
              
              broadcaster.sendBroadcast( broadcastIntent );
            } //if the playlist isn't null
          } //if-else the playlist was loaded or not
          else
          {
            Intent broadcastIntent = new Intent();
              
            broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            
            broadcastIntent.putExtra( EXTRA_STATUS , status.name() );
            broadcastIntent.putExtra( EXTRA_FILENAME , filename );
            
            broadcaster.sendBroadcast( broadcastIntent );
          } //if-else we were cancelled or the playlist is null
        } //if we're loading a playlist
        else if (ACTION_EXPAND.equals( action ))
        {
          // Works on currentPlaylist, so a load or setCurrentPlaylist must come first.
          setStatus( PlaylistStatus.EXPANDING );
          
          //Get the current playlist
          Playlist playlist = currentPlaylist;
          
          if (playlist == null)
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            
            broadcastError( null , null );
            
            return;
          } //if there's no playlist to expand
          
          String rootPlaylistId = playlist.id;
          
          //Resource ids of the string arrays to expand the playlist from
          int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID , 0 );
          int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID , 0 );
          int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID , 0 );
          int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID , 0 );
          
          String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
          
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(playlistFilename)) && (intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING , false )));
          
          Playlist.PlaylistExpander builder;
          
          Playlist expandedPlaylist;
          
          if (cancelled)
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            
            broadcastError( null , rootPlaylistId );
            
            expandedPlaylist = null;
            
            return;
          } //if someone wants us to cancel
          else if (playlist == null)
          {
            expandedPlaylist = null;
          }
          else
          {
            Resources resources = getResources();
            
            if (resources != null)
            {
              // Stored in the expander field as well so onStartCommand and onDestroy can cancel
              // it.
              builder = expander = new Playlist.PlaylistExpander( playlist.id , playlist.path );
              
              if (builder != null)
              {
                String[] playlistItems = resources.getStringArray( filesResId );
                
                String[] playlistTitles = resources.getStringArray( titlesResId );
                
                String[] playlistDescriptions = resources.getStringArray( descriptionsResId );
                
                String[] playlistTypes = resources.getStringArray( trackTypesResId );
                
                //Supply the other fields of the playlist to the builder
                builder.loadMode = playlist.loadMode;
                // Fields other than the items are copied unchanged from the source playlist.
                builder.shuffleMode = playlist.shuffleMode;
                builder.repeatMode = playlist.repeatMode;
                builder.ownerClassName = playlist.ownerClassName;

                expandedPlaylist = builder.addTracks( playlistItems , playlistTitles , playlistDescriptions , playlistTypes ).build();
              } //if builder wasn't null
              else
              {
                expandedPlaylist = null;
              }
            } //if resources wasn't null
            else
            {
              expandedPlaylist = null;
            }
          } //if playlist wasn't null
          
          //Don't return anything if the expander was cancelled
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            
            broadcastError( null , rootPlaylistId );
          } //if the expander was cancelled
          else
          {
            if (expandedPlaylist != null)
            {
              setStatus( PlaylistStatus.EXPANDED );

              // AudioService is told before currentPlaylist is replaced and before the broadcast.
              AudioService.onPlaylistExpanded( playlist );

              if (expandedPlaylist != null)
              {
                //Broadcast that the playlist was expanded
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                
                // Replaced before broadcasting so receivers read the expanded playlist.
                currentPlaylist = expandedPlaylist;

                //Add the playlist ID
                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID , expandedPlaylist.id );

                broadcaster.sendBroadcast( broadcastIntent );
              } //if there's an expanded playlist
              
              //Save the expanded playlist if that was asked for
              if (saveAfterExpanding)
              {
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and SAVED or ERROR_SAVING.
                savePlaylist( expandedPlaylist , playlistFilename );
              } //if we should save
            }
            else
            {
              setStatus( PlaylistStatus.ERROR_EXPANDING );
            
              broadcastError( null , rootPlaylistId );
            } //if-else there's a playlist to return
          } //if-else wasn't cancelled
        } //if the playlist expander has been called
        else if (ACTION_SAVE.equals( action ))
        {
          setStatus( PlaylistStatus.SAVING );
          
          // After an expand this holds the expanded playlist.
          Playlist playlist = currentPlaylist;
          
          String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
          
          savePlaylist( playlist , playlistFilename );
        } //if the playlist saver has been called
        else if (ACTION_CANCEL.equals( action ))
        {
          //Cancelling is handled in onStartCommand
        }
    } //if the intent isn't null
  }
  
  
  
  
  //Handles CANCEL straight away rather than waiting in the intent queue
  @Override
  public int onStartCommand( Intent intent , int flags , int startID )
  {
    // This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
    // cancel can only take effect here.
    if (intent != null)
    {
      String action = intent.getAction();
      
        if (ACTION_CANCEL.equals( action ))
        {
          cancelled = true;
          
          if (loader != null)
          {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          } //if there is a loader available
          
          if (expander != null)
          {
            expander.cancel();
          } //if there's an expander 
          
          // Stopping leads to onDestroy, which cancels whatever is still running except a save.
          stopSelf();
        } //if someone wants to cancel whatever the service is up to
    } //if we have a valid intent for the action
    
    // The super call queues the intent for onHandleIntent, where CANCEL does nothing.
    return super.onStartCommand( intent , flags , startID );
  }
  
}
