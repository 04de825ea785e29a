/*
 * Contract for storing bytes encrypted under a key and reading them back decrypted.
 */
package se.lanteno.dynapp;

import android.content.Context;

public interface PersistEncrypted
{
	void encryptAndPersist(Context context, String key, byte[] data);
	byte[] decryptAndGet(Context context, String key);
}
