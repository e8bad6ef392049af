/*
 * Screen for database maintenance: backup, restore, erase, and erase-and-restore. It shows the
 * date and size of the current backup file. Backup and restore each run through a fresh
 * BackupRestoreDb whose finish listener reacts only to success. The two erase actions act only
 * after the user confirms in a dialog.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.DbAccess;
import com.norvolix.android.aresmarketlist.util.BackupRestoreDb;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;

public class ManageDbView extends BaseFragmentActivity {
	
	private BackupRestoreDb backupRestore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_db_view);
		
		// The action bar hides its own title and shows an inflated title view, with an up arrow
		// that onOptionsItemSelected turns into finish().
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		TextView tvTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.title_view, null);
		tvTitle.setText(getString(R.string.manage_db_view_title));
		getSupportActionBar().setCustomView(tvTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		
		ConfigureAdmob();
		
		// This instance is used only to locate the backup file for the info labels. The button
		// actions create their own instances.
		backupRestore = new BackupRestoreDb(this);
		
		// The labels are filled once at start and again only after a successful backup.
		refreshBackupFileInfo();
		
		Button backupButton = (Button) findViewById(R.id.backupButton);
		backupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executeBackup();
			}
		});
		
		Button restoreButton = (Button) findViewById(R.id.restoreButton);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executeRestore();
			}
		});
		
		Button eraseDataButton = (Button) findViewById(R.id.eraseDbButton);
		eraseDataButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executeEraseDb();
			}
		});
		
		Button eraseAndRestoreDataButton = (Button) findViewById(R.id.eraseRestoreDbButton);
		eraseAndRestoreDataButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executeEraseAndRestoreDb();
			}
		});

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes this screen instead of navigating elsewhere, and the event is reported as
			// handled.
			finish(); ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
	
		return ret;
	}
	
	/**
	 * Fills two labels from the backup file. If it is missing, the first says so and the second is
	 * blank. Otherwise they show the last-modified date and time in the device's formats, and the
	 * size.
	 */
	private void refreshBackupFileInfo() {
		TextView tvBackupInfo = (TextView) findViewById(R.id.backupFileInfo);
		TextView tvBackupInfo2 = (TextView) findViewById(R.id.backupFileInfo2);

		File backupFile = backupRestore.getBackupFile();
		
		String backupPropText = getString(R.string.backup_not_exists);
		String backupPropText2 = "";

		if (backupFile.exists()){
	        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
	        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext()); 

	        long size = backupFile.length();
	        Date lastModDate = new Date(backupFile.lastModified());
			
			backupPropText = getString(R.string.date) + ": "
					+ dateFormat.format(lastModDate) 
					+ "  " + timeFormat.format(lastModDate);
			
			// Integer division truncates: 5000 bytes gives 5000 / 1024 = 4, so "4Kb". Any file
			// under 1024 bytes shows "0Kb".
			backupPropText2 = getString(R.string.size) + ": "
					+ String.valueOf(size / 1024) 
					+ "Kb";
		}
		
		tvBackupInfo.setText(backupPropText);
		tvBackupInfo2.setText(backupPropText2);
	}
	
	/**
	 * When the listener reports success, the labels are refreshed so they show the new file's date
	 * and size. On failure they are left unchanged.
	 */
	private void executeBackup() {
		BackupRestoreDb backRest = new BackupRestoreDb(this);
		backRest.setOnFinishBackupListener(new BackupRestoreDb.OnFinishBackupListener() {
			
			@Override
			public void onFinishBackup(boolean finishOk) {
				if (finishOk) {
					refreshBackupFileInfo();
				}
			}
		});
		
		backRest.backup();
	}
	
	/**
	 * Only after a successful restore is VerifyDatabase called on a new DbAccess. A failed restore
	 * triggers nothing here.
	 */
	private void executeRestore() {
		BackupRestoreDb backRest = new BackupRestoreDb(this);
		backRest.setOnFinishRestoreListener(new BackupRestoreDb.OnFinishRestoreListener() {
			
			@Override
			public void onFinishRestore(boolean finishOk) {
				if (finishOk) {
					DbAccess db = new DbAccess(ManageDbView.this);
			        db.VerifyDatabase();
				}
			}
		});
		
		backRest.restore();
	}
	
	/**
	 * Nothing is deleted until the positive button is pressed. Cancel closes the dialog with no
	 * effect.
	 */
	private void executeEraseDb() {
		
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.all_data_erase_confirmation))
		.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The toast is shown right after deleteAllData returns, with no check of its
				// outcome.
				DbAccess db = new DbAccess(ManageDbView.this);
				db.deleteAllData();
				Toast toast = Toast.makeText(ManageDbView.this, 
						getString(R.string.all_data_erase), Toast.LENGTH_SHORT);
				toast.show();
			}
		})
		.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		})
		.show();
	}

	/**
	 * Uses the same confirmation text as the plain erase. Only the positive button calls
	 * deleteAllDataAndRestoreDb and shows its own toast.
	 */
	private void executeEraseAndRestoreDb() {
		
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.all_data_erase_confirmation))
		.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DbAccess db = new DbAccess(ManageDbView.this);
				db.deleteAllDataAndRestoreDb();
				Toast toast = Toast.makeText(ManageDbView.this, 
						getString(R.string.all_data_erase_restore), Toast.LENGTH_SHORT);
				toast.show();
			}
		})
		.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		})
		.show();
	}
	
}
