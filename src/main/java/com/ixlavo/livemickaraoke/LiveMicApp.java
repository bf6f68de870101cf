package com.ixlavo.livemickaraoke;

import android.app.Application;
import android.content.SharedPreferences;

import app.effects.PreferenceHolder;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Arrays;

public class LiveMicApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// create Realm configuration object and use it to load the realm
		// get or initialize preference holder
		PreferenceHolder pref = PreferenceHolder.getInstance(this);

		String defaultKey = "KEY_PLACEHOLDER_KEY_PLACEHOLDER_KEY_PLACEHOLDER_KEY_PLACEHOLDER_";

		SharedPreferences prefs = pref.preferences;
		String accessId;
		if (prefs == null) {
			accessId = null;
		} else {
			accessId = prefs.getString("access_id", "");
		}

		// When preferences is null, accessId is null and this call throws, so the code relies on
		// preferences being present.
		if(accessId.isEmpty()){
			accessId = defaultKey;
			// The default is saved only when preferences exist, so later launches read the stored
			// value instead.
			if(pref.preferences != null){
				SharedPreferences.Editor editor = pref.preferences.edit();
				editor.putString("access_id", accessId);
				editor.apply();
			}
		}
		// Uses the platform default charset; the length check below counts bytes, not characters.
		byte[] keyArray = accessId.getBytes();

		// Initializes once per process.
		Realm.init(this);

		// build the encrypted configuration and set it as the default
		RealmConfiguration.Builder config = new RealmConfiguration.Builder();
		config.name("LiveMicKaraoke");
		// Schema version 0.
		config.schemaVersion(0L);
		if (keyArray == null) {
			throw new IllegalArgumentException("A non-null key must be provided");
		}

		// The encryption key must be exactly 64 bytes. An ASCII access_id therefore needs 64
		// characters, and any other length stops the app from starting.
		if (keyArray.length != 64) {
			throw new IllegalArgumentException(String.format("The provided key must be %s bytes. Yours was: %s",
					64,
					keyArray.length));
		}

		// A copy is stored, so later changes to keyArray do not affect the configuration.
		config.encryptionKey(Arrays.copyOf(keyArray, keyArray.length));

		// Sets the encrypted configuration as the default.
		Realm.setDefaultConfiguration(config.build());
	}
}
