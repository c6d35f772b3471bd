package br.com.cymeto.radio.wtcgoiania.interfaces;

/**
 * Receives a task's result on the main thread.
 */
public interface CallbackTask {
    void onResult(Object object);
}
