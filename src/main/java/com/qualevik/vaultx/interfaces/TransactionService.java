package com.qualevik.vaultx.interfaces;

/**
 * Interface implemented by {@code IXService} sub-classes to facilitate custom transaction callbacks
 */
public interface TransactionService {
    /**
     * Method to facilitate any custom failure logic in the broadcast accepting class
     */
    void transactionFailed();

    /**
     * Method to facilitate any custom success logic in the broadcast accepting class
     */
    void transactionSucceeded();
}
