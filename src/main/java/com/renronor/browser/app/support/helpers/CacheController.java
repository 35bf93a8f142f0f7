/*
 * Single access point for cached credit data. Credits and redeem amounts go through
 * SharedPreferenceHelper and are read back synchronously. Purchase history is serialized to one
 * file and read back on a background task, with the result handed to a listener on the main
 * thread.
 */
package com.renronor.browser.app.support.helpers;

import android.os.AsyncTask;

import com.renronor.browser.app.models.CreditsModel;
import com.renronor.browser.app.models.purchaseHistory.PurchaseHistoryContainerModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class CacheController {

    private static final String FILE_HISTORY_MODEL = "historyModel";


    /**
     * The JVM initializes this holder on its first access from getInstance, so the instance is
     * created once without explicit locking.
     */
    private static class SingletonHolder {
        private static CacheController instance = new CacheController();
    }

    public static CacheController getInstance() {
        return SingletonHolder.instance;
    }

    public void cacheCreditsModel(CreditsModel creditsModel) {
        SharedPreferenceHelper.cacheCreditsModel(creditsModel);
    }

    public CreditsModel retriveCreditsModel() {
        return SharedPreferenceHelper.retriveCreditsModel();
    }

    /**
     * Writes synchronously on the caller's thread, to the same file name that
     * retriveHistoryCreditsModel reads.
     */
    public void cacheHistoryCreditsModel(PurchaseHistoryContainerModel purchaseHistoryContainerModel) {
        SerializeHelper.serializeObjectToFile(purchaseHistoryContainerModel, FILE_HISTORY_MODEL);
    }

    public void retriveHistoryCreditsModel(OnRetriveListener<PurchaseHistoryContainerModel> listener) {
        deserializeObjectFromFileAsync(FILE_HISTORY_MODEL, listener);
    }

    public void cacheRedeemAmounts(List<Float> redeemAmounts) {
        SharedPreferenceHelper.cacheRedeemAmounts(redeemAmounts);
    }

    public List<Float> retrieveRedeemAmounts() {
        return SharedPreferenceHelper.retriveRedeemAmounts();
    }

    /**
     * Reads in doInBackground and calls the listener from onPostExecute on the main thread. An
     * IOException or ClassNotFoundException is printed and reaches the listener as null, the same
     * as a stored null.
     */
    private static <T> void deserializeObjectFromFileAsync(final String filename, final OnRetriveListener<T> listener) {
        new AsyncTask<Void, Void, Serializable>() {
            @Override
            protected Serializable doInBackground(Void... voids) {
                Serializable object;
                try {
                    object = SerializeHelper.deserializeObjectFromFile(filename);
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                    object = null;
                }
                return object;
            }

            @Override
            protected void onPostExecute(Serializable object) {
                super.onPostExecute(object);
                // The cast to T is unchecked and erased at runtime, so a file holding another type
                // fails only where the listener uses the value.
                listener.onRetrive(object == null ? null : (T) object);
            }
        }.execute();
    }

    public interface OnRetriveListener<T> {
        void onRetrive(T object);
    }
}
