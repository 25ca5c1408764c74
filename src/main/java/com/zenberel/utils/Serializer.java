/*
 * Turns Serializable objects into Java serialization bytes and back, and saves or loads them as
 * files in the application's private files directory. The byte-array pair throws the unchecked
 * SerializationException on any failure. The file pair logs failures when logging is enabled and
 * otherwise carries on, with restoreFromFile returning null. Files are named by a key through
 * getStorageFile, so serializeToFile and restoreFromFile must get the same key to meet.
 */
package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Этот класс позволяет сериализовать или десериализовать 
 * объекты в память телефона или в массив байт.
 *
 */
public abstract class Serializer {
	
	/**
	 * Сериализует объект
	 * @param uneSerialized объект
	 * @throws SerializationException если метод writeObject потока ObjectOutput выбросил рантайм или стандартное исключение
	 */
	public static byte[] serialize(Serializable uneSerialized) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(uneSerialized);
			final byte[] bytes = bos.toByteArray();
			out.close();
			bos.close();
			return bytes;
		} catch (Exception e) {
			// Checked and runtime exceptions alike come out wrapped in SerializationException, for
			// example NotSerializableException for a field whose type isn't Serializable.
			throw new SerializationException(e);
		}
	}

	/**
	 * Десериализует объект
	 * @param bytes массив байт, возвращаемый методом {@link #serialize(Serializable)}
	 * @return {@link java.io.Serializable} десериализованный объект
	 * @throws SerializationException если метод readObject потока ObjectInput выбросил рантайм или стандартное исключение
	 */
	public static <T extends Serializable> T deserialize(byte[] bytes) {
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			ObjectInput in;
			in = new ObjectInputStream(bi);
			// Because of erasure the cast isn't checked here, so a wrong type shows up as
			// ClassCastException where the caller assigns the result.
			@SuppressWarnings("unchecked")
			final T object = (T) in.readObject();
			bi.close();
			in.close();
			return object;
		} catch (Exception e) {
			throw new SerializationException(e);
		}
	}

	/**
	 * Maps a key to a file in the app's internal files directory with a .data suffix, so "profile"
	 * becomes <files dir>/profile.data.
	 */
	private static File getStorageFile(String what){
		final File path = BaseApplication.getInstance().getFilesDir();
		return new File(path ,what+".data");
	}

	public static void serializeToFile(Serializable what, String where) {
		// A null object is stored by deleting the file, so a later restoreFromFile with the same
		// key returns null.
		if (what == null){
			getStorageFile(where).delete();
			return;
		}
		OutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new BufferedOutputStream(new FileOutputStream(getStorageFile(where)));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(what);
		} catch (IOException e) {
			// Write failures only reach the log, so the caller gets no signal.
			if (Log.LOG_ENABLED) {
				Log.e("Cannot serialize object: " + where);
				e.printStackTrace();
			}
		} finally {
			try {
				if (fos != null) fos.close();
				if (oos != null) oos.close();
			} catch (IOException e) {}	
		}		
	}
		
	public static Serializable restoreFromFile(String where){
		final File ser = getStorageFile(where);
		// A missing file and any read or class-resolution failure below both give null, so callers
		// can't tell them apart.
		if (ser.exists()) {
			InputStream fis = null;
			ObjectInputStream ois = null;
			Serializable loaded = null;
			try {
				fis = new BufferedInputStream(new FileInputStream(ser));
				ois = new ObjectInputStream(fis);
				loaded = (Serializable)ois.readObject();
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot restore serialized object: " + where);
					e.printStackTrace();
				}
			} finally {
				// Errors while closing are ignored, including when a stream was never opened
				// because the file couldn't be read.
				try {
					fis.close();
					ois.close();
				} catch (Exception e) {}
			}
			return loaded;
		}
		return null;							
	}
	
	/**
	 * Unchecked wrapper, so serialize and deserialize need no throws clause; the original
	 * exception is kept as the cause.
	 */
	public static class SerializationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SerializationException(final Throwable cause) {
			super(cause);
		}
	}
	
}
