/*
 * Queues fragment transactions and back stack pops per activity class, in arrival order, in one
 * shared instance. executePendingTransations replays the queue for an activity's class in order
 * and empties it. Keys are classes, not instances, so a recreated activity of the same class picks
 * up work queued by an earlier one. removeActivityTransactions drops a class's whole queue without
 * running it.
 */
package com.renronor.browser.app.support;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Queues fragment transactions and back stack pops per activity class until they can be executed.
 */
public class PendingTransactionManager {
    /**
     * Each Vector holds FragmentTransaction objects and PopBackStackTransaction markers; insertion
     * order is execution order.
     */
    private HashMap<Class, Vector<Object>> pendingTransactions = new HashMap<>();

    /**
     * Returns the singleton instance.
     */
    public static PendingTransactionManager getInstance() {
        return InstanceHolder.instance;
    }

    public void addPendingTransaction(AppCompatActivity activity, FragmentTransaction fragmentTransaction) {
        addPendingTransaction(fragmentTransaction, activity.getClass());
    }

    /**
     * Creates the queue on first use for a class; put then stores the same Vector again on later
     * calls.
     */
    private void addPendingTransaction(Object pendingTransaction, Class clazz) {
        Vector<Object> transactions = pendingTransactions.get(clazz);
        if(transactions == null){
            transactions = new Vector<>();
        }
        transactions.add(pendingTransaction);
        pendingTransactions.put(clazz, transactions);
    }

    public void executePendingTransations(AppCompatActivity activity) {
        Vector<Object> transactions = pendingTransactions.get(activity.getClass());
        if (transactions != null) {
            Iterator<Object> iterator = transactions.iterator();
            while (iterator.hasNext()) {
                Object transaction = iterator.next();
                // The marker stands for a popBackStack call, since there is no transaction to
                // commit.
                if (transaction instanceof PopBackStackTransaction) {
                    activity.getSupportFragmentManager().popBackStack();
                } else {
                    ((FragmentTransaction) transaction).commit();
                }
                // Each entry is removed after it runs. If a commit throws, that entry and the ones
                // after it stay queued, and the emptied Vector remains in the map under the class
                // key.
                iterator.remove();
            }
        }

    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates the instance exactly once.
     */
    private static class InstanceHolder {
        static PendingTransactionManager instance = new PendingTransactionManager();
    }

    private class PopBackStackTransaction{

    }

    public void popBackStackPending(Activity activity){
        addPendingTransaction(new PopBackStackTransaction(), activity.getClass());
    }

    public void removeActivityTransactions(Activity activity){
        pendingTransactions.remove(activity.getClass());
    }
}
