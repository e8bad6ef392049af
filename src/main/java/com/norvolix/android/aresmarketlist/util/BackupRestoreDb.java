/*
 * Copies the app's database file to a fixed backup file on external storage, and copies it back
 * again. backup and restore each first check that storage is mounted. When they would overwrite
 * something, they ask for confirmation in a dialog, then hand off to executeBackup or
 * executeRestore, which do the file work and show a toast or an error alert. Restore looks in the
 * primary backup folder first and falls back to a second folder, while backup only ever writes to
 * the primary one. The optional listeners hear the outcome only when a copy is actually attempted,
 * not on a storage error or a cancelled dialog.
 */
package com.norvolix.android.aresmarketlist.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.DbAccess;

import java.io.File;
import java.io.IOException;


public class BackupRestoreDb {
	/**
	 * Resolved by getDatabaseFile through Context.getDatabasePath, so it names a file inside the
	 * app's own database folder.
	 */
	private static final String FILE_NAME_SOURCE_DB = "MarketList.db";
	private static final String FOLDER_DESTINATION_DB = "/backup/aresshoppinglist/";
    /**
     * Second folder that restore reads from when the primary backup file is missing; backup never
     * writes here.
     */
    private static final String FOLDER_FALLBACK_DB = "/backup/aresmarketlist/";
	private static final String FILE_NAME_DESTINATION_DB = "databasebackup.bak";
	
	
	/**
	 * Used for every string lookup, dialog, toast and the database path.
	 */
	private Context _context;
	
	
	// event
	private OnFinishBackupListener onFinishBackupListener = null;
	private OnFinishRestoreListener onFinishRestoreListener = null;
	
	
	
	// Interfaces
	/** Interface to OnFinishBackupListener */
    public interface OnFinishBackupListener {
        void onFinishBackup(boolean finishOk);
    }
    
    /** Interface to OnFinishRestoreListener */
    public interface OnFinishRestoreListener {
        void onFinishRestore(boolean finishOk);
    }
    
	public BackupRestoreDb(Context context) {
		this._context = context;
		
	}
	
	public void backup() {
		
		if (!isExternalStorageAvail()) {
			showAlert(_context.getString(R.string.backup_restore_storage_not_available));
			return;
		}
		
		
		final File dbFile = getDatabaseFile();
		final File backupFile = getBackupFile();
		
		
		// An existing backup is only overwritten after the user confirms; pressing cancel ends the
		// operation without calling the backup listener.
		if (backupFile.exists()) {
			
			
			new AlertDialog.Builder(_context)
			.setMessage(_context.getString(R.string.backup_file_exists_confirmation))
			.setPositiveButton(_context.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					boolean result = executeBackup(dbFile,backupFile);
					doOnFinishBackupListener(result);
				}
			})
			.setNegativeButton(_context.getString(R.string.cancel_text),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// not implemented
					
				}
			})
			.show();
			

		} else {
			// execute backup
			boolean result = executeBackup(dbFile,backupFile);
			// With no earlier backup the copy runs at once, without any dialog.
			doOnFinishBackupListener(result);
		}
		
		
	}
	
	
	/** Execute backup in file
	 * @param dbFile
	 * @param backupFile */
	private boolean executeBackup(File dbFile, File backupFile) {
		boolean result = false;
		
		// Only the primary folder is created, because the backup file is always placed there.
		File backupPath = new File(Environment.getExternalStorageDirectory()
				+ FOLDER_DESTINATION_DB);
		
		
		if (!backupPath.exists()) {
			backupPath.mkdirs();
		}
		
		try {
			// Creates an empty target if needed; copyFile then opens it with a FileOutputStream,
			// which replaces any earlier contents.
			backupFile.createNewFile();
			Utils.copyFile(dbFile, backupFile);

            Toast toast = Toast.makeText(_context, _context.getString(R.string.backup_ok), Toast.LENGTH_SHORT);
			toast.show();
			// Set last, so an IOException while creating or copying leaves the result false.
			result = true;
			
		} catch (IOException e) {
			Log.e("Error execute backup: ", e.getMessage(), e);
			showAlert(_context.getString(R.string.backup_error),
					  _context.getString(R.string.error_title_dialog));
		}
		
		return result;
	}
	
	
	public void restore() {
		
		if (!isExternalStorageAvail()) {
			showAlert(_context.getString(R.string.backup_restore_storage_not_available));
			return;
		}
		
		final File dbFile = getDatabaseFile();
		File backupFileTmp = getBackupFile();
		
		// Example: with no file in the primary folder, a backup left in the fallback folder is
		// restored instead.
		if (!backupFileTmp.exists()) {
            backupFileTmp = getFallbackBackupFile();
		}
		
		// Copied into a final variable so the dialog's click handler can capture it.
		final File backupFile = backupFileTmp;
		
		
		if (!backupFile.exists()) {
			
			showAlert(_context.getString(R.string.restore_backup_not_exists));
			return;
		}
		
		// Checked before the confirmation, so the user is not asked to restore a file that cannot
		// be read.
		if (!backupFile.canRead()) {
			showAlert(_context.getString(R.string.restore_backup_error_read));
			return;
		}
		
		
		// Restore always asks first because it replaces the current database; cancelling calls no
		// listener.
		new AlertDialog.Builder(_context)
		.setMessage(_context.getString(R.string.restore_confirmation))
		.setPositiveButton(_context.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				boolean result = executeRestore(dbFile,backupFile);
				doOnFinishRestoreListener(result);
				
			}
		})
		.setNegativeButton(_context.getString(R.string.cancel_text),
		new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// not implemented
				
			}
		})
		.show();
		
		
	}
	

	private boolean executeRestore(File dbFile, File backupFile) {
		boolean result = false;
		
		// The current database file is set aside before copying, and put back if the copy fails.
		File oldDbFile = new File(dbFile.getPath() + ".old");
		if (dbFile.exists()) {
			dbFile.renameTo(oldDbFile);
		}
		
		
		try {
			dbFile.createNewFile();
			
			Utils.copyFile(backupFile, dbFile);
			// The set-aside copy is deleted only after the full copy has succeeded.
			oldDbFile.delete();
			
			DbAccess db = new DbAccess(_context);
			// Opened on the restored file right after the copy, before success is reported.
			db.VerifyDatabase();
			
            Toast toast = Toast.makeText(_context, _context.getString(R.string.restore_ok), Toast.LENGTH_SHORT);
			toast.show();
			result = true;
			
		} catch (IOException e) {
			// Drops the partial copy and moves the set-aside database back to its original name.
			dbFile.delete();
			oldDbFile.renameTo(dbFile);
			Log.e("Error execute restore: ", e.getMessage(), e);
			showAlert(_context.getString(R.string.restore_error),
					  _context.getString(R.string.error_title_dialog));
		}
		
		
		return result;
	}
	
	public void setOnFinishBackupListener(OnFinishBackupListener listener) {
		this.onFinishBackupListener = listener;
	}
	
	/**
	 * Does nothing when no listener has been set.
	 */
	public void doOnFinishBackupListener(boolean finishOk) {
		if (this.onFinishBackupListener != null)
			this.onFinishBackupListener.onFinishBackup(finishOk);
	}
	
	public void setOnFinishRestoreListener(OnFinishRestoreListener listener) {
		this.onFinishRestoreListener = listener;
	}
	
	public void doOnFinishRestoreListener(boolean finishOk) {
		if (this.onFinishRestoreListener != null)
			this.onFinishRestoreListener.onFinishRestore(finishOk);
	}
	
	
	/** @return DataBase file */
	public File getDatabaseFile() {
		// The context knows where the app's database lives.
		return _context.getDatabasePath(FILE_NAME_SOURCE_DB);
	}
	
	/** @return Backup file */
	public File getBackupFile() {
		// Built fresh on each call from the current external storage root plus the primary folder.
		return new File(Environment.getExternalStorageDirectory() + FOLDER_DESTINATION_DB, FILE_NAME_DESTINATION_DB);
	}

    public File getFallbackBackupFile() {
        return new File(Environment.getExternalStorageDirectory() + FOLDER_FALLBACK_DB, FILE_NAME_DESTINATION_DB);
    }
	
	
	/** @return indicate if external storage is available */
	private boolean isExternalStorageAvail() {
		// Only the fully mounted state counts; read-only or removed media lead to the storage
		// alert.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Uses the generic alert title; the two-argument form takes a custom one, such as the error
	 * title.
	 */
	private void showAlert(String message) {
		showAlert(message, _context.getString(R.string.alert_title_text));
	}
	
	
	/** Show alert message */
	private void showAlert(String message, String title) {
		AlertDialog alert = new AlertDialog.Builder(_context).create();
		
		alert.setTitle(title);
		
		alert.setMessage(message);
		
		// The button has no action of its own; AlertDialog closes itself on any button click.
		alert.setButton(DialogInterface.BUTTON_POSITIVE,_context.getString(R.string.ok_text),new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// not implemented
			}
		});
		
		
		
		alert.show();

	}
}
