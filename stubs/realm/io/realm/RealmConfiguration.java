// Stand-in for Realm's configuration: names the in-memory store; the encryption key is kept but nothing is encrypted or written to disk.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final byte[] encryptionKey;

    private RealmConfiguration(File file, long schemaVersion, byte[] encryptionKey) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.encryptionKey = encryptionKey;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private byte[] encryptionKey;

        public Builder() {
            directory = Realm.filesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            // Any key length is taken; Realm's builder throws IllegalArgumentException unless the
            // key has 64 bytes.
            encryptionKey = key.clone();
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name), schemaVersion, encryptionKey);
        }
    }
}
