package com.ixlavo.livemickaraoke;

import android.app.Application;
import android.content.SharedPreferences;

import app.effects.PreferenceHolder;

import d.a.a_2;
import d.a.b0.i;
import d.a.b0.l;
import d.a.n;
import d.a.q;

import io.realm.internal.SharedRealm;

import java.io.File;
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

		// Initializes once per process; a_2.g is set last, so it only marks success after every
		// step before it has finished.
		synchronized (n.class) {
			if (a_2.g == null) {
				n.l(this);
				l.a(this);
				n.j = new q.a_2(this).a();
				i.a();
				a_2.g = this.getApplicationContext();
				SharedRealm.g(new File(this.getFilesDir(), ".realm.temp"));
			}
		}

		// build the encrypted configuration and set it as the default
		q.a_2 config = new q.a_2(a_2.g);
		config.b = "LiveMicKaraoke";
		// Schema version 0.
		config.d_4 = 0L;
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
		config.c_4 = Arrays.copyOf(keyArray, keyArray.length);

		// Replaces the default configuration set during the one-time initialization with the
		// encrypted one.
		n.j = config.a();
	}
}
