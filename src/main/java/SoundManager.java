import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener
{
	// Sound Flags
	// 0x80 create each player on demand (set when a wav, mp3 or amr sound is present)
	// 0x20 release player before playing another sound
	// 0x10 prefetch player (used more internally)
	// 0x04 start sound in a thread
	// 0x02 prefetch preloaded players
	
	public static int loopCount;
	public static int flags;
	public static boolean switching = false;	// used if sounds are switched in another sound thread
	
	public static int lastIndex = -1;

	public static Player[] players;
	public static Player currentPlayer;

	public static byte[] soundMap;
	public static byte[] mediaTypes;

	public static byte mapLength;
	public static byte soundCount;
	
	public static String mediaType = "0";
	
	public int currentIndex = -1;
	public int prefetchedIndex = -1;
	
	public static int soundVolume = 100;
	
	
	// Background music
	
	public static Player bgmPlayer;
	public static int bgmVolume = 100;
	public static boolean bgmPlaying = false;
	public static boolean muted = false;
	public static String bgmName = null;
	private static boolean bgmLoop;
	
	public static boolean isPlaying = false;
	public static long playStartTime = 0;
	public static boolean playRequested = false;
	
	long timestamp=0;
	
	/**
	 * /s.map holds a length byte, that many map bytes, a count byte, then that many media type
	 * bytes. For example, 2,0,0,1,6 maps two sound indexes to resource "/0", which is MIDI. A
	 * length or count above 127 reads as negative, so the array allocation throws and loading
	 * stops here.
	 */
	public SoundManager()
	{
		try
		{
			// Open the sound map file
			InputStream mapStream = GameController.openStream("/s.map");
			
			// Load the sound map
			mapLength = (byte)mapStream.read();
			soundMap = new byte[mapLength];
			for (int i = 0; i < mapLength; i++)
				soundMap[i] = (byte)mapStream.read();

			// Load the sound info
			soundCount = (byte)mapStream.read();
			mediaTypes = new byte[soundCount];
			for (int i = 0; i < soundCount; i++)
				mediaTypes[i] = (byte)mapStream.read();

			mapStream.close();
			mapStream = null;
		}
		catch (Exception ex)
		{
			return;
		}

		// check if any sound needs its player created on demand
		for (int i=0;i<soundCount;i++)
		{
			if (mediaTypes[i]==7 || mediaTypes[i]==8 || mediaTypes[i] ==9) // wav, mp3, amr
			{
				// As soon as one sound is wav, mp3 or amr, every sound is created on demand, and
				// bit 0x08 is cleared.
				flags |= 0x80; flags &= ~8;
				break;
			}
		}

		// Players are preloaded only in that case. Otherwise players stays null, and the other
		// methods test for that.
		if ((flags&0x80)==0)
		{
			players = new Player[soundCount];
			System.err.println("preload all sounds");

			for (int i = 0; i < soundCount; i++)
			{
				selectMimeType(i);
				try
				{   InputStream dataStream = GameController.openStream("/" + Integer.toString(i));
					players[i] = Manager.createPlayer(dataStream,mediaType);
					players[i].realize();
					dataStream = null;
					players[i].addPlayerListener(CGame.canvas);
					if ( (flags&2)!=0) { players[i].prefetch(); }
				}
				catch (Exception ex)
				{	GameController.traceDebug("SoundPlayer createPlayer/realize error");
					GameController.traceDebug("SoundPlayer createPlayer/realize error\n"+ex.getMessage());
					// After a failure, the later entries stay null and playSound ignores them.
					return;
				}
			}
			System.err.println("preload all sounds done");
		}
		loopCount = GameScreen.soundLoops;
	}

	
	/**
	 * The volume is clamped to 0..100. With no player, only the value is stored for the next
	 * playBgm.
	 */
	public static void setBgmVolume(int volume)
	{
		bgmVolume = volume;
		if (bgmVolume > 100)
			bgmVolume = 100;
		else if (bgmVolume < 0)
			bgmVolume = 0;
		try
		{	VolumeControl vc;
			
			// Set the player's volume
			if ((vc = (VolumeControl)bgmPlayer.getControl("VolumeControl")) != null)
				vc.setLevel(bgmVolume);
		}
		catch (Exception e) { }
	}

	public static int getBgmVolume()
	{
		return bgmVolume;
	}
	
	public static void pauseBgm()
	{
		System.err.println("pauseBGMusic");
		try
		{
			// Pausing releases the player completely, so resuming has to recreate looping music.
			stopBgm(0);
			bgmPlaying = false;
		}
		catch (Exception ex) { System.err.println("pauseBGMusic ex " + ex.toString());}
	}
	
	public static void resumeBgm()
	{
		System.err.println("resumeBGMusic");
		try
		{   if ( bgmPlayer==null && bgmLoop)
			{	playBgm(bgmName, 0, bgmLoop); // restart looping music when the player was released
			}
			else { bgmPlayer.start(); }
			bgmPlaying = true;
		}
		catch (Exception ex)  {  }
	}
	
	public static void stopBgm(int param)
	{
		System.err.println("stopBGMusic");
		try
		{
			if (bgmPlayer != null)
			{ 
				bgmPlayer.stop();
				Thread.yield();
				bgmPlayer.deallocate();
				bgmPlayer.close();
				bgmPlayer = null;
			}
		}
		catch (Exception ex) { System.err.println("stopBGMusic ex " + ex.toString());  }
		bgmPlaying = false;
	}
	
	public static void playBgm(String name, int volume, boolean loop)
	{
		bgmLoop = loop;
		stopBgm(0);
		
		// The name is kept even when sound is disabled, so it can be resumed later.
		bgmName = name;
		if (Settings.soundDisabled)
		{	return ;
		}
		
		try
		{
			// A name without a known extension is played as MPEG.
			String mediaType = "audio/mpeg";
			
			// Pick the MIME type from the file extension
			int index = name.lastIndexOf('.');
			if (index != -1)
			{
				String extension = name.substring(index + 1).toLowerCase();
				if (extension.compareTo("mp3") == 0)
					mediaType = "audio/mpeg";
				else if (extension.compareTo("wav") == 0)
					mediaType = "audio/x-wav";
				else if (extension.compareTo("mid") == 0 ||
					extension.compareTo("midi") == 0)
					mediaType = "audio/midi";
				else if (extension.compareTo("amr") == 0)
					mediaType = "audio/amr";
			}

			bgmPlayer = Manager.createPlayer(GameController.openStream(name), mediaType);
			bgmPlayer.realize();
			bgmPlayer.prefetch();

			if (loop)
				bgmPlayer.setLoopCount(50000);
			else
				bgmPlayer.setLoopCount(1);
			// This reapplies the stored volume to the new player.
			setBgmVolume(bgmVolume);
			bgmPlayer.start();
			bgmPlaying = true;
		}
		catch (Exception ex)
		{
			System.err.println("bg play exception " + ex.toString());
		}
	} // playBgm


	// Select the MIME type of the sound based on the media type.
	private void selectMimeType(int index)
	{
		System.err.println("media int " +mediaTypes[index]);
		switch(mediaTypes[index])
		{
		case 3: mediaType = "audio/x-tone"; break;
		case 6: mediaType = "audio/midi"; break;
		case 7: mediaType = "audio/x-wav"; break;
		case 8: mediaType = "audio/mpeg"; break;
		case 9: mediaType = "audio/amr"; break;
		}
	}
	
	public static boolean isSoundPlaying(int index)
	{
		// In preload mode, the index selects its own player. Otherwise the shared current player
		// is checked.
		Player player = currentPlayer;
		if (players != null && index >= 0 && index < mapLength) // player mode
			player = soundMap[index] >= 0 && soundMap[index] < players.length ? players[soundMap[index]] : null;

		if (player == null) { return false; }
		
		try
		{
			if (player != null && player.getState()==Player.STARTED)
			{ isPlaying=true;
			}
		}
		catch (Exception ex) { }
		
		// Only single-play sounds can go back to not playing. For the first second after a start,
		// isPlaying keeps its value even if the player is not yet STARTED. For example, a state
		// check 500 ms after starting still reports true; after 1000 ms a stopped player reports
		// false.
		if (isPlaying && loopCount == 1)
		{	if ((System.currentTimeMillis() - playStartTime) > 1000)    // Delay of one second to make sure the sound has really stopped
			{	try
				{
					if (player.getState() != Player.STARTED) { isPlaying = false; }
				}
				catch (Exception ex) {isPlaying = false; } // Unexpected exception will reset the playing state
			}
		}
		return isPlaying;
	}
	
	public void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.END_OF_MEDIA)
		{
			// A pending play request or a looping sound keeps isPlaying true.
			if (! playRequested && loopCount==1 ) { isPlaying = false; }
		}
		else if (event == PlayerListener.STARTED)
		{	playRequested = false;
			isPlaying = true;
			playStartTime = System.currentTimeMillis();
		}
	}
	
	
	public void playSound(int index)
	{
		if (soundCount == 0)
			return ;
		if (index >= mapLength) { return ; }
		if (switching ) { return ; } // do not do sounds if we are in the middle of realizing it  in another thread
		
		if (index < 0)
		{ 	if ( currentIndex >=0 ) { stopSound(-1); }
			return ;
		}
		
		int soundIndex = soundMap[index];
		// A map entry outside the loaded sounds is ignored.
		if (soundIndex < 0 || soundIndex >= soundCount) { return; }

		// don't do sound if there is no  player (preloading) yet
		if (((flags & 0x80) == 0) && (players == null || players[soundIndex] == null)) { return ; }

		if (currentPlayer != null)
		{
			stopPlayer(currentPlayer);
			if ((flags & 0x80) != 0)
			{
				releaseCurrentPlayer(soundIndex);
			}
			else if ((flags >= 0x20))
			{
				if ( (flags&0x40)!=0) { }
				stopSound(-1);
				// The player is kept only if it is the one already prefetched for the coming
				// sound.
				if ((flags & 0x20)!=0 && prefetchedIndex != soundIndex)
				{	releaseCurrent(); }
			}
		}

		lastIndex = -1;
		// isPlaying is set before the player starts, so isSoundPlaying reports true before the
		// STARTED event. playRequested stops an END_OF_MEDIA from the player just stopped from
		// clearing it.
		isPlaying = true;
		playRequested = true;
		playStartTime = System.currentTimeMillis();

		if ( (flags&4)==0) { startPlayer(soundIndex) ; } else
		{
			// This is set before the thread starts, so playSound ignores new requests until
			// startPlayer finishes.
			switching = true;
			new SoundThread(soundIndex, this).start();
		}
	}

	public void startPlayer(int index)
	{
		try
		{
			if ((flags & 0x80) != 0)
			{
				stopPlayer(currentPlayer);
				// If the same sound repeats, the existing player is reused instead of being
				// recreated, unless MicroEmulator closed it at the end of its media.
				if (index != currentIndex || currentPlayer.getState() == Player.CLOSED)
				{	try
					{
						if (currentPlayer != null)
						{		currentPlayer.close();
								currentPlayer.deallocate();
								currentPlayer = null;
						}
					}
					catch (Exception ex2) { }
					
					// playSound has already mapped the index to its sound.
					selectMimeType(index);
					
					InputStream dataStream = GameController.openStream("/" + Integer.toString(index));
					
					System.err.println("mediaType " + mediaType);

					currentPlayer = Manager.createPlayer(dataStream, mediaType);
					if (currentPlayer == null) { isPlaying = false; switching = false; return; }
					currentPlayer.realize();
				}
			}
			else
			{
				// A preloaded player closed at the end of its media is made again.
				if (players[index].getState() == Player.CLOSED)
				{	selectMimeType(index);
					players[index] = Manager.createPlayer(GameController.openStream("/" + Integer.toString(index)), mediaType);
					players[index].realize();
				}
				currentPlayer = players[index];
			}
			
			if(currentPlayer==null)
			{
			  isPlaying = false;
			  return;
			}
			
			// A reused player has its listeners already; they are removed first so that none is
			// added twice.
			currentPlayer.removePlayerListener(CGame.canvas);
			currentPlayer.removePlayerListener(this);
			currentPlayer.addPlayerListener(CGame.canvas);
			currentPlayer.addPlayerListener(this);
			
			if (( ( flags&0x10)!=0) && prefetchedIndex != index)
			{ currentPlayer.prefetch();
			  prefetchedIndex  = index;
			}
			VolumeControl vc;
			// Set the player's volume
			if ((vc = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null)
				vc.setLevel(soundVolume);
			// The rewind comes before setLoopCount: MicroEmulator's WAV player already starts in
			// setLoopCount, and seeking it while it runs stops it at once.
			try
			{
				// This rewinds a reused player. Players that cannot seek still start.
				currentPlayer.setMediaTime(0);
			}
			catch (Exception ex1) { }
			loopCount = GameScreen.soundLoops;
			// A soundLoops value of -1 means loop, approximated by 50000 repeats.
			if (loopCount==-1) { loopCount = 50000; }
			currentPlayer.setLoopCount(loopCount);
			currentPlayer.start();
			currentIndex = index;
		}
		catch(Exception ex2)
		{
		  isPlaying = false;
		  ex2.printStackTrace();
		}
		// Clearing this lets playSound accept sounds again after a threaded start.
		switching = false;
	}
	
	public void stopSound(int index)
	{
		try
		{
			// This remembers the stopped sound in lastIndex.
			lastIndex = currentIndex;
			stopPlayer(currentPlayer);
			currentIndex = -1;
		}
		catch (Exception ex)
		{
		}
	}
	
	public void releaseCurrent()
	{
		try
		{
			if (currentPlayer != null)
			{
				currentPlayer.deallocate();
			}
			currentIndex = -1;
		}
		catch (Exception ex) { }
	}
	
	public void releaseCurrentPlayer(int soundIndex)
	{
		try
		{
			if(soundIndex!=currentIndex)
			{
				// The player is closed only when a different sound follows, so a repeat can reuse
				// it.
				currentPlayer.close();
				currentPlayer = null;
				currentIndex = -1;
			}
		}
		catch (Exception ex)
		{	ex.printStackTrace();
		}
	}
	
	public void stopPlayer(Player player)
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.setMediaTime(0);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	public void stopAll()
	{
		stopPlayer(currentPlayer);
		if (players == null)
			return;
		
		// soundCount equals players.length whenever players exists.
		for (int i = 0; i < soundCount; i++)
			stopPlayer(players[i]);
	}
	
	public static void setSoundVolume(int volume)
	{
		soundVolume = volume;
		if (soundVolume > 100)
			soundVolume = 100;
		else if (soundVolume < 0)
			soundVolume = 0;
		
		// Set volume for current player
		try
		{	VolumeControl vc;
			
			// Set the player's volume
			if ((vc = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null)
				vc.setLevel(soundVolume);
		}
		catch (Exception e) { }
		
		if (players == null)
			return;
		
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				try
				{	VolumeControl vc;
					
					// Set the player's volume
					if ((vc = (VolumeControl)players[i].getControl("VolumeControl")) != null)
						vc.setLevel(soundVolume);
				}
				catch (Exception e) { }
			}
		}
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public static void setFlags(int newFlags)
	{
		flags = newFlags;
	}
	
	public void closeAll()
	{
		try
		{
			// Close the current sound player
			if(currentPlayer!=null)
			{	currentPlayer.close();
				currentPlayer = null;
			}
		}
		catch (Exception e){}
		if (players == null)
			return;
		
		try
		{
			for (int i = 0; i < players.length; i++)
			{
				if (players[i] != null)
				{
					players[i].close();
					players[i] = null;
				}
			}
		}
		catch (Exception e)
		{
			GameController.traceDebug("FAILURE in SoundPlayer.closeSounds()");
		}
	}
};
