package com.renronor.browser.app.support.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * Static Helper Class for (de-)serializing object into java Serializable-Interface.
 */
public abstract class SerializeHelper {

    /**
     * Clones object, by serializing to output stream and convert it back to java object.
     *
     * @param object Serializable object to be cloned.
     * @return Cloned object.
     * @throws StreamCorruptedException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T cloneThroughSerialize(T object)
            throws StreamCorruptedException, IOException,
            ClassNotFoundException {

        //retrieve object values (not references) by serializing object, original object will be unharmed
        //the original-object needs "deep" all references to be serializable
        ByteArrayOutputStream serializedObject = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream also closes this ByteArrayOutputStream, but toByteArray
        // still returns the full bytes because closing a ByteArrayOutputStream has no effect.
        SerializeHelper.serializeToOutputStream(object, serializedObject);
        byte[] serializedBytes = serializedObject.toByteArray();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                serializedBytes));
        T cloned = (T) in.readObject();

        return cloned;

    }

    /**
     * Helper-method for serializing object to speicified output-stream.
     *
     * @param object        to be serialized.
     * @param outputStream  the target output-stream.
     * @throws IOException
     */
    private static void serializeToOutputStream(Serializable object, OutputStream outputStream)
            throws IOException {
        // The constructor writes the stream header at once, so the target gets header bytes even
        // if writeObject then fails.
        ObjectOutputStream out = new ObjectOutputStream(outputStream);
        try {
            out.writeObject(object);
            out.flush();
        } finally {
            // Closing also closes the passed stream, so callers must not write to it afterwards.
            out.close();
        }
    }


    /**
     * Serializes object to a temporary cache file.
     * Stores it in a seperat thread, non-blocking.
     *
     * @param object      to be stored
     * @param filename    name of the cache file
     */

    public static void serializeObjectToFile(final Serializable object, final String filename){
        // The caller returns before the file is written, so a read of the same filename right
        // after may find no file or an incomplete one.
        Thread thread = new Thread(){
            public void run(){
                super.run();
                try {
                    File file = FileHelper.createTempCacheFile(filename);
                    OutputStream outputStream = new FileOutputStream(file);
                    SerializeHelper.serializeToOutputStream(object, outputStream);
                } catch (IOException e) {

                    // Failures are only printed, and the caller is never told.
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }


    /**
     * Deserializes object from a temporary cache file.
     * @param filename the file to deserialize from
     * @throws IOException, ClassNotFoundException
     * @return the deserialized object, or null if the file does not exist
     */

    public static Serializable deserializeObjectFromFile(String filename) throws IOException, ClassNotFoundException {

        File file = FileHelper.getTempCacheFileFromFilename(filename);
        Serializable serializable = null;

        // A missing file yields null rather than an exception.
        if(file.exists()){
            FileInputStream in = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(in);
                serializable = (Serializable) ois.readObject();
                ois.close();
            } finally {
                // A short or corrupt file throws above; the file is closed all the same.
                in.close();
            }

        }
        return  serializable;
    }


}
