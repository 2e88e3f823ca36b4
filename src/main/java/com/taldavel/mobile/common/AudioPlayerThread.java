/*
 * Plays a byte array of audio by writing it to tempfile.3gp under the app's files directory and
 * handing the file descriptor to a MediaPlayer. run() only prepares and starts the player.
 * onCompletion later releases it, deletes the file and notifies the delegate. stopPlaying is
 * synchronized with the start step and uses _stopRequested so that a Stop arriving before start()
 * prevents playback. getDuration uses the same temporary file to measure audio without playing it.
 */
package com.taldavel.mobile.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.taldavel.mobile.util.LogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioPlayerThread extends Thread implements MediaPlayer.OnCompletionListener
{
  /**
   * AudioRecorderThread uses the same file name under getFilesDir, so recording and playback share
   * one path.
   */
  private static String _filename = "tempfile.3gp";
  private byte[] _bytes;
  private AudioPlayerThreadDelegate _delegate;
  private Context _context;
  private volatile MediaPlayer _player;
  private boolean _stopRequested;

  AudioPlayerThread(Context context, byte[] bytes, AudioPlayerThreadDelegate delegate)
  {
    _context = context;
    _bytes = bytes;
    _delegate = delegate;
  }

  /**
   * Returns the duration in milliseconds reported by a prepared MediaPlayer, or 0 if writing,
   * opening or preparing fails. The temporary file is left in place.
   */
  public static int getDuration(Context context, byte[] bytes)
  {
    FileInputStream fileInputStream = null;
    MediaPlayer player = null;
    try
    {
      String filepath = getPath(context);
      writeBytesToTempFile(filepath, bytes);
      fileInputStream = new FileInputStream(new File(filepath));
      player = new MediaPlayer();
      player.setDataSource(fileInputStream.getFD());
      player.prepare();
      return player.getDuration();
    }
    catch (Exception e)
    {
      LogFile.e(e);
    }
    finally
    {
      if (player != null)
        player.release();
      if (fileInputStream != null)
      {
        try
        {
          fileInputStream.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
    return 0;
  }

  private static String getPath(Context context)
  {
    return context.getFilesDir() + "/" + _filename;
  }

  private void play(byte[] bytes)
  {
    FileInputStream fileInputStream = null;
    try
    {
      String filepath = getPath(_context);
      writeBytesToTempFile(filepath, bytes);
      fileInputStream = new FileInputStream(new File(filepath));
      _player = new MediaPlayer();
      _player.setOnCompletionListener(this);
      _player.setDataSource(fileInputStream.getFD());
      AudioManager audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
      // Matches the player to the current music stream level; for example, a stream at 7 of a
      // maximum 15 gives 7/15 ≈ 0.47 for both channels.
      float volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      _player.setVolume(volume, volume);
      _player.prepare();
      // start() returns at once, so run() ends while audio keeps playing. Completion arrives later
      // through onCompletion. A Stop tapped before this point keeps it from starting.
      synchronized (this)
      {
        if (_stopRequested)
        {
          stopPlaying();
          return;
        }
        _player.start();
      }
    }
    catch (Exception e)
    {
      LogFile.e(e);
      stopPlaying();
    }
    finally
    {
      if (fileInputStream != null)
      {
        try
        {
          fileInputStream.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  /**
   * Rethrows after logging, so play and getDuration abandon the attempt instead of reading a
   * partly written file.
   */
  private static void writeBytesToTempFile(String path, byte[] theBytes) throws Exception
  {
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(path);
      fos.write(theBytes);
      fos.close();
    }
    catch (Exception e)
    {
      LogFile.e(e);
      throw e;
    }
    finally
    {
      try
      {
        if (fos != null)
          fos.close();
      }
      catch (IOException ignored)
      {
      }
    }
  }

  /**
   * Runs once playback ends on its own; deleting the file here is the only cleanup of the
   * temporary file in the playback path.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    mediaPlayer.release();
    _context.deleteFile(_filename);
    waitForDelegate();
    _delegate.onAudioThreadCompletion();
  }

  public void run()
  {
    play(_bytes);
  }

  /**
   * Holds the same lock as the start block in play. Setting _stopRequested first covers a stop
   * that arrives before _player exists, and nulling _player before release makes a second call
   * return early.
   */
  public synchronized void stopPlaying()
  {
    _stopRequested = true;
    MediaPlayer player = _player;
    if (player == null)
      return;
    _player = null;
    try
    {
      // stop() throws IllegalStateException if the player was never started; that is ignored so
      // release still runs.
      player.stop();
    }
    catch (IllegalStateException ignored)
    {
    }
    player.release();
  }

  /**
   * Polls once a second until a delegate is set; the constructor sets it, so normally the loop
   * does not run.
   */
  private void waitForDelegate()
  {
    try
    {
      while (_delegate == null)
        Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
      LogFile.e(e);
    }
  }

  public interface AudioPlayerThreadDelegate
  {
    void onAudioThreadCompletion();
  }
}
