import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every instance shares one player, one queue and one set of track names.
 */
class SoundPlayer {

  private static MIDlet midlet;
  private static boolean soundEnabled;
  private static int amrCount;
  private static int midiCount;
  private static int currentTrack;
  private static Player player;
  private static PlayerListener listener;
  private static String[] resourceNames;
  private static boolean stopRequested = false;
  private static boolean idle = true; // tells when no active audio is present
  public static boolean toneAvailable = true; // tells if Manager.playTone() is supported
  private static int[] queue;   // tracks waiting to be played

  /**
   * Number of valid entries at the front of queue, from 0 to 4.
   */
  private static int queueSize; // max size of the playlist is 4 tracks

  public SoundPlayer(MIDlet m) {
    midlet = m;
    currentTrack = -1;
    amrCount = 0;
    midiCount = 0;
    
    soundEnabled = true; // initialize the sound packet as enabled
  }
  
  /**
   * Enables or disables sound playback.
   * While disabled, new tracks are not enqueued.
   *  
   * @param bool true to enable sound, false to disable it
   */
  public static void setSoundEnabled(boolean bool) {
    soundEnabled = bool;
  }

  
  
  /**
   * Returns the current sound state. If sound is enabled or disabled.
   */
  public static boolean isSoundEnabled() {
    return soundEnabled;
  }  
  

  
  /**
   * Loads and builds resource names to load.
   * This function creates the filenames for the audio files based on tracknames.
   * @param amrNames amr filenames
   * @param amrCount number of amr files
   * @param midiNames midi filenames
   * @param midiCount number of midi files 
   */
  public static void loadResourceNames(String[] amrNames, int amrCount, String[] midiNames, int midiCount) {
  	try {
    // AMR tracks take indices 0 to amrCount-1 and MIDI tracks follow them, so MIDI track 2 with 3
    // AMR files is index 5.
    resourceNames = new String[amrCount + midiCount]; 
    // Calling this again replaces the queue but leaves queueSize unchanged.
    queue = new int[4]; // max size of the playlist is 4 tracks
  
    for(int t = 0; t < amrCount; t++) {
        resourceNames[t] = new StringBuffer().append("/").append(amrNames[t]).append(".amr").toString();
    }
  
    for(int t = 0; t < midiCount; t++) {
        resourceNames[amrCount + t] = new StringBuffer().append("/").append(midiNames[t]).append(".mid").toString();
    }
    
    // The counts are stored only after both loops finish, so if a name array is too short the
    // exception leaves the previous counts in place.
    SoundPlayer.amrCount = amrCount;
    SoundPlayer.midiCount = midiCount;
  
	} catch (Exception e) { }
  }
  

  
  /**
   * Returns true if there is at least one midi track present.
   * Returns false otherwise.
   * @return boolean
   */
  public static boolean hasMidi() {
  	if (midiCount > 0) return true;
    else return false;
  }
  
  /**
   * Enqueues the choosen amr track to the internal enqueing list.
   * If sound is disabled this function has no effect.
   * @param track track to be queued
   */
  public static void queueAmr(int track, boolean loop) {
  	  if (track >= 0 &&  track < amrCount) enqueue(track, loop);
  }  
  
  /**
   * Enqueues the choosen midi track to the internal enqueing list.
   * If sound is disabled this function has no effect.
   * @param track track to be queued
   */
  public static void queueMidi(int track, boolean loop) {
    // Shifts the MIDI index past the AMR entries to match the layout of resourceNames.
    if(track >= 0 &&  track < midiCount) enqueue(track + amrCount,loop);  	
  }
  
  
  
  /**
   * Requests the player to stop currently playing track.
   * The player is released on the next call to playNext().
   */
  public static void requestStop() {
    stopRequested = true;
    idle = false;
  }
  
  public static void stopPlayback() {
    if (player != null) { 
      try { 
      	player.stop(); 
      	player.close();
        player.removePlayerListener(listener);
      } catch (Exception e) { } 
    }
    player = null;
    stopRequested = false;
    idle = true;
    queueSize = 0;
    // Leaves a stop pending with idle false, so the next playNext only clears the player again and
    // returns without starting a queued track.
    requestStop();
  }
  
  
  private static void enqueue(int track, boolean loop) {
    if(soundEnabled == false) return;
    // A full queue silently drops the new track.
    if (queueSize < 4) {
    	 if (queueSize != 0) {
    	   // skip the track if it is already the last one in the queue
    	   if ( queue[queueSize - 1] != track) {
    	   	 queue[queueSize] = track;	   	 
  	  	   queueSize++;
    	   }
       } else { 	
 	  	   queue[queueSize] = track;
	  	   queueSize++;
	  	 }
    }  	
  }
  

  
  public static void playNext() {
    // if a stopPlayback() was requested
    if (stopRequested && !idle) {
      if (player != null) {
      	try { player.stop(); player.close(); player.removePlayerListener(listener); } catch (Exception e) {} 
      }
      player = null;
      stopRequested = false;
      idle = true;
      return;
    }
    
  	// return if no track is waiting to be played
  	// or if sound is currently playing already   	
  	if (queueSize <= 0 || !idle) return;
  	
  	// Pops the head of the queue and shifts the rest down one slot to keep the order first in,
  	// first out.
  	int track = queue[0];
  	if (queueSize > 1) { 
  	  for (int i = 1; i < queueSize; i++) {
  	  	queue[i - 1] = queue[i];
  	  }
  	}
  	queueSize--;
  	
  	if (track < amrCount) {
  	  try {   	
        // idle is cleared before the player is created; if creation or start throws, the catch sets
        // it again, so later tracks still start.
        idle = false;
        player = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[track]),"audio/amr");
        listener = new PlayerListener() {
          // The listener runs on a media thread and reaches the shared state through the static
          // accessors.
          public void playerUpdate(Player player, String event, Object data) {
            try {               
              if (event.equals(PlayerListener.END_OF_MEDIA) ) {
                try { player.stop(); player.close();  } 
                catch (Exception e) { }
                // A stopped track's late end must not reset a newer track's player.
                if (getPlayer() == player) {
                  setPlayer(null);
                  setIdle(true);
                  setStopRequested(false);
                }
              }
            } catch (Exception e) { } 
          }
        };
        player.addPlayerListener(listener);
        player.prefetch();
        player.start();
        currentTrack = track;
      } catch (Exception e) { idle = true; }
    } else {
      try {
        idle = false;
        player = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[track]),"audio/midi");
        listener = new PlayerListener() {
          public void playerUpdate(Player player, String event, Object data) {
            try {               
              if (event.equals(PlayerListener.END_OF_MEDIA)) {
                try { player.stop(); player.close(); }
                catch (Exception e) { }
                if (getPlayer() == player) {
                  setPlayer(null);
                  setIdle(true);
                  setStopRequested(false);
                }
              }
            } catch (Exception e) { } 
          }
        };
        player.addPlayerListener(listener);
        player.prefetch();
        player.start();
        currentTrack = track;
      } catch (Exception e) { idle = true; }
    }  
  	
  }
  
  public static void restart() {
  // release current track if there is any
    if (player != null) {
      try { player.close(); player.removePlayerListener(listener); } catch (Exception e) { }
      player = null;
      idle = true;
      System.gc();
    }

    // attempt to check if sound is supported    
    toneAvailable = true;
    try {
      // Zero-length silent tone used as a check; an exception marks tones and sound as
      // unavailable.
      Manager.playTone(0,1,0);
    } catch (Exception e) {
      toneAvailable = false;
    }
    //re-queue the last played midi track
    if (toneAvailable && soundEnabled && currentTrack >= amrCount) {
  	  // Replaces any queued tracks with the last MIDI track alone.
  	  queue[0] = currentTrack;
  	  queueSize = 1;
  	  idle = true; // for prepared and ready to play track
	} 
  }

  static Player getPlayer() { return player; }
  static Player setPlayer(Player p) { player = p; return p; }
  static boolean setIdle(boolean i) { idle = i; return i; }
  static boolean setStopRequested(boolean st) { stopRequested = st; return st; }



}
