/*
 * A dialog fragment that shows a title, a message, and any number of buttons added before it is
 * shown. A click on any of them hands that button's constant to the registered listener. The
 * title, message, and button list go into the saved state and are read back in onCreateDialog. A
 * recreated dialog therefore rebuilds the same buttons. The Done action from an editor also counts
 * as a positive result and dismisses the dialog.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.R;

import java.util.ArrayList;

public class MessageGenericDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, DialogInterface.OnClickListener {
	private String _message;
	TextView _tvMessage;
	private OnMessageGenericDialogResultListener _clickListener;
	/**
	 * Buttons in the order they were added. onCreateDialog passes each one to setButton.
	 */
	ArrayList<DialogButtom> _listButtom = new ArrayList<MessageGenericDialogFragment.DialogButtom>();
	private String _title;
	
	/**
	 * Receives the button constant of the clicked button, for example
	 * DialogInterface.BUTTON_POSITIVE.
	 */
	public interface OnMessageGenericDialogResultListener {
		void MessageGenericDialogResult(int result);
	}
	
	/**
	 * Pairs a DialogInterface button constant with its label.
	 */
	private class DialogButtom {
		private int _buttom;
		private String _description;
		
		public int getButtom() {
			return _buttom;
		}

		public String getDescription() {
			return _description;
		}

		public DialogButtom(int whichButtom, String description) {
			_buttom = whichButtom;
			_description = description;
		}
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		this._message = message;
	}
	
	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}
	
	public void setOnMessageGenericDialogResultListener(OnMessageGenericDialogResultListener l) {
		_clickListener = l;
	}
	
	/**
	 * Has effect only when called before onCreateDialog runs, because the buttons are attached
	 * while the dialog is built.
	 */
	public void addButtom(int whichButtom, String message) {
		_listButtom.add(new DialogButtom(whichButtom, message));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog recreated by the system gets back its title, message and buttons.
		if (savedInstanceState != null && savedInstanceState.containsKey("buttoms")) {
			_title = savedInstanceState.getString("title");
			_message = savedInstanceState.getString("message");
			// buttoms and descriptions are parallel lists, written in the same order by
			// onSaveInstanceState, so index i pairs a constant with its label.
			ArrayList<Integer> buttoms = savedInstanceState.getIntegerArrayList("buttoms");
			ArrayList<String> descriptions = savedInstanceState.getStringArrayList("descriptions");
			for (int i = 0; i < buttoms.size(); i++)
				addButtom(buttoms.get(i), descriptions.get(i));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.message_generic_dialog, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
         
        dialog.setTitle(_title);
        
        _tvMessage = (TextView)view.findViewById(R.id.messageText);
		
        _tvMessage.setText(_message);
        
        // If two entries use the same button constant, the later setButton call replaces the
        // earlier one.
        for (DialogButtom btn : _listButtom) {
        	dialog.setButton(btn.getButtom(), btn.getDescription(), this);      
        }
        
   	 	
        return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Splits the button list into two parallel lists, because a Bundle can store lists of
		// integers and strings but not the inner pair type.
		ArrayList<Integer> buttoms = new ArrayList<Integer>();
		ArrayList<String> descriptions = new ArrayList<String>();
		for (DialogButtom btn : _listButtom) {
			buttoms.add(btn.getButtom());
			descriptions.add(btn.getDescription());
		}
		outState.putString("title", _title);
		outState.putString("message", _message);
		outState.putIntegerArrayList("buttoms", buttoms);
		outState.putStringArrayList("descriptions", descriptions);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without a listener, a click only closes the dialog.
		if (_clickListener != null)
			_clickListener.MessageGenericDialogResult(which);
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		// Any action other than Done returns false, so the editor handles it the usual way.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
	           // Report a positive result to the listener
	           if (_clickListener != null)
	        	   _clickListener.MessageGenericDialogResult(DialogInterface.BUTTON_POSITIVE);
	           // Close the dialog and return back to the parent activity
	           this.dismiss();
	           ret = true;
	      }
		return ret;
	}
	

	
	
}
