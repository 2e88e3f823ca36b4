/*
 * Shows a non-cancelable "Playing" spinner while an AudioPlayerThread plays the given bytes, and
 * keeps the screen on during playback. The dialog closes when the thread reports completion, which
 * is posted back through a Handler. The Stop button only stops the player.
 */
package com.taldavel.mobile.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class AudioPlaybackDialogFragment extends DialogFragment implements AudioPlayerThread.AudioPlayerThreadDelegate
{
  private byte[] _audio;
  private AudioPlayerThread _audioThread;
  private Handler _handler;

  /**
   * Completion can arrive after the fragment was removed; returning early avoids calling
   * getActivity() on a detached fragment.
   */
  private void closeNow()
  {
    // check if we get an answer after the fragment is gone
    if (!isAdded())
      return;

    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    dismissAllowingStateLoss();
  }

  public static AudioPlaybackDialogFragment createInstance(byte[] audio)
  {
    AudioPlaybackDialogFragment ret = new AudioPlaybackDialogFragment();
    ret.setAudio(audio);
    return ret;
  }

  public void onAudioThreadCompletion()
  {
    // onAudioThreadCompletion is called from the player's callback rather than from UI code, so
    // closing is posted to the Handler made in onCreateDialog.
    _handler.post(this::closeNow);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
  {
    _handler = new Handler();
    // With setRetainInstance(true) the fragment and its thread survive recreation, so a rebuilt
    // dialog reuses the running thread instead of starting playback twice.
    if (_audioThread == null)
    {
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setRetainInstance(true);
      _audioThread = new AudioPlayerThread(getContext(), _audio, this);
      _audioThread.start();
    }
    ProgressDialog dlg = new ProgressDialog(getActivity());
    dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dlg.setMessage("Playing");
    dlg.setCanceledOnTouchOutside(false);
    setCancelable(false);
    dlg.setButton(ProgressDialog.BUTTON_NEUTRAL, "Stop", (d, which) ->
    {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      _audioThread.stopPlaying();
    });
    return dlg;
  }

  @Override
  public void onDestroyView()
  {
    // Detaching the dismiss listener before the retained dialog's view is destroyed keeps the
    // system's teardown from dismissing the fragment itself.
    if ((getDialog() != null) && getRetainInstance())
      getDialog().setOnDismissListener(null);
    super.onDestroyView();
  }

  public void setAudio(byte[] audio)
  {
    _audio = audio;
  }
}
