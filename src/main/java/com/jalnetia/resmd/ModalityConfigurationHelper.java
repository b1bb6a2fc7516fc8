package com.jalnetia.resmd;

import android.content.Context;

import com.jalnetia.resmd.model.Modalities;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the user's modality buttons (order and enabled state) in the app's private file
 * Modalities.MODALITY_CONFIGURATION_FILE. Until one is saved the configuration is empty.
 */
public class ModalityConfigurationHelper {

    private static XStream createXStream() {
        XStream xstream = new XStream(new JDomDriver());
        xstream.processAnnotations(Modalities.class);
        return xstream;
    }

    public static void saveModalityConfiguration(Context context, Modalities modalities) {
        try {
            OutputStream out = context.openFileOutput(Modalities.MODALITY_CONFIGURATION_FILE, Context.MODE_PRIVATE);
            try {
                createXStream().toXML(modalities, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Never null.
     */
    public static Modalities loadModalityConfiguration(Context context) {
        try {
            InputStream in = context.openFileInput(Modalities.MODALITY_CONFIGURATION_FILE);
            try {
                return (Modalities) createXStream().fromXML(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return new Modalities();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
