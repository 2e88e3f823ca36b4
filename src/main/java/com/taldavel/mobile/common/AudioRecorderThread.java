/*
 * Records microphone audio as AMR-NB in a 3GP file under the app's files directory. It then reads
 * the file back into memory and deletes it. run() configures and starts the MediaRecorder and arms
 * a one-shot 60-second Timer that tells the delegate to stop. stopRecording cancels the timer,
 * stops and releases the recorder and loads the bytes. _errorOccurred makes later stop calls skip
 * the recorder and makes getBytes return null.
 */
package com.taldavel.mobile.common;

import android.content.Context;
import android.media.MediaRecorder;

import com.taldavel.mobile.util.LogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorderThread extends Thread
{
  private static final String _filename = "tempfile.3gp";
  /**
   * Created along with the thread object and shared by run and stopRecording, which can run on
   * different threads.
   */
  private final MediaRecorder _recorder = new MediaRecorder();
  private byte[] _bytes;
  private AudioRecorderThreadDelegate _delegate;
  private boolean _errorOccurred;
  private Context _context;
  private Timer _timer;

  AudioRecorderThread(Context context, AudioRecorderThreadDelegate delegate)
  {
    _context = context;
    _delegate = delegate;
  }

  private static String getPath(Context context)
  {
    return context.getFilesDir() + "/" + _filename;
  }

  private void readFromFile()
  {
    // The buffer is sized to the file's length in bytes, and a single read call then fills it.
    _bytes = new byte[(int)new File(getPath(_context)).length()];
    FileInputStream fileInputStream = null;
    try
    {
      fileInputStream = new FileInputStream(getPath(_context));
      //noinspection ResultOfMethodCallIgnored
      fileInputStream.read(_bytes);
      fileInputStream.close();
    }
    catch (Exception e)
    {
      LogFile.e(e);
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

  public void run()
  {
    try
    {
      _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      _recorder.setOutputFile(getPath(_context));
      _recorder.prepare();
      _recorder.start();
      _timer = new Timer();
      // After 60000 ms (60 seconds) the Timer thread waits for a delegate and then calls
      // onRecordThreadExpired; stopRecording cancels this if the user stops first.
      _timer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          waitForDelegate();
          _delegate.onRecordThreadExpired();
        }
      }, 60000);
    }
    catch (Exception e)
    {
      // On a setup failure the recorder is released here. The flag is set first, so the following
      // stopRecording only cancels the timer and returns.
      LogFile.e(e);
      _errorOccurred = true;
      _recorder.release();
      stopRecording();
    }
  }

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

  /**
   * Runs on the caller's thread. With no error, the order stop, release, read and delete matters
   * because the file is read only after the recorder has finished writing it.
   */
  public void stopRecording()
  {
    if (_timer != null)
      _timer.cancel();
    if (_errorOccurred)
      return;
    try
    {
      _recorder.stop();
      _recorder.release();
      readFromFile();
      _context.deleteFile(_filename);
    }
    catch (Exception e)
    {
      LogFile.e(e);
      _errorOccurred = true;
      _recorder.release();
    }
  }

  /**
   * Returns null after any error, and also before stopRecording has read the file.
   */
  public byte[] getBytes()
  {
    if (_errorOccurred)
      return null;
    return _bytes;
  }

  public interface AudioRecorderThreadDelegate
  {
    void onRecordThreadExpired();
  }
}
