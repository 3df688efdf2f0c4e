/*
 * Reads and writes key-value settings in named Android SharedPreferences files, with "shared_ref"
 * as the file behind putString and getString. Each call fetches the file from the application
 * context in private mode (0). Writes use commit, which saves before returning, and its result is
 * ignored. Writes are skipped when the key or file name is empty, and reads return the default
 * when the key is empty. The class is a lazily created singleton.
 */
package unnamed;

import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.evlaria.home.core.HomeApplication;

import java.util.HashSet;

public class PreferencesManager {

	static PreferencesManager instance;
	/**
	 * Holds the files that clearAll wipes; only "shared_ref" is ever added, so files written
	 * through the ...In methods under other names survive clearAll.
	 */
	private HashSet<String> sharedFileNames;

	private PreferencesManager() {
		sharedFileNames = new HashSet<String>();
		sharedFileNames.add("shared_ref");
	}

	/**
	 * The instance is checked again inside the lock, so two threads racing on the first call do
	 * not each build one.
	 */
	public static PreferencesManager getInstance() {
		if (instance == null) {
			synchronized (PreferencesManager.class) {
				if (instance == null) {
					instance = new PreferencesManager();
				}
			}
		}
		return instance;
	}

	public void putString(String key, String value) {
		putStringIn("shared_ref", key, value);
	}

	public void putStringIn(String sharedFileName, String key, String value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(sharedFileName)) {
			Editor editor = HomeApplication.getAppContext().getSharedPreferences(sharedFileName, 0).edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	public void putIntIn(String sharedFileName, String key, int value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(sharedFileName)) {
			Editor editor = HomeApplication.getAppContext().getSharedPreferences(sharedFileName, 0).edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public String getString(String key, String defValue) {
		return getStringIn("shared_ref", key, defValue);
	}

	public String getStringIn(String sharedFileName, String key, String defValue) {
		// The file name is not checked here, unlike in the writers; an empty key returns defValue
		// without opening the file.
		return TextUtils.isEmpty(key) ? defValue : HomeApplication.getAppContext()
				.getSharedPreferences(sharedFileName, 0).getString(key, defValue);
	}

	public int getIntIn(String sharedFileName, String key, int defValue) {
		return TextUtils.isEmpty(key) ? defValue : HomeApplication.getAppContext()
				.getSharedPreferences(sharedFileName, 0).getInt(key, defValue);
	}

	public boolean getBooleanIn(String sharedFileName, String key, boolean defValue) {
		return TextUtils.isEmpty(key) ? defValue : HomeApplication.getAppContext()
				.getSharedPreferences(sharedFileName, 0).getBoolean(key, defValue);
	}

	public void putBooleanIn(String sharedFileName, String key, boolean value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(sharedFileName)) {
			Editor editor = HomeApplication.getAppContext().getSharedPreferences(sharedFileName, 0).edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	public void clearAll() {
		for (String sharedFileName : sharedFileNames)
			clearFile(sharedFileName);
	}

	public void clearFile(String sharedFileName) {
		// Has no empty-name check; clear removes every key in the named file.
		Editor editor = HomeApplication.getAppContext().getSharedPreferences(sharedFileName, 0).edit();
		editor.clear();
		editor.commit();
	}
}
