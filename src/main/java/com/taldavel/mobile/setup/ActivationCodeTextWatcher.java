package com.taldavel.mobile.setup;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reformats the field as up to 12 base 32 characters with a dash after the 4th and 8th, e.g.
 * "ybndrfg8ejkm" shows as "ybnd-rfg8-ejkm".
 */
public class ActivationCodeTextWatcher implements TextWatcher {

    private EditText _editText;
    private int _position;
    private String _code = "";
    private boolean _changingText;

    //Don't process text changes too quickly.
    private long _lastTime;
    private int _numMs = 100;

    public ActivationCodeTextWatcher(final EditText editText) {
        _editText = editText;
    }

    private static String removeMaskCharacters(String original) {
        return original.replace("X", "").replace("-", "");
    }

    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        //Don't consume keypresses too quickly.
        long currentTime = System.currentTimeMillis();
        // A change within 100 ms of the last accepted one leaves _code unchanged, so
        // afterTextChanged writes the previous text back and the keypress is lost.
        if (currentTime - _lastTime < _numMs) {
            return;
        }
        _lastTime = currentTime;

        // setText in afterTextChanged calls back into here, and the flag skips that pass; text
        // equal to _code is already formatted.
        if( !_changingText && !s.toString().equals(_code) ) {

            //Remove the dashes and 'X' characters, and any characters outside the base 32 alphabet.
            String newText = SetupActivationCodeFragment.removeInvalidBase32Characters(removeMaskCharacters(s.toString().toLowerCase()));

            //Limit length to 12 characters.
            if( newText.length() > 12 ) {
                newText = newText.substring(0, 12);
            }

            //If the user manually deleted one of the dashes in the middle of the string,
            //then the length of the string will stay the same (we add a dash when/if the length hits 4 and/or 9).
            //In that case, drop the last character so that the deletion has a visible effect.
            //But, if the user is just typing or deleting digits without deleting a dash, then we don't
            //need to do this extra step.
            if( count == 0 && before == 1 && (start == 4 || start == 9) ) {
                newText = newText.substring(0, newText.length() - 1);
            }

            //Pack the masked code.
            StringBuilder packedCode = new StringBuilder(newText);
            if( packedCode.length() > 4 ) {
                // Inserting at 4 first shifts the rest, so the second dash goes at 9, after the
                // 8th code character.
                packedCode.insert(4, "-");
            }
            if( packedCode.length() > 9 ) {
                packedCode.insert(9, "-");
            }

            String packedCodeString = packedCode.toString();
            int position;
            //The position is always at the end.
            position = packedCodeString.length();

            _position = position;
            _code = packedCodeString;
        }
    }

    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    public void afterTextChanged(final Editable e) {
        if( _changingText) {
            return;
        }
        // The flag must be set before setText, or the watcher would reformat its own output
        // recursively.
        _changingText = true;
        _editText.setText(_code);
        _editText.setSelection(_position);
        _changingText = false;
    }
}
