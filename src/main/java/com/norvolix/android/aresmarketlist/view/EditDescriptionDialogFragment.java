/*
 * Shows an AlertDialog with one text field, prefilled from setDescription, and reports the typed
 * text through the listener when OK is pressed. The caller sets the title, description and
 * listener before the dialog is shown. Only the title goes into the saved state.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.norvolix.android.aresmarketlist.R;

/**
 * Asks for a description. OK hands the typed text to the listener; Cancel does nothing.
 */
public class EditDescriptionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private String _title;
	private String _description;
	private EditText _etDescription;
	private OnDescriptionChangedDialogListener _confirmListener;

	public interface OnDescriptionChangedDialogListener {
		void DescriptionChanged(String text);
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setOnConfirmClickListener(OnDescriptionChangedDialogListener l) {
		_confirmListener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On recreation the saved title replaces whatever setTitle gave, because a recreated
		// fragment starts with empty fields.
		if (savedInstanceState != null)
			_title = savedInstanceState.getString("title");
		View view = getActivity().getLayoutInflater().inflate(R.layout.new_description_dialog, null);
		_etDescription = (EditText)view.findViewById(R.id.descriptionEditText);
		_etDescription.setText(_description);
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
		dialog.setTitle(_title);
		// Both buttons report to this fragment's onClick, which tells them apart by its which
		// argument.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_text), this);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text), this);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title", _title);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel, or OK with no listener, ends here without effect. The text is read only at the
		// moment OK is pressed.
		if (which == DialogInterface.BUTTON_POSITIVE && _confirmListener != null)
			_confirmListener.DescriptionChanged(_etDescription.getText().toString());
	}
}
