/*
 * Shows a "Recording" spinner that ignores keys and outside touches while an AudioRecorderThread
 * records, keeping the screen on. Recording ends either on the Stop button or when the thread's
 * 60-second timer calls onRecordThreadExpired. Both paths run onButtonRecordingStopClick on the
 * Handler's thread, which collects the bytes and broadcasts them with action
 * "com.taldavel.mobile.recordingcompleted" if they last at least one second.
 */
package com.taldavel.mobile.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class AudioRecordDialogFragment extends DialogFragment implements AudioRecorderThread.AudioRecorderThreadDelegate
{
  private AudioRecorderThread _audioThread;
  private Handler _handler;

  public static AudioRecordDialogFragment createInstance()
  {
    return new AudioRecordDialogFragment();
  }

  /**
   * Dismisses first. Then the _audioThread null check makes a second call, such as the timer
   * firing after Stop, do nothing more.
   */
  private void onButtonRecordingStopClick()
  {
    dismissAllowingStateLoss();
    if (_audioThread == null)
      return;
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    _audioThread.stopRecording();
    byte[] audio = _audioThread.getBytes();
    _audioThread = null;
    // getDuration returns milliseconds, and the cast truncates: 800 ms gives 0.8 and then 0, so
    // nothing is broadcast. A failed recording also ends here, because null bytes make getDuration
    // return 0.
    int secs = (int)((float)AudioPlayerThread.getDuration(getContext(), audio) / 1000);
    if (secs < 1)
      return;
    Intent intent = new Intent();
    intent.setAction("com.taldavel.mobile.recordingcompleted");
    intent.putExtra("audio", audio);
    getActivity().sendBroadcast(intent);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
  {
    _handler = new Handler();
    // The instance is retained, so a rebuilt dialog after recreation keeps the same recorder
    // thread instead of starting a new recording.
    if (_audioThread == null)
    {
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setRetainInstance(true);
      _audioThread = new AudioRecorderThread(getContext(), this);
      _audioThread.start();
    }
    ProgressDialog dlg = new ProgressDialog(getActivity());
    dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dlg.setMessage("Recording");
    dlg.setCanceledOnTouchOutside(false);
    // Consumes every key, including Back, so the dialog can only close through Stop or the timer.
    dlg.setOnKeyListener((dialog, keyCode, event) -> true);
    dlg.setButton(ProgressDialog.BUTTON_NEUTRAL, "Stop", (d, which) -> onButtonRecordingStopClick());
    return dlg;
  }

  @Override
  public void onDestroyView()
  {
    if ((getDialog() != null) && getRetainInstance())
      getDialog().setOnDismissListener(null);
    super.onDestroyView();
  }

  /**
   * Called from the recorder's Timer thread, so the stop path is posted to the Handler before it
   * touches the window and fragment.
   */
  public void onRecordThreadExpired()
  {
    _handler.post(() ->
    {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      onButtonRecordingStopClick();
    });
  }
}
